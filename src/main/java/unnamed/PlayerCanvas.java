/*
 * Draws the remote player's state over a skin image and turns key presses into player requests.
 * receiveEvent takes type-5 events from the EventManager, copies their data into the fields and
 * repaints, and hands any other event on with deliverNext. paint reads those fields together with
 * the skin's regions and button places from ImageBank. keyPressed maps a key to a game action,
 * changes local state such as volume, the selected button, shuffle or repeat, and dispatches
 * type-3 events, several of them followed by a delayed infoEvent 500 ms later. updateInfo and
 * scrollText move the position and the title ticker forward between status events.
 */
package unnamed;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.EventManager;
import com.belnelor.jamse.JBMidlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player screen: the skin image with the remote player's state drawn into the skin's three
 * regions (0 state, time and volume, 1 the player buttons, 2 the title), and the keys that drive
 * the player.
 */
public final class PlayerCanvas extends Canvas implements EventListener
{
    /**
     * Change per UP or DOWN press on the 0 to 255 volume scale; from 128, one UP gives 144.
     */
    private static final int VOLUME_STEP = 16;
    private JBMidlet midlet;
    private KeyMapper keyMapper;
    private Image skinImage;
    /**
     * True while the record-store skin is shown; KEY_NUM8 uses it to choose which skin to load
     * next.
     */
    private boolean installedSkin;
    private boolean playing;
    private boolean paused;
    private boolean shuffle;
    private boolean repeat;
    /**
     * Both are in seconds, as time() formats them; position is overwritten by each status event
     * and counted up by updateInfo in between.
     */
    private int songLength;
    private int position;
    private int volume;
    private String title = "";
    /**
     * Offset into title + three spaces + title; reset to 0 when the title changes or the ticker is
     * off.
     */
    private int scrollPos;
    /**
     * Index into the skin's buttons list; loadSkin resets it to 0 so it stays inside the new
     * skin's list.
     */
    private int button;

    public PlayerCanvas(JBMidlet midlet) {
        this.midlet = midlet;
        keyMapper = new KeyMapper(this);
        addCommand(JBMidlet.CMD_MENU);
        addCommand(JBMidlet.CMD_HELP);
        addCommand(JBMidlet.CMD_BACK);
        // The saved full-screen setting decides the mode the screen opens in.
        setFullScreenMode(ImageBank.getInstance().fullScreen);
        try {
            loadSkin(false);
        } catch (IOException ioe) {
            midlet.showError(ioe, null, true);
        }
    }

    /**
     * Loads the built-in skin (false) or the one installed in the record store (true).
     */
    public final void loadSkin(boolean installed) throws IOException {
        // The bank loads the skin first, so the image taken here and the region arrays paint reads
        // come from the same skin.
        ImageBank.getInstance().loadSkin(installed);
        skinImage = ImageBank.getInstance().getSkinImage(installed);
        installedSkin = installed;
        button = 0;
        repaint();
    }

    /**
     * Every key of a code-8 Hashtable must be present, since each value is unboxed directly.
     */
    public final void receiveEvent(EventManager sender, Event event) {
        if (event.type == 5 && event.code == 8) {
            Hashtable info = (Hashtable) event.extra;
            playing = ((Boolean) info.get("PLAYSTATE")).booleanValue();
            paused = ((Boolean) info.get("PAUSE")).booleanValue();
            songLength = ((Integer) info.get("SONGLEN")).intValue();
            position = ((Integer) info.get("CURLEN")).intValue();
            shuffle = ((Boolean) info.get("SHFL")).booleanValue();
            repeat = ((Boolean) info.get("RPT")).booleanValue();
            String name = (String) info.get("TNAME");
            // The ticker restarts only on a new title, so repeated status events with the same
            // title leave it running.
            if (!name.equals(title)) {
                title = name;
                scrollPos = 0;
            }
            repaint();
        } else if (event.type == 5 && event.code == 7) {
            // Only region 0 is repainted, because the volume line is drawn there.
            volume = ((Integer) event.extra).intValue();
            repaintRegion(0);
        } else if (event.type == 5 && event.code == 27) {
            // Code 27 is answered by dispatching the midlet's shared infoEvent through the same
            // manager.
            sender.dispatch(midlet.infoEvent);
        } else {
            sender.deliverNext(event);
        }
    }

    /**
     * Called about once a second: the position runs on while playing, and the backlight is kept
     * lit while that setting is on.
     */
    public final void updateInfo() {
        // Counting stops at songLength, so with a length of 30 the position stays at 30.
        if (playing && !paused && position < songLength) {
            position++;
        }
        // A 2000 ms flash is longer than the one-second call interval, so the light stays on
        // without a gap.
        if (ImageBank.getInstance().getFlag(false)) {
            Display.getDisplay(midlet).flashBacklight(2000);
        }
    }

    /**
     * Moves the ticker one character per call and wraps after the title length plus 3; for "song1"
     * scrollPos runs 0 to 7, then back to 0. The drawn string has length 2n+3, so even offset n+2
     * leaves n+1 characters to show.
     */
    public final void scrollText() {
        if (ImageBank.getInstance().isSongtickerOn() && title.length() > 0) {
            scrollPos = (scrollPos + 1) % (title.length() + 3);
        } else {
            scrollPos = 0;
        }
    }

    /**
     * Each region takes four ints in the regions array (x, y, width, height), so region n starts
     * at index 4n.
     */
    public final void repaintRegion(int n) {
        int[] r = ImageBank.getInstance().getSkinIntArray("regions");
        repaint(r[n * 4], r[n * 4 + 1], r[n * 4 + 2], r[n * 4 + 3]);
    }

    /**
     * Feeds a key code through the same mapping as a real press; the Phone test helper presses
     * keys this way.
     */
    public final void simulateKey(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Clears to the background colour, draws the skin at the top left, then draws all text and
     * frames in the inverse colour (255 minus each part); a background of 0,0,0 gives white.
     */
    protected final void paint(Graphics g) {
        int[] bg = ImageBank.getInstance().getBackgroundColor();
        g.setColor(bg[0], bg[1], bg[2]);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(skinImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(255 - bg[0], 255 - bg[1], 255 - bg[2]);
        int[] r = ImageBank.getInstance().getSkinIntArray("regions");
        int lineHeight = g.getFont().getHeight();
        // Region 0 holds two lines: state with position and length, then volume and flags one font
        // height lower. playing is tested first, so a status that is both playing and paused shows
        // Playing.
        g.drawString((playing ? "Playing " : paused ? "Paused " : "Stopped ") + time(position) + " / "
                + time(songLength), r[0], r[1], Graphics.TOP | Graphics.LEFT);
        g.drawString("Vol " + volume + (shuffle ? "  Shuffle" : "") + (repeat ? "  Repeat" : ""),
                r[0], r[1] + lineHeight, Graphics.TOP | Graphics.LEFT);
        String[] names = ImageBank.getInstance().getSkinStrings("buttons");
        int[] p = ImageBank.getInstance().getSkinIntArray("button-places");
        // Each button takes four ints in button-places; the selected one is filled and the others
        // are outlined.
        for (int i = 0; i < names.length; i++) {
            if (i == button) {
                g.fillRect(p[i * 4], p[i * 4 + 1], p[i * 4 + 2], p[i * 4 + 3]);
            } else {
                g.drawRect(p[i * 4], p[i * 4 + 1], p[i * 4 + 2], p[i * 4 + 3]);
            }
        }
        // The selected button's name sits at region 1's x, two pixels below the bottom of that
        // button's box (its y plus its height).
        g.drawString(names[button], r[4], p[button * 4 + 1] + p[button * 4 + 3] + 2, Graphics.TOP | Graphics.LEFT);
        // The clip is set last so that only the title is held inside region 2.
        g.setClip(r[8], r[9], r[10], r[11]);
        g.drawString(scrollPos > 0 ? (title + "   " + title).substring(scrollPos) : title, r[8], r[9], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Formats as m:ss: 75 gives 1:15 and 65 gives 1:05. Minutes never roll into hours, so 3725
     * gives 62:05.
     */
    private static String time(int seconds) {
        int s = seconds % 60;
        return seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }

    protected final void keyPressed(int keyCode) {
        int key = keyMapper.getGameActionMarked(keyCode);
        EventManager events = midlet.getEventManager();
        String[] names = ImageBank.getInstance().getSkinStrings("buttons");
        switch (key) {
            case UP:
            case DOWN:
                // The volume is clamped before it is sent, so from 250 an UP gives 255, not 266;
                // it goes out as a single byte with code 28.
                volume = Math.max(0, Math.min(255, volume + (key == UP ? VOLUME_STEP : -VOLUME_STEP)));
                events.dispatch(new Event(this, 3, 28, AppUtils.singleByte(volume)));
                repaintRegion(0);
                break;
            case LEFT:
                // Adding names.length - 1 keeps the remainder non-negative: with three buttons,
                // LEFT from 0 gives (0+2)%3 = 2.
                button = (button + names.length - 1) % names.length;
                repaintRegion(1);
                break;
            case RIGHT:
                button = (button + 1) % names.length;
                repaintRegion(1);
                break;
            case FIRE:
                // The selected button's name becomes its command code, and a delayed infoEvent is
                // queued 500 ms later.
                events.dispatch(new Event(this, 3, commandCode(names[button])));
                midlet.addDelayedEvent(midlet.infoEvent, 500);
                break;
            case KEY_NUM1:
                events.dispatch(new Event(this, 3, 16));
                break;
            case KEY_NUM3:
                midlet.loadDirectory(false);
                break;
            case KEY_NUM7:
                midlet.showSearchForm();
                break;
            case KEY_POUND:
                // The flag flips locally before it is sent, so the screen shows it at once; the
                // next code-8 event overwrites it with the player's value.
                shuffle = !shuffle;
                events.dispatch(new Event(this, 3, 21, AppUtils.booleanBytes(shuffle)));
                midlet.addDelayedEvent(midlet.infoEvent, 500);
                break;
            case KEY_STAR:
                repeat = !repeat;
                events.dispatch(new Event(this, 3, 18, AppUtils.booleanBytes(repeat)));
                midlet.addDelayedEvent(midlet.infoEvent, 500);
                break;
            case KEY_NUM8:
                try {
                    // The installed skin is chosen only when the built-in one is showing and the
                    // record store holds exactly 3 records; every other case loads the built-in
                    // skin.
                    loadSkin(!installedSkin && ImageBank.getInstance().getRecordCount() == 3);
                } catch (IOException ioe) {
                    midlet.showError(ioe, this, false);
                }
                midlet.setDisplayable(this);
                break;
            case KEY_NUM2:
                // The shared setting is flipped, applied and then saved, so a later start opens in
                // the same mode.
                ImageBank.getInstance().fullScreen = !ImageBank.getInstance().fullScreen;
                setFullScreenMode(ImageBank.getInstance().fullScreen);
                try {
                    ImageBank.getInstance().save();
                } catch (IOException ioe) {
                    midlet.showError(ioe, this, false);
                }
                midlet.setDisplayable(this);
                break;
            default:
                break;
        }
    }

    /**
     * A button is named by its wire command; its event code is that command's index.
     */
    private static int commandCode(String name) {
        // Linear search by name, so the event code is the name's position in
        // BluetoothClient.commandNames; a name not in the array runs off its end and throws
        // ArrayIndexOutOfBoundsException.
        int code = 0;
        while (!BluetoothClient.commandNames[code].equals(name)) {
            code++;
        }
        return code;
    }
}
