/*
 * Runs the user interface of a player client that browses, queues and plays media files held by a
 * server reached through the Bluetooth client. On first start, a background thread loads settings,
 * shows the splash and checks the platform. It then builds the menu, the player canvas, the event
 * manager and the connection, and chains them as event listeners. commandAction routes each user
 * command by the screen that raised it, mostly turning choices into Event objects sent through the
 * event manager. Replies come back through receiveEvent and update the shared state (rootDir,
 * currentDir, playlist, pendingAction) and the shown screen. A low-priority tick thread sends
 * delayed events, tracks idle time and refreshes the canvas while connected. The fields
 * alertShowing, returnDisplayable and previousDisplayable decide which screen follows a closed
 * alert or help form.
 */
package com.belnelor.jamse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AppUtils;
import unnamed.Callback;
import unnamed.ConfirmationForm;
import unnamed.BluetoothClient;
import unnamed.EventListener;
import unnamed.FileEntry;
import unnamed.ImageBank;
import unnamed.KeyMapper;
import unnamed.ListMenu;
import unnamed.PlayerCanvas;
import unnamed.TextCanvas;

/**
 * One instance plays four roles. It is the command listener of every screen, one listener in the
 * event chain, the body of the tick thread, and the item listener that counts form edits as
 * activity.
 */
public class JBMidlet extends MIDlet implements CommandListener, EventListener, Runnable, ItemStateListener {

    private TextCanvas splash;
    private PlayerCanvas playerCanvas;
    private EventManager eventManager;
    private Form progressForm;
    private Form searchForm;
    private Form setupForm;
    private List deviceList;
    private ListMenu menu;
    private BluetoothClient connection;
    /**
     * Set only by destroyApp; the run loop checks it once per pass and ends after the current
     * sleep.
     */
    private boolean stopped;
    /**
     * Screen to show when the error alert or help form closes. setDisplayable fills it while an
     * alert is up or when the help form opens, and showAlert fills it from a non-null returnTo. It
     * is cleared once the alert uses it.
     */
    private Displayable returnDisplayable;
    /**
     * Screen that was current when the error alert first appeared; it is the fallback when
     * returnDisplayable is null as the alert closes.
     */
    private Displayable previousDisplayable;
    private Form helpForm;
    private Alert errorAlert;
    /**
     * True from showAlert until a command arrives from the error alert; while it is true,
     * setDisplayable stores its target instead of covering the alert.
     */
    private boolean alertShowing;

    /**
     * The commands are compared by identity in commandAction and shared across screens, so the
     * source screen decides what each one means.
     */
    public static final Command CMD_SEARCH = new Command("Search", Command.SCREEN, 1);
    public static final Command CMD_CANCEL = new Command("Cancel", Command.CANCEL, 1);
    public static final Command CMD_SELECT = new Command("Select", Command.OK, 1);
    public static final Command CMD_EXIT = new Command("Exit", Command.EXIT, 1);
    public static final Command CMD_BACK = new Command("Back", Command.BACK, 1);
    public static final Command CMD_MENU = new Command("Menu", Command.OK, 1);
    public static final Command CMD_CON = new Command("Connect", Command.ITEM, 1);
    public static final Command CMD_HELP = new Command("Help", Command.HELP, 1);
    public static final Command CMD_OK = new Command("OK", Command.OK, 1);
    public static final Integer KEY_FIRE = new Integer(8);

    /**
     * The order is part of the logic: the "Player Menu" branch of handleListCommand switches on
     * the selected index, so entry 0..10 maps to case 0..10, and inserting an entry shifts every
     * case after it.
     */
    private static String[] menuItems = {
        "Playlist",
        "Browse Dir",
        "Search",
        "Shuffle toggle",
        "Repeat toggle",
        "Clear Playlist",
        "Switch Skin",
        "Screen Size",
        "Setup",
        "Help",
        "Shut Down PC"
    };
    /**
     * Runs parallel to menuItems, 11 values for 11 entries, and is passed alongside it to
     * menu.showImages; the two arrays must keep the same length and order.
     */
    private static int[] menuIcons = new int[]{7, 3, 16, 9, 8, 0, 12, 14, 17, 18, 10};
    /**
     * The "File Menu" branch matches these entries by their text, not by index, so a label change
     * must keep each entry distinct.
     */
    private static String[] fileMenuItems = new String[]{"File to Playlist", "All to Playlist", "Save to Phone"};
    private static int[] fileMenuIcons = new int[]{1, 1, 4};
    /**
     * Shown under the same "File Menu" title as fileMenuItems and told apart from them only by its
     * label text.
     */
    private static String[] skinMenuItems = new String[]{"Install Skin"};
    private static int[] skinMenuIcons = new int[]{13};
    /**
     * The selected index (0 for Set, 1 for Preview) becomes pendingAction, which decides what
     * happens to the playlist download reply.
     */
    private static String[] previewMenuItems = new String[]{"Set", "Preview"};
    private static int[] previewMenuIcons = new int[]{7, 4};
    /**
     * Counts the one-second checks in run with no activity. Commands, form edits, a new
     * connection, key use and connection activity reset it to 0, and the timeout compares it
     * against minutes times 60.
     */
    private int idleTicks;
    /**
     * Directory tree from the last listing reply; its timestamp drives cache expiry in
     * loadDirectory.
     */
    private FileEntry rootDir;
    /**
     * Directory whose current page is listed on screen; selected menu indices are indexes into its
     * getPageItems().
     */
    private FileEntry currentDir;
    /**
     * Last playlist received, set by a playlist reply or by a previewed playlist file.
     */
    private FileEntry playlist;
    private Alert reconnectAlert;
    /**
     * One reused instance, sent after connecting, every 15 seconds from run, and one second after
     * a playlist track is chosen.
     */
    public Event infoEvent = new Event(this, 3, 8);
    private Event refreshEvent = new Event(this, 3, 7);
    /**
     * Keys are due times in milliseconds. Two events given the same due time share one key, so the
     * later put replaces the earlier.
     */
    private Hashtable delayedEvents = new Hashtable(4);
    /**
     * Set by loadDirectory; showDirectory uses it to choose listing or searching, and the File
     * Menu uses it to choose where Back returns.
     */
    private boolean searchMode;
    /**
     * Holds the Playlist File Menu choice (0 or 1), or -1 after a preview upload. It is read when
     * the playlist download reply arrives, which may be much later.
     */
    private int pendingAction;
    private TextBox debugBox;
    /**
     * While true, the next one-second check sends infoEvent whatever infoCount holds, then clears
     * it.
     */
    private boolean infoPending;

    public void startApp() {
        // playerCanvas is only null before the first start. A resume after pauseApp dispatches the
        // resume event instead of initialising again. The first start runs on a thread of its own,
        // so the host can paint the splash while initialisation holds it.
        if (playerCanvas == null) {
            new Thread() {
                public void run() {
                    initApplication();
                    // initApplication has created eventManager by this point, so the start event
                    // can be sent from this thread; in this class handleLocalEvent takes no action
                    // for code 1.
                    eventManager.dispatch(new Event(JBMidlet.this, 1, 1));
                }
            }.start();
        } else {
            eventManager.dispatch(new Event(this, 1, 2));
        }
    }

    /**
     * Resetting the connection on pause means a resume goes through the else branch of startApp,
     * which only sends the code 2 event.
     */
    public void pauseApp() {
        if (connection != null) {
            connection.reset();
        }
        notifyPaused();
    }

    /**
     * May run before initApplication, so connection is checked for null; setting stopped first
     * lets the tick thread end on its next pass.
     */
    public void destroyApp(boolean unconditional) {
        stopped = true;
        // connection is only created in initApplication, which may not have run yet.
        if (connection != null) {
            connection.reset();
        }
        notifyDestroyed();
    }

    /**
     * Creates and initialises the application canvas and main menu. Sets the
     * command listener.
     */
    public void initApplication() {
        // Start time of initialisation; the wait loop below holds the splash until 4000 ms have
        // passed since this moment.
        long startTime = System.currentTimeMillis();
        try {
            // Settings must load first, because the splash file name and the minimum screen size
            // below are read from them.
            ImageBank.getInstance().loadSettings();
        } catch (IOException ioe) {
            showError(ioe, null, true);
        }
        try {
            // The logo path comes from the settings; if the image fails to load, the application
            // shuts down through a fatal alert.
            Image logo = Image.createImage(ImageBank.getInstance().getString("splash-file", 0));
            splash = new TextCanvas();
            splash.setFullScreenMode(true);
            splash.logo = logo;
            splash.setLine("(c) 2006-2007", 0);
            splash.setLine("John Sample", 1);
            splash.setLine(" V1.1", 2);
            setDisplayable(splash);
        } catch (IOException ioe) {
            showError("Unable to initialise application", null, true);
        }
        try {
            // Class.forName throws when the platform lacks one of the three checked classes; any
            // such failure becomes a fatal alert.
            verifyRequiredClasses();
        } catch (Exception e) {
            showError("A required feature is not supported", null, true);
        }
        // screenSizeOk reads the splash canvas size, so this check must follow the splash
        // creation.
        if (!screenSizeOk()) {
            showError("Wrong screen size.\nPlease install correct version.", null, true);
        }
        AppUtils.getMediaExtensions();
        menu = new ListMenu(this);
        playerCanvas = new PlayerCanvas(this);
        playerCanvas.setCommandListener(this);
        // The event manager must exist before BluetoothClient, which takes it in its constructor.
        // addListener returns the manager, so the three listeners are registered in this order in
        // one chain.
        eventManager = new EventManager(this);
        connection = new BluetoothClient(eventManager);
        eventManager.addListener(this).addListener(playerCanvas).addListener(connection);
        // Pads initialisation to at least 4 seconds of splash. For example, if setup took 1500 ms,
        // about 25 sleeps of 100 ms follow; an interrupt only ends one sleep early.
        while (System.currentTimeMillis() - startTime < 4000) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        // The address is saved after a successful connection. With none saved, a device search
        // starts; otherwise the saved name and address seed the service table, and the device list
        // appears without searching.
        String deviceAddress = ImageBank.getInstance().lastDeviceAddress;
        if (deviceAddress == null) {
            showProgress("Searching");
            try {
                connection.enable(false);
            } catch (IOException ioe) {
                showError(ioe, null, false);
            }
        } else {
            connection.getServiceUrls().put(ImageBank.getInstance().lastDeviceName, ImageBank.getInstance().lastDeviceAddress);
            refreshDeviceList();
            setDisplayable(deviceList);
        }
        // Started last because run calls connection.isConnected on every pass; the low priority
        // keeps the tick work behind the user interface.
        Thread start = new Thread(this, "Midlet");
        start.setPriority(Thread.MIN_PRIORITY);
        start.start();
    }

    /**
     * Each name must resolve on the device; a ClassNotFoundException propagates to
     * initApplication.
     */
    private static void verifyRequiredClasses() throws Exception {
        Class.forName("javax.bluetooth.RemoteDevice");
        Class.forName("javax.microedition.io.file.FileSystemRegistry");
        Class.forName("java.lang.ref.Reference");
    }

    /**
     * Checks whether the screen size is at least the one configured in the
     * resources.
     *
     * @return true if it is large enough
     */
    private boolean screenSizeOk() {
        // Index 0 is the minimum width and index 1 the minimum height. With {176, 208}, a 176x220
        // screen passes and a 240x200 screen fails on height.
        int[] minsize = ImageBank.getInstance().getIntArray("min-screen-size");
        if (splash.getHeight() < minsize[1] || splash.getWidth() < minsize[0]) {
            return false;
        }
        return true;
    }

    /**
     * Null until initApplication has built the manager.
     */
    public EventManager getEventManager() {
        return eventManager;
    }

    /**
     * Sets the given displayable.
     *
     * @param displayable the displayable to show
     */
    public void setDisplayable(Displayable displayable) {
        // The help form is always shown, even over an alert, and remembers the current screen so
        // that OK returns to it. Other screens asked for while an alert is up are kept in
        // returnDisplayable, the last request winning, and appear when the alert closes.
        if (displayable == helpForm) {
            returnDisplayable = Display.getDisplay(this).getCurrent();
            Display.getDisplay(this).setCurrent(displayable);
        } else {
            if (alertShowing) {
                returnDisplayable = displayable;
            } else {
                Display.getDisplay(this).setCurrent(displayable);
                returnDisplayable = null;
            }
        }
        // Canvases are asked to repaint after being set, so their content is redrawn at once.
        if (displayable instanceof Canvas) {
            ((Canvas) displayable).repaint();
        }
    }

    /**
     * Shows an error alert with the message of the given exception.
     *
     * @param e the exception whose message is shown
     * @param returnTo the displayable to return to when the alert closes
     * @param fatal makes the alert fatal and shuts down the application after
     * showing it
     */
    public void showError(Exception e, Displayable returnTo, boolean fatal) {
        // Uses the exception's message as the alert text.
        showError(e.getMessage(), returnTo, fatal);
    }

    /**
     * Shows a waiting gauge to inform the user to wait
     *
     * @param message the title of the progress screen
     */
    public void showProgress(String message) {
        // The form is built once and reused; later calls only change the title. Its Cancel command
        // is handled by the progressForm branch of commandAction.
        if (progressForm == null) {
            progressForm = new Form("");
            // The blank lines push the gauge down the form.
            progressForm.append("\n\n\n");
            Gauge g = new Gauge(" Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            progressForm.append(g);
            progressForm.addCommand(CMD_CANCEL);
            progressForm.setCommandListener(this);
        }
        progressForm.setTitle(message);
        setDisplayable(progressForm);
    }

    /**
     * Shows an error alert with the given message.
     *
     * @param message the error message
     * @param returnTo the previous displayable to return to when the alert
     * closes
     * @param makeFatal makes the alert fatal and shuts down the application
     * after showing it
     */
    public void showError(String message, Displayable returnTo, boolean makeFatal) {
        // Maps the flag to alert type 1 (fatal) or 0 (error) for showAlert.
        showAlert(message, returnTo, makeFatal ? 1 : 0);
    }

    /**
     * Shows an informational alert with the given message.
     *
     * @param message the message
     * @param returnTo the previous displayable to return to when the alert
     * closes
     */
    public void showInfo(String message, Displayable returnTo) {
        // Type 2 gives the alert the title "Info".
        showAlert(message, returnTo, 2);
    }

    /**
     * The title marks the kind of alert, and commandAction checks for the title "Fatal Error" to
     * decide whether to exit, so the titles here and there must match. An unknown type leaves the
     * title null.
     */
    private void showAlert(String text, Displayable returnTo, int type) {
        if (splash != null && previousDisplayable == splash) {
            return; // only the first alert shown over the splash screen is kept
        }
        alertShowing = true;
        String title = null;
        switch (type) {
            default:
                break;
            case 1:
                title = "Fatal Error";
                break;
            case 0:
                title = "Error";
                break;
            case 2:
                title = "Info";
                break;
        }
        // One alert is reused for every message. Alert.FOREVER keeps it up until OK is pressed.
        if (errorAlert == null) {
            errorAlert = new Alert("", "", null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            errorAlert.addCommand(CMD_OK);
            // commandAction recognises this command by its label "Debug", not by identity.
            errorAlert.addCommand(new Command("Debug", Command.ITEM, 2));
        }
        errorAlert.setTitle(title);
        errorAlert.setString(text);
        // This is the screen to return to when no explicit returnTo is given. An alert shown over
        // this alert keeps the screen under the first.
        if (Display.getDisplay(this).getCurrent() != errorAlert) {
            previousDisplayable = Display.getDisplay(this).getCurrent();
        }
        Display.getDisplay(this).setCurrent(errorAlert);
        // The listener is set on every call, so every command on the alert reaches commandAction.
        errorAlert.setCommandListener(this);
        // A null returnTo keeps any returnDisplayable already set, such as one stored by
        // setDisplayable while an alert was up.
        if (returnTo != null) {
            returnDisplayable = returnTo;
        }
    }

    /**
     * Displays a reconnect dialog with a button to activate the Bluetooth
     * connection.
     */
    public void showReconnect(String title, String message) {
        // Built once, with the message of the first call; later calls only replace the text.
        if (reconnectAlert == null) {
            reconnectAlert = new Alert("Disconnected", message, null, AlertType.INFO);
            reconnectAlert.setTimeout(Alert.FOREVER);
            reconnectAlert.addCommand(CMD_CON);
            reconnectAlert.addCommand(CMD_EXIT);
            reconnectAlert.addCommand(new Command("Debug", Command.ITEM, 2));
            reconnectAlert.addCommand(CMD_HELP);
            reconnectAlert.setCommandListener(this);
        } else {
            reconnectAlert.setString(message);
        }
        // Set directly rather than through setDisplayable, so alertShowing and returnDisplayable
        // are left unchanged.
        Display.getDisplay(this).setCurrent(reconnectAlert, playerCanvas);
    }

    /**
     * Shows the search dialog.
     */
    public void showSearchForm() {
        // The style is read on every call, but it only takes effect when the form is first
        // created.
        int style = ImageBank.getInstance().predictiveInput ? TextField.ANY : TextField.NON_PREDICTIVE;
        if (searchForm == null) {
            searchForm = new Form("Search");
            // The text field must stay at index 0, because commandAction and showDirectory read
            // the pattern with searchForm.get(0); patterns are limited to 20 characters.
            searchForm.append(new TextField("Enter search pattern:\n(wildcard=*)", "", 20, style));
            StringItem s = new StringItem(null, "Search", StringItem.BUTTON);
            searchForm.append(s);
            searchForm.addCommand(CMD_SELECT);
            searchForm.addCommand(CMD_BACK);
            searchForm.setCommandListener(this);
            searchForm.setItemStateListener(this);
        }
        setDisplayable(searchForm);
    }

    /**
     * Shows a dialog with the given help text. If no existing dialog can be
     * used, a new dialog is created else the text of the existing dialog is
     * changed.
     *
     * @param helpText the help text to display
     */
    public void showHelp(String helpText) {
        // Built once; item 0 is the StringItem whose text is replaced on later calls.
        if (helpForm == null) {
            helpForm = new Form("Help");
            StringItem si = new StringItem(null, helpText, StringItem.PLAIN);
            helpForm.append(si);
            helpForm.addCommand(CMD_OK);
            helpForm.setCommandListener(this);
        } else {
            StringItem si = (StringItem) helpForm.get(0);
            si.setText(helpText);
        }
        // Going through setDisplayable records the current screen, so OK on the help form returns
        // to it.
        setDisplayable(helpForm);
    }

    /**
     * Displays the Setup dialog.
     */
    public void showSetupForm() {
        // Built once from the saved settings. commandAction reads the items by position: 0 cache
        // time, 1 background, 2 songticker, 3 input style, 4 backlight, 5 playlist index, and 6
        // encoding when enabled. The order must be kept.
        if (setupForm == null) {
            setupForm = new Form("Setup");
            // cache time
            TextField tf = new TextField("Cache Time in Minutes", "", 5, TextField.NUMERIC);
            tf.setString(String.valueOf(ImageBank.getInstance().getCacheTime()));
            setupForm.append(tf);
            // black or white background
            ChoiceGroup bgChoice = new ChoiceGroup("Background", ChoiceGroup.EXCLUSIVE);
            bgChoice.append("white", null);
            bgChoice.append("black", null);
            int[] bgrColor = ImageBank.getInstance().getBackgroundColor();
            int[] white = ImageBank.getInstance().getIntArray("color-white");
            // Only the first three colour values are compared; any background other than the
            // configured white selects "black".
            boolean isWhite = bgrColor[0] == white[0]
                    && bgrColor[1] == white[1]
                    && bgrColor[2] == white[2];
            bgChoice.setSelectedIndex(isWhite ? 0 : 1, true);
            setupForm.append(bgChoice);
            // popup songticker
            ChoiceGroup popupChoice = new ChoiceGroup("Songticker", ChoiceGroup.EXCLUSIVE);
            popupChoice.append("on", null);
            popupChoice.append("off", null);
            popupChoice.setSelectedIndex(ImageBank.getInstance().isSongtickerOn() ? 0 : 1, true);
            setupForm.append(popupChoice);
            // text input style
            ChoiceGroup textChoice = new ChoiceGroup("Text Input Style", ChoiceGroup.EXCLUSIVE);
            textChoice.append("Predictive", null);
            textChoice.append("Non Predictive", null);
            textChoice.setSelectedIndex(ImageBank.getInstance().predictiveInput ? 0 : 1, true);
            setupForm.append(textChoice);
            // Backlight always on
            ChoiceGroup blGroup = new ChoiceGroup("Keep Backlight on", ChoiceGroup.EXCLUSIVE);
            blGroup.append("yes", null);
            blGroup.append("no", null);
            // The backlight choice shows getFlag(false) and is written back with setFlag(...,
            // false) when the form is confirmed.
            blGroup.setSelectedIndex(ImageBank.getInstance().getFlag(false) ? 0 : 1, true);
            setupForm.append(blGroup);
            // Display playlistindex on/off
            ChoiceGroup numGroup = new ChoiceGroup("Show Playlist Index ", ChoiceGroup.EXCLUSIVE);
            numGroup.append("yes", null);
            numGroup.append("no", null);
            numGroup.setSelectedIndex(ImageBank.getInstance().showPlaylistIndex ? 0 : 1, true);
            setupForm.append(numGroup);
            // secondary text encoding if enabled in the resources
            String useEncoding = ImageBank.getInstance().getString("secondary-encoding", 1);
            // Setting index 1 switches the encoding choice on, and setting index 0 supplies its
            // label; commandAction repeats the same check before reading item 6.
            if ("true".equals(useEncoding)) {
                ChoiceGroup encGroup = new ChoiceGroup("Encoding", ChoiceGroup.EXCLUSIVE);
                // The first choice is labelled with the platform's microedition.encoding property.
                encGroup.append("Default:" + System.getProperty("microedition.encoding"), null);
                encGroup.append("" + ImageBank.getInstance().getString("secondary-encoding", 0), null);
                encGroup.setSelectedIndex(ImageBank.getInstance().defaultEncoding ? 0 : 1, true);
                setupForm.append(encGroup);
            }
            // Commands
            setupForm.addCommand(CMD_SELECT);
            setupForm.addCommand(CMD_BACK);
            setupForm.setCommandListener(this);
            setupForm.setItemStateListener(this);
        }
        setDisplayable(setupForm);
    }

    /**
     * Shows a confirmation dialog. When the user answers, the event chosen by
     * the dialog is dispatched if it is not null and the displayable chosen by
     * the dialog is shown.
     *
     * @param okEvent the Event for a positive answer
     * @param backEvent the Event for a negative answer
     * @param okDisplayable the Displayable for a positive answer
     * @param backDisplayable the Displayable for a negative answer
     * @param msg the message to display
     */
    public void showConfirmation(Event okEvent, Event backEvent, Displayable okDisplayable, Displayable backDisplayable, String msg) {
        // A new form is created for every question; commandAction detaches both listeners once it
        // is answered.
        Form confirmationForm = new ConfirmationForm(okEvent, backEvent, okDisplayable, backDisplayable, msg);
        confirmationForm.setItemStateListener(this);
        confirmationForm.setCommandListener(this);
        setDisplayable(confirmationForm);
    }

    /**
     * Handles commands from different sources.
     */
    public void commandAction(Command c, Displayable s) {
        // Every command counts as user activity for the idle timeout. The checks below run in
        // order, so Help on the menu list and Exit on any screen are handled before routing by
        // source screen.
        idleTicks = 0;
        if (s == menu.currentList() && c == CMD_HELP) {
            showHelp(AppUtils.getHelpText());
            return;
        }
        if (c == CMD_EXIT) {
            destroyApp(true);
            return;
        }
        // There is no return here, but none of the later branches match the help form, so nothing
        // else runs for it.
        if (s == helpForm) {
            setDisplayable(returnDisplayable);
        }

        // With Select, nothing is stored if the cache time does not parse, for example when the
        // field is empty: the exception is printed and the form stays open. Back skips straight to
        // the screen choice below.
        if (s == setupForm) {
            if (c == CMD_SELECT) {
                TextField tf = (TextField) setupForm.get(0);
                ChoiceGroup bw = (ChoiceGroup) setupForm.get(1);
                // Index 0 is "white"; any other selection takes the black colour set.
                boolean isWhite = bw.getSelectedIndex() < 1;
                ChoiceGroup popupChoice = (ChoiceGroup) setupForm.get(2);
                ChoiceGroup textChoice = (ChoiceGroup) setupForm.get(3);
                ChoiceGroup blGroup = (ChoiceGroup) setupForm.get(4);
                try {
                    int cacheTime = Integer.parseInt(tf.getString());
                    int[] bgr = isWhite ? ImageBank.getInstance().getIntArray("color-white") : ImageBank.getInstance().getIntArray("color-black");
                    ImageBank.getInstance().backgroundColor = bgr;
                    ImageBank.getInstance().cacheTime = cacheTime;
                    ImageBank.getInstance().songticker = popupChoice.getSelectedIndex() == 0;
                    ImageBank.getInstance().predictiveInput = textChoice.getSelectedIndex() == 0;
                    ImageBank.getInstance().setFlag(blGroup.getSelectedIndex() == 0, false);
                    // Item 5 is the playlist index choice, read inside the try block like the
                    // other values.
                    ChoiceGroup numChoice = (ChoiceGroup) setupForm.get(5);
                    ImageBank.getInstance().showPlaylistIndex = numChoice.getSelectedIndex() == 0;
                    String useEncoding = ImageBank.getInstance().getString("secondary-encoding", 1);
                    if ("true".equals(useEncoding)) {
                         // Item 6 exists only when the secondary encoding is enabled, which is the
                         // same check used when the form was built.
                         ChoiceGroup encChoice = (ChoiceGroup) setupForm.get(6);
                        ImageBank.getInstance().defaultEncoding = encChoice.getSelectedIndex() == 0;
                    }
                    // The values above are already in memory before save runs, so a failing save
                    // leaves them changed for this session only.
                    ImageBank.getInstance().save();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Both Select and Back end here: the player canvas when connected or a device is
            // known, otherwise the device list.
            setDisplayable(connection.isConnected() || connection.hasDeviceName() ? playerCanvas : deviceList);
            return;
        }
        // Cancel on the progress screen works in two ways. With a known device, the reconnect
        // alert appears and queued events are dropped. Otherwise any transfer is stopped, the
        // connection is reset and the device list returns.
        if (s == progressForm) {
            if (connection.hasDeviceName()) {
                showReconnect("Disconnected", "Please restart server");
                eventManager.clearQueue();
            } else {
                if (connection.transferring) {
                    connection.disconnect();
                }
                connection.reset();
                setDisplayable(deviceList);
            }
            return;
        }
        // The Clear command (type ITEM) empties both the log and the box. OK goes back to the
        // alert through setCurrent, which leaves alertShowing false.
        if (s == debugBox) {
            if (c.getCommandType() == Command.ITEM) {
                AppUtils.clearLog();
                debugBox.setString("");
            } else {
                Display.getDisplay(this).setCurrent(errorAlert);
            }
        }
        // alertShowing is cleared before anything else, so later setDisplayable calls show their
        // screen at once.
        if (s == errorAlert) {
            alertShowing = false;
            if (c.getLabel().equals("Debug")) {
                if (debugBox == null) {
                    debugBox = new TextBox("Debug", AppUtils.getLog(), 32000, TextField.UNEDITABLE);
                    debugBox.addCommand(CMD_OK);
                    debugBox.addCommand(new Command("Clear", Command.ITEM, 1));
                    debugBox.setCommandListener(this);
                } else {
                    debugBox.setString(AppUtils.getLog());
                }
                Display.getDisplay(this).setCurrent(debugBox);
                return;
            }
            Displayable showNext = null;
            // The title set in showAlert is the only fatal marker, and any command on a fatal
            // alert except Debug exits.
            if ("Fatal Error".equals(s.getTitle())) {
                destroyApp(true);
                return;
            }
            // An explicit return screen wins and is used once. For example, showError("x",
            // deviceList, false) returns to deviceList, while showError("x", null, false) returns
            // to the screen under the alert.
            if (returnDisplayable != null) {
                showNext = returnDisplayable;
                returnDisplayable = null;
            } else {
                showNext = previousDisplayable;
            }
            Display.getDisplay(this).setCurrent(showNext);
            return;
        }
        // Back returns to the player. Select needs a non-empty pattern and then starts a search
        // listing with loadDirectory(true).
        if (s == searchForm) {
            if (c == CMD_BACK) {
                setDisplayable(playerCanvas);
                return;
            }
            if (c == CMD_SELECT) {
                TextField tf = (TextField) searchForm.get(0);
                String searchPhrase = tf.getString();
                // The info alert returns to the search form so the user can retype the pattern.
                if (searchPhrase.length() < 1) {
                    showInfo("Please enter a valid search pattern", searchForm);
                    return;
                }
                loadDirectory(true);
                return;
            }
            return;
        }
        if (s == deviceList) {
            // The list is IMPLICIT with CMD_SELECT as its select command, so picking an entry
            // arrives here. The device name travels as the extra of a type 4 code 13 event.
            if (c == CMD_SELECT && deviceList.size() > 0) {
                showProgress("Connecting");
                String device = deviceList.getString(deviceList.getSelectedIndex());
                eventManager.dispatch(new Event(this, 4, 13, device));
                return;
            }
            if (c == CMD_EXIT) {
                destroyApp(true);
                return;
            }
            if (c == CMD_SEARCH) {
                showProgress("Searching");
                // A new device search goes out as a type 4 code 21 event with no extra value; the
                // progress screen covers it until a reply changes the screen.
                eventManager.dispatch(new Event(this, 4, 21, null));
                return;
            }
            if (c == CMD_HELP) {
                showHelp(AppUtils.getHelpText());
            }
            return;
        }
        // On the player canvas, Back exits the application, Menu opens the icon menu and Help
        // shows the controls text.
        if (s == playerCanvas) {
            if (c == CMD_BACK) {
                destroyApp(true);
                return;
            }
            if (c == CMD_MENU) {
                menu.showImages(menuItems, menuIcons, "Player Menu");
                return;
            }
            if (c == CMD_HELP) {
                showHelp(AppUtils.getControlsHelp());
            }
            return;
        }
        // The Help command is matched by its label "Help", which is also the label of CMD_HELP.
        // Debug shows the log through showHelp, so OK returns to this alert.
        if (s == reconnectAlert) {
            if (c == CMD_CON) {
                eventManager.dispatch(new Event(this, 4, 19));
            } else if (c.getLabel().equals("Help")) {
                showHelp(AppUtils.getTimeoutMessage());
            } else if (c == CMD_EXIT) {
                destroyApp(true);
            } else if (c.getLabel().equals("Debug")) {
                showHelp(AppUtils.getLog());
            }
            return;
        }
        // Every list other than the device list comes from the shared menu and is handled by its
        // title in handleListCommand.
        if (s instanceof List) {
            try {
                handleListCommand(c);
            } catch (UnsupportedEncodingException uee) {
                showError(uee, null, true);
            }
        } else if (s instanceof ConfirmationForm) {
            ConfirmationForm form = (ConfirmationForm) s;
            Event ev = form.getChosenEvent();
            if (ev != null) {
                eventManager.dispatch(ev);
            }
            form.setCommandListener(null);
            form.setItemStateListener(null);
            setDisplayable(form.getChosenDisplayable());
        }
    }

    /**
     * Menu screens share one ListMenu, so this method tells them apart by title; the literal
     * titles here must match those passed to showItems and showImages.
     */
    private void handleListCommand(Command cmd) throws UnsupportedEncodingException {
        if (menu.isTitled("Browse Computer") || menu.isTitled("Search Result")) {
            handleBrowseCommand(cmd);
        } else if (menu.isTitled("File Menu")) {
            // Back returns to the search results or to the plain listing, depending on searchMode
            // set by loadDirectory.
            if (cmd == CMD_BACK) {
                if (searchMode) {
                    menu.showItems(currentDir, "Search Result");
                } else {
                    menu.showItems(currentDir, "Browse Computer");
                }
            } else if (fileMenuItems[0].equals(menu.getSelectedString())) {
                // menu.lastIndex picks the file from currentDir's current page. The encoded name
                // goes out as a type 3 code 10 event.
                eventManager.dispatch(new Event(this, 3, 10,
                        AppUtils.encodeFileName(currentDir.getPageItems()[menu.lastIndex])));
                menu.showItems(currentDir, "Browse Computer");
            } else if (fileMenuItems[1].equals(menu.getSelectedString())) {
                // The listing is shown before the callback is made, so the callback holds the
                // browse list; it runs when the type 5 code 10 reply arrives in
                // handleDirectoryEvent.
                menu.showItems(currentDir, "Browse Computer");
                Callback callback = AppUtils.createCallback(this, menu.currentList());
                showProgress("Uploading Files");
                eventManager.dispatch(new Event(this, 3, 10, currentDir.children, callback));
            } else if (fileMenuItems[2].equals(menu.getSelectedString())) {
                // fileconn.dir.tones is the platform's folder property for ringtones; when it is
                // missing, the folder comes from the settings. The local path and the encoded
                // remote name travel together in a type 3 code 3 event.
                String savePoint = System.getProperty("fileconn.dir.tones");
                if (savePoint == null) {
                    savePoint = ImageBank.getInstance().getString("phone-music-dir", 0);
                }
                FileEntry fe = currentDir.getPageItems()[menu.lastIndex];
                String path = savePoint + fe.name;
                Object[] args = new Object[]{path, AppUtils.encodeFileName(fe)};
                showProgress("Downloading");
                eventManager.dispatch(new Event(this, 3, 3, args));
            } else if (skinMenuItems[0].equals(menu.getSelectedString())) {
                // The two requested files share the base name of the selected file, with .txt at
                // bundle index 0 and .png at index 1. The type 5 code 30 reply reloads the skin.
                String path = currentDir.getPageItems()[menu.lastIndex].getPath();
                String skinName = AppUtils.stripExtension(path);
                byte[] txtBytes = AppUtils.encode(skinName + ".txt");
                byte[] pngBytes = AppUtils.encode(skinName + ".png");
                byte[][] bundle = new byte[2][];
                bundle[0] = txtBytes;
                bundle[1] = pngBytes;
                showProgress("Downloading");
                eventManager.dispatch(new Event(this, 3, 30, bundle));
            }
        } else if (menu.isTitled("Playlist File Menu")) {
            if (cmd == CMD_BACK) {
                menu.showItems(currentDir, "Browse Computer");
                // Restores the highlight to the file the menu was opened for.
                menu.currentList().setSelectedIndex(menu.lastIndex, true);
            } else {
                // The choice is stored before the download because the reply carries only the
                // playlist; handleDirectoryEvent code 31 reads pendingAction to decide what to do.
                pendingAction = menu.getSelectedIndex();
                showProgress("Downloading");
                String path = currentDir.getPageItems()[menu.lastIndex].getPath();
                eventManager.dispatch(new Event(this, 3, 31, AppUtils.encode(path)));
            }
        } else if (menu.isTitled("Playlist")) {
            if (cmd == CMD_SELECT) {
                // Rows starting with ">>" or "<<" are paging rows and "Empty" is a placeholder;
                // any other Select sends the track's index. Commands other than Select return to
                // the player.
                if (menu.getSelectedString() != null && menu.getSelectedString().trim().startsWith(">>")) {
                    playlist.nextPage();
                    menu.showItems(playlist, "Playlist");
                } else if (menu.getSelectedString() != null && menu.getSelectedString().trim().startsWith("<<")) {
                    playlist.previousPage();
                    menu.showItems(playlist, "Playlist");
                } else if (!"Empty".equals(menu.getSelectedString())) {
                    FileEntry fe = playlist.getPageItems()[menu.getSelectedIndex()];
                    int index = fe.getIndex();
                    byte[] indexBytes = new byte[2];
                    // The index is sent as two bytes, high byte first. For example, 300 becomes
                    // {0x01, 0x2C}; only the low 16 bits survive.
                    indexBytes[1] = (byte) (index & 0xFF);
                    indexBytes[0] = (byte) ((index >>> 8) & 0xFF);
                    eventManager.dispatch(new Event(this, 3, 25, indexBytes));
                    // run dispatches this roughly a second later, and only while connected.
                    addDelayedEvent(infoEvent, 1000);
                }
            } else {
                setDisplayable(playerCanvas);
            }
        } else if (menu.isTitled("Playlist Preview")) {
            if (cmd == CMD_BACK) {
                menu.showItems(currentDir, "Browse Computer");
            } else if (menu.getSelectedString() != null && menu.getSelectedString().trim().startsWith(">>")) {
                playlist.nextPage();
                menu.showItems(playlist, "Playlist Preview");
            } else if (menu.getSelectedString() != null && menu.getSelectedString().trim().startsWith("<<")) {
                playlist.previousPage();
                menu.showItems(playlist, "Playlist Preview");
            } else {
                // Selecting a track row uploads the whole playlist. A type 3 code 19 event goes
                // out at once, and the type 3 code 10 event with the playlist entries follows a
                // second later; its callback shows the player.
                showProgress("Uploading");
                pendingAction = -1;
                Callback callback = AppUtils.createCallback(this, playerCanvas);
                eventManager.dispatch(new Event(this, 3, 19));
                addDelayedEvent(new Event(this, 3, 10, playlist.children, callback), 1000);
            }
        } else if (menu.isTitled("Player Menu")) {
            if (cmd == CMD_BACK) {
                setDisplayable(playerCanvas);
                return;
            }
            // Cases 0 to 4, 6 and 7 replay the player canvas's own key handling through
            // simulateKey. Only case 5 falls through to send a type 3 code 19 event.
            if (cmd != CMD_SELECT) {
                return;
            }
            int code = -1;
            switch (menu.getSelectedIndex()) {
                case 0:
                    playerCanvas.simulateKey(Canvas.KEY_NUM1);
                    return;

                case 1:
                    playerCanvas.simulateKey(Canvas.KEY_NUM3);
                    return;

                case 2:
                    playerCanvas.simulateKey(Canvas.KEY_NUM7);
                    return;

                case 3:
                    playerCanvas.simulateKey(Canvas.KEY_POUND);
                    setDisplayable(playerCanvas);
                    return;

                case 4:
                    playerCanvas.simulateKey(Canvas.KEY_STAR);
                    setDisplayable(playerCanvas);
                    return;

                case 5:
                    code = 19;
                    setDisplayable(playerCanvas);
                    break;
                case 6:
                    playerCanvas.simulateKey(Canvas.KEY_NUM8);
                    return;

                case 7:
                    playerCanvas.simulateKey(Canvas.KEY_NUM2);
                    return;

                case 8:
                    showSetupForm();
                    return;

                case 9:
                    showHelp(AppUtils.getHelpText());
                    return;

                case 10:
                    // OK sends a type 3 code 23 event, Back sends nothing, and the answer returns
                    // to this menu list.
                    showConfirmation(new Event(this, 3, 23), null, null, menu.currentList(), "Shut down PC?");
                    return;

                default:
                    break;
            }
            eventManager.dispatch(new Event(this, 3, code));
        }
    }

    /**
     * Back returns to the player. Select resolves the highlighted row through currentDir's current
     * page and acts on its kind: paging row, "..", file, folder to fetch, or folder already
     * loaded.
     */
    private void handleBrowseCommand(Command cmd) throws UnsupportedEncodingException {
        FileEntry fe = null;
        if (cmd == CMD_BACK) {
            setDisplayable(playerCanvas);
            playerCanvas.repaint();
        }
        if (cmd == CMD_SELECT) {
            // An empty directory is listed with the "Empty" placeholder, so there is nothing to
            // index; this guard skips it.
            if (currentDir != null && currentDir.size() >= 1) {
                fe = currentDir.getPageItems()[menu.getSelectedIndex()];
                // Paging passes false, so the page moved to by nextPage or previousPage is kept
                // rather than reset.
                if (fe.name != null && fe.name.trim().startsWith(">>")) {
                    currentDir.nextPage();
                    openDirectory(currentDir, "Browse Computer", false);
                } else if (fe.name != null && fe.name.trim().startsWith("<<")) {
                    currentDir.previousPage();
                    openDirectory(currentDir, "Browse Computer", false);
                } else if ("..".equals(fe.name)) {
                    currentDir = currentDir.parent;
                    // Entering the parent passes true, so paging starts from the first page.
                    openDirectory(currentDir, "Browse Computer", true);
                } else if (fe.getType() == 2) {
                    // A type 2 file opens the menu that fits it: audio files, files with a
                    // companion file, or playlists. Other files do nothing.
                    if (AppUtils.isAudioFile(fe)) {
                        menu.showImages(fileMenuItems, fileMenuIcons, "File Menu");
                    } else if (AppUtils.hasCompanionFile(currentDir,
                            menu.getSelectedIndex())) {
                        menu.showImages(skinMenuItems, skinMenuIcons, "File Menu");
                    } else if (AppUtils.isPlaylist(fe)) {
                        menu.showImages(previewMenuItems, previewMenuIcons,
                                "Playlist File Menu");
                    }
                } else if (fe.getType() == 3) {
                    // A type 3 entry has no loaded contents, so a type 3 code 2 request fetches
                    // it; the type 5 code 2 reply replaces the entry in currentDir.
                    showProgress("Downloading Dir");
                    eventManager.dispatch(new Event(this, 3,
                            2, AppUtils.encodeFileName(currentDir.getPageItems()[menu.getSelectedIndex()])));
                } else if (fe.getType() == 1 && fe.children.length > 0) {
                    currentDir = fe;
                    openDirectory(currentDir, "Browse Computer", true);
                }
            }
        }
    }

    /**
     * Loads a directory listing. If a root directory exists and the cache time
     * has not run out, it is displayed. If not, a download request is issued.
     */
    public void loadDirectory(boolean search) {
        // The tree is fetched again when it is missing or when a positive cache time in minutes
        // has passed. With a cache time of 5, a 6-minute-old tree (360000 ms > 300000) is fetched
        // again. A cache time of 0 keeps it forever.
        searchMode = search;
        if (rootDir == null || (System.currentTimeMillis() - rootDir.timestamp > ImageBank.getInstance().getCacheTime() * 60000
                && ImageBank.getInstance().getCacheTime() > 0)) {
            // The type 5 code 11 reply sets rootDir and calls showDirectory, which reads the
            // searchMode set here.
            eventManager.dispatch(new Event(this, 3, 11));
            showProgress("Downloading");
        } else {
            showDirectory();
        }
    }

    /**
     * In listing mode the root is shown from its first page. In search mode the pattern from the
     * search form's text field is matched against the whole tree.
     */
    private void showDirectory() {
        if (!searchMode) {
            if (rootDir == null) {
                menu.showImages(new String[]{"Empty"}, null, "Browse Computer");
                return;
            }
            currentDir = rootDir;
            openDirectory(currentDir, "Browse Computer", true);
        } else {
            if (rootDir == null) {
                showInfo("No Directory entries found", playerCanvas);
                return;
            }
            TextField input = (TextField) searchForm.get(0);
            String search = input.getString();
            Vector results = AppUtils.findMatches(rootDir, search);
            if (results == null || results.size() < 1) {
                // With no match, the pattern is cleared and the info alert returns to the search
                // form.
                input.setString("");
                showInfo("No matching files found", searchForm);
                return;
            } else {
                // The matches are gathered under a new entry with no parent and an empty name,
                // which becomes currentDir for the "Search Result" list.
                FileEntry searchFe = new FileEntry(null, 0, "", null);
                searchFe.children = new FileEntry[results.size()];
                results.copyInto(searchFe.children);
                currentDir = searchFe;
                openDirectory(currentDir, "Search Result", true);
            }
        }
    }

    /**
     * The arguments are packed into an array so they can travel as an event's extra. The flag
     * becomes the string "true" or null.
     */
    private void openDirectory(FileEntry fe, String title, boolean empty) {
        Object[] args = new Object[3];
        args[0] = fe;
        args[1] = title;
        args[2] = empty ? "true" : null;
        // large unsorted folders are processed through the event queue
        if (fe.children.length > 20 && !fe.sorted) {
            showProgress("Processing Folder");
            eventManager.dispatch(new Event(this, 1, 20, args));
        } else {
            openDirectoryNow(args);
        }
    }

    /**
     * Sorting is done at most once per entry. Paging is reset only when a folder is entered, not
     * when moving between its pages.
     */
    private void openDirectoryNow(Object[] args) {
        FileEntry fe = (FileEntry) args[0];
        String title = (String) args[1];
        boolean empty = "true".equals(args[2]);
        if (!fe.sorted) {
            fe.sortChildren();
        }
        if (empty) {
            fe.resetPaging();
        }
        if (fe.size() < 1) {
            menu.showImages(new String[]{"Empty"}, null, title);
            return;
        } else {
            menu.showItems(fe, title);
        }
    }

    /**
     * Events are routed by type. Type 4 events raised by this class itself skip the network
     * handler, and every event not handled here goes on through deliverNext.
     */
    public void receiveEvent(EventManager eventManager, Event event) {
        if (event.type == 5) {
            handleDirectoryEvent(eventManager, event);
        } else if (event.source != this && event.type == 4) {
            handleNetworkEvent(eventManager, event);
        } else if (event.type == 1) {
            handleLocalEvent(event);
        } else {
            eventManager.deliverNext(event);
        }
    }

    /**
     * Codes 1, 2 and 3 are consumed with no action. Code 4 shows its extra as a non-fatal error,
     * and unknown codes are also consumed here.
     */
    private void handleLocalEvent(Event event) {
        switch (event.code) {
            case 20:
                openDirectoryNow((Object[]) event.extra);
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                showError(event.extra.toString(), null, false);
                break;
            default:
                break;
        }
    }

    private void handleNetworkEvent(EventManager eventManager, Event event) {
        switch (event.code) {
            // After connecting, the device name and its address from the service table are saved,
            // so the next start skips the search. Info and refresh are then requested at once.
            case 12:
                setDisplayable(playerCanvas);
                idleTicks = 0;
                String name = connection.deviceName;
                if (name != null) {
                    ImageBank.getInstance().lastDeviceName = name;
                    ImageBank.getInstance().lastDeviceAddress = (String) connection.getServiceUrls().get(
                            name);
                    try {
                        ImageBank.getInstance().save();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        showError(ioe, null, false);
                    }
                }
                eventManager.dispatch(infoEvent);
                eventManager.dispatch(refreshEvent);
                break;

            case 11:
                // A failure with a live or known device goes to the reconnect alert; otherwise the
                // error shows over the device list and returns to it.
                if (connection.isConnected() || connection.hasDeviceName()) {
                    disconnect("Connection Error");
                } else {
                    showError((String) event.extra, deviceList,
                            false);
                }
                break;

            case 14:
                // The list is rebuilt from the connection's service table and then shown.
                refreshDeviceList();
                setDisplayable(deviceList);
                break;

            case 17:
                // The reconnect alert is not shown again if it is already on screen.
                if (connection.hasDeviceName()) {
                    if (Display.getDisplay(this).getCurrent() != reconnectAlert) {
                        showReconnect("Disconnected", "");
                    }
                } else {
                    setDisplayable(deviceList);
                    showInfo("No protocol.\nPlease check server.", deviceList);
                }
                break;

            case 18:
                // Code 18 is always fatal, so closing the alert exits the application.
                showError((String) event.extra, null, true);
                break;
            default:
                eventManager.deliverNext(event);
                break;
        }
    }

    private void handleDirectoryEvent(EventManager eventManager, Event event) {
        switch (event.code) {
            case 2:
                // The reply's children are copied under a new entry built from the selected entry,
                // with bit 0 set in its attributes and a ".." entry first. It replaces the old
                // entry at oldFe.getIndex(), its position in the full children array. This assumes
                // the highlighted row has not changed since the request.
                FileEntry update = (FileEntry) event.extra;
                if (update != null) {
                    FileEntry oldFe = currentDir.getPageItems()[menu.getSelectedIndex()];
                    update = new FileEntry(oldFe.parent, oldFe.getAttributes() | 1, oldFe.name, oldFe.icon);
                    update.addChild(new FileEntry(update, 0, "..", ImageBank.getInstance().getIcons()[3]));
                    for (int i = 0; i < ((FileEntry) event.extra).children.length; i++) {
                        update.addChild(((FileEntry) event.extra).children[i]);
                    }
                    currentDir.children[oldFe.getIndex()] = update;
                    currentDir = update;
                    openDirectory(currentDir, "Browse Computer", true);
                } else {
                    menu.showImages(new String[]{"Empty"}, null, "Browse Computer");
                }
                break;

            case 3:
                // A finished download returns to the player.
                setDisplayable(playerCanvas);
                playerCanvas.repaint();
                break;

            case 10:
                // Runs the callback attached to the event, such as the one that shows the browse
                // list or the player after an upload.
                Callback callback = AppUtils.getCallback(event);
                if (callback != null) {
                    callback.execute();
                }
                break;

            case 11:
                // Reply to the listing request from loadDirectory; showDirectory then uses the
                // searchMode set there.
                rootDir = (FileEntry) event.extra;
                showDirectory();
                break;

            case 16:
                // The extra holds the current track index at 0 and the playlist at 1. A null
                // playlist or index returns to the player.
                Object[] data = (Object[]) event.extra;
                playlist = (FileEntry) data[1];
                Integer index = (Integer) data[0];
                if (playlist != null && playlist.children.length == 0) {
                    menu.showImages(new String[]{"Empty"}, null, "Playlist");
                } else if (playlist != null && index != null) {
                    playlist.resetPaging();
                    playlist.selectPage(index.intValue());
                    FileEntry currentTitle = playlist.children[index.intValue()];
                    int indexInPage = playlist.indexOf(currentTitle);
                    // The page holding the current track is selected. Its row is highlighted only
                    // when its position is above 0 and inside the page; otherwise the list opens
                    // with its default selection.
                    if (indexInPage > 0 && indexInPage < playlist.getPageItems().length) {
                        menu.showItemsAt(playlist, "Playlist", indexInPage);
                    } else {
                        menu.showItems(playlist, "Playlist");
                    }
                } else {
                    setDisplayable(playerCanvas);
                }
                break;

            case 30:
                try {
                    // The skin is reloaded only when the settings store holds exactly 3 records. A
                    // load error is shown without exiting and returns to the player.
                    if (ImageBank.getInstance().getRecordCount() == 3) {
                        playerCanvas.loadSkin(true);
                    }
                } catch (IOException ioe) {
                    showError(ioe, playerCanvas, false);
                }
                setDisplayable(playerCanvas);
                break;

            case 31:
                FileEntry fe = null;
                // When pendingAction is 2, the extra is not read and fe stays null.
                if (pendingAction != 2) {
                    fe = (FileEntry) event.extra;
                }
                switch (pendingAction) {
                    case 0:
                        // Set: the same two-step upload as the preview, a type 3 code 19 event now
                        // and the entries a second later.
                        eventManager.dispatch(new Event(this, 3, 19));
                        Callback showPlayer = AppUtils.createCallback(this, playerCanvas);
                        addDelayedEvent(new Event(this, 3, 10, fe.children, showPlayer), 1000);
                        break;

                    case 1:
                        // Preview: the playlist is kept in the field, so the "Playlist Preview"
                        // branch can page through it and upload it.
                        playlist = fe;
                        playlist.resetPaging();
                        menu.showItems(playlist, "Playlist Preview");
                        break;

                    default:
                        setDisplayable(playerCanvas);
                        playerCanvas.repaint();
                        break;
                }

                break;

            default:
                eventManager.deliverNext(event);
                break;
        }
    }

    /**
     * Updates the list of devices found nearby. If the list does not exist
     * yet, it is created.
     */
    private void refreshDeviceList() {
        // Built once, then emptied and refilled. Hashtable key order is unspecified, so devices
        // may not appear in the order they were found.
        if (deviceList == null) {
            deviceList = new List("Select device", List.IMPLICIT);
            deviceList.addCommand(CMD_EXIT);
            deviceList.addCommand(CMD_SEARCH);
            deviceList.addCommand(CMD_HELP);
            deviceList.setSelectCommand(CMD_SELECT);
            deviceList.setCommandListener(this);
        } else {
            deviceList.deleteAll();
        }
        Enumeration keys = connection.getServiceUrls().keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            deviceList.append(key, null);
        }
        deviceList.setTitle(!connection.getServiceUrls().isEmpty() ? "Device(s)" : "No device(s) found");
    }

    /**
     * Queues the event to be dispatched after the given delay. At most 10
     * events are kept waiting.
     *
     * @param e the Event to dispatch
     * @param delay the delay after which the event will be sent
     */
    public void addDelayedEvent(Event e, int delay) {
        // Once 10 events are waiting, further events are dropped without notice. The key is the
        // due time, so a 1000 ms delay makes the event due one second from now.
        if (delayedEvents.size() < 10) {
            delayedEvents.put(new Long(System.currentTimeMillis() + delay), e);
        }
    }

    public void run() {
        // keyCheckCount counts 4 passes of 250 ms, so idle and info work runs about once a second
        // and text scrolling on the other three passes. infoCount starts at 1, so the first check
        // already requests info.
        int keyCheckCount = 0;
        int infoCount = 1;
        while (!stopped) {
            long t = System.currentTimeMillis();
            // Delayed events, idle timeout and canvas refresh all run only while connected.
            if (connection.isConnected()) {
                // dispatch one delayed event that is due
                Enumeration e = delayedEvents.keys();
                Long key = null;
                Event event = null;
                // At most one due event is sent per pass, so events that fall due together go out
                // 250 ms apart, in the table's unspecified key order.
                while (e.hasMoreElements()) {
                    key = (Long) e.nextElement();
                    if (key.longValue() < System.currentTimeMillis()) {
                        event = (Event) delayedEvents.get(key);
                        break;
                    }
                }
                if (event != null) {
                    delayedEvents.remove(key);
                    eventManager.dispatch(event);
                }
                keyCheckCount--;
                if (keyCheckCount < 1) {
                    keyCheckCount = 4;
                    // Key use since the last check, or connection activity, resets the idle count
                    // before it is increased.
                    if (KeyMapper.consumeFlag() || connection.isActive()) {
                        idleTicks = 0;
                    }
                    int timeout = ImageBank.getInstance().getTimeoutMinutes() * 60;
                    idleTicks++;
                    // The timeout only fires on a pass where infoCount is exactly 5. infoCount is
                    // not decremented in this branch, so once that point is reached every later
                    // one-second check retries the disconnect until AppUtils.isSonyEricsson() is false.
                    if (idleTicks >= timeout && timeout > 0 && infoCount == 5) {
                        if (!AppUtils.isSonyEricsson()) {
                            disconnect("Timeout");
                        }
                    } else {
                        playerCanvas.updateInfo();
                        playerCanvas.repaintRegion(0);
                        infoCount--;
                        // After infoEvent, infoCount goes back to 15. Ten seconds later it reaches
                        // 5 and refreshEvent is sent, and five seconds after that infoEvent comes
                        // again; both wait for an empty queue.
                        if ((infoCount <= 0 && eventManager.isQueueEmpty()) || infoPending) {
                            infoCount = 15;
                            infoPending = false;
                            eventManager.dispatch(infoEvent);
                        } else if (infoCount == 5
                                && eventManager.isQueueEmpty()) {
                            eventManager.dispatch(refreshEvent);
                        }
                    }
                } else {
                    playerCanvas.scrollText();
                    playerCanvas.repaintRegion(2);
                }
            }
            try {
                // Subtracts the time the pass took from 250 ms. A 40 ms pass sleeps 210 ms; a pass
                // of 250 ms or more, or a clock that went backwards, sleeps the full 250.
                int i = (int) (System.currentTimeMillis() - t);
                Thread.sleep(i < 250 && i > -1 ? 250 - i : 250);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Notifies the user about the connection problem and closes the current
     * connection.
     */
    private void disconnect(String reason) {
        // The connection is reset and queued events are dropped before the alert appears, with the
        // reason as its text.
        connection.reset();
        eventManager.clearQueue();
        showReconnect("Disconnected", reason);
    }

    /**
     * Edits in the search, setup and confirmation forms count as user activity for the idle
     * timeout.
     */
    public void itemStateChanged(Item item) {
        idleTicks = 0;
    }
}
