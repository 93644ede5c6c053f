/*
 * Shared harness for the MIDlet tests: it builds a music folder under target/phone-home, starts a
 * PlayerServer child JVM on bluecove's emulated stack, starts the MIDlet in MicroEmulator's
 * headless host, and connects the two. The static fields hold the one PC process, its device name,
 * its collected output lines and the MIDlet, all shared by every test of a class. The helpers
 * press commands and list entries through commandAction. They poll every 50 ms for up to 600
 * tries, about 30 seconds, before failing with what is on screen. served and awaitServed let a
 * test check what the PC printed after a given point.
 */
package com.belnelor.jamse;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ImageBank;
import unnamed.PlayerCanvas;

/**
 * Test helper: the stand-in PC as a child JVM on a folder it makes, and the MIDlet as
 * MicroEmulator's headless host starts it, driven through its screens as the user drives it.
 */
public abstract class Phone {
    /**
     * Absolute path; it serves both as the emulator's user.home and as the parent of the music
     * folder.
     */
    static final File HOME = new File("target/phone-home").getAbsoluteFile();
    static final File MUSIC = new File(HOME, "music");
    /**
     * Synchronized because the reader thread appends while tests read; iterating still needs the
     * list's lock, as awaitServed takes it.
     */
    static final java.util.List<String> served = Collections.synchronizedList(new ArrayList<String>());
    static Process pc;
    static String pcName;
    static JBMidlet midlet;

    /** A few small files: audio, a nested folder, a playlist and a skin pair. */
    static void makeMusic() throws IOException {
        // Deleting the whole tree first also removes files a former run saved under HOME, such as
        // job08's track.
        deleteTree(HOME);
        new File(MUSIC, "sub/deep").mkdirs();
        write("song1.mp3", 480000);
        write("song2.mp3", 320000);
        write("notes.doc", 100);
        write("sub/track3.mp3", 64000);
        write("sub/deep/track4.mp3", 64000);
        new File(MUSIC, "many").mkdir();
        // Forty-five files, t10 to t54, so the folder spans two browse pages.
        for (int i = 10; i < 55; i++) {
            write("many/t" + i + ".mp3", 16000);
        }
        // Entries are backslash paths under music with EXTINF titles, which Preview lists as Song
        // One and Track Three.
        Files.write(new File(MUSIC, "mix.m3u").toPath(),
                "#EXTM3U\n#EXTINF:30,Song One\nmusic\\song1.mp3\n#EXTINF:4,Track Three\nmusic\\sub\\track3.mp3\n".getBytes());
        Files.copy(new File("src/main/resources/skin.txt").toPath(), new File(MUSIC, "cool.txt").toPath());
        Files.copy(new File("src/main/resources/skin.png").toPath(), new File(MUSIC, "cool.png").toPath());
    }

    /**
     * Zero-filled files of the given size; job08 checks a saved copy's length against it.
     */
    private static void write(String name, int size) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(MUSIC, name));
        out.write(new byte[size]);
        out.close();
    }

    /**
     * Depth-first, so children are removed before their folder, since File.delete fails on a
     * non-empty directory; a missing path lists as null and is skipped.
     */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }

    /** This JVM holds bluecove-emu's registry, so the phone's stack outlives a stand-in that ends. */
    static void startPc() throws Exception {
        // Both properties are set before getLocalDevice, so this JVM starts bluecove's emulator
        // and the RMI registry that the child reaches on localhost.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        javax.bluetooth.LocalDevice.getLocalDevice();
        // The child's classpath is the test classes plus the dependency list read from
        // target/classpath.txt.
        String cp = "target/test-classes" + File.pathSeparator + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
        pc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryHost=localhost", "-cp", cp, "PlayerServer", MUSIC.getPath()).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(pc.getInputStream()));
        String first;
        // Output is skipped up to the first line starting "PC "; its second word is the device
        // name picked later. If the process ends first, readLine returns null and this throws.
        while (!(first = out.readLine()).startsWith("PC ")) {
        }
        pcName = first.split(" ")[1];
        // This thread keeps draining the child's output into served, so the pipe never fills; it
        // stops when the stream ends or a read fails.
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        served.add(line);
                    }
                } catch (IOException e) {
                }
            }
        }.start();
    }

    static void startMidlet(String rms) throws Exception {
        // user.home points the emulator's file system into HOME, where job08 finds a saved file.
        System.setProperty("user.home", HOME.getPath());
        Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "--impl",
                "org.microemu.cldc.file.FileSystem", JBMidlet.class.getName()});
        // The test also waits for the event manager, since tests dispatch through it as soon as
        // this returns.
        waitUntil("the MIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof JBMidlet
                && ((JBMidlet) MIDletBridge.getCurrentMIDlet()).getEventManager() != null);
        midlet = (JBMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts both and connects to the stand-in: the player screen shows. */
    static void connected() throws Exception {
        makeMusic();
        startPc();
        startMidlet("memory");
        // The device list must show the PC's name before select can pick it.
        waitFor("Device(s)");
        select(pcName);
        waitFor(PlayerCanvas.class);
    }

    @AfterClass
    public static void stopPc() {
        if (pc != null) {
            pc.destroy();
        }
    }

    static Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Displayable waitFor(String title) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Displayable d = screen();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(50);
        }
        // The failure names whatever is shown instead, with the alert text if it is an alert.
        fail("no screen titled " + title + ", but " + screen().getTitle() + (screen() instanceof Alert ? ": " + ((Alert) screen()).getString() : ""));
        return null;
    }

    static Displayable waitFor(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 600 && !type.isInstance(screen()); i++) {
            Thread.sleep(50);
        }
        if (!type.isInstance(screen())) {
            fail("no " + type.getSimpleName() + " shown, but " + screen() + " " + screen().getTitle());
        }
        return screen();
    }

    static String alertText(String title) throws InterruptedException {
        return ((Alert) waitFor(title)).getString();
    }

    /** The command of that label on the current screen, as the user picks it. */
    static void command(String label) throws Exception {
        // Displayable keeps its commands behind a non-public method, reached by reflection; the
        // result is cast to a Vector.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (int wait = 0; wait < 600; wait++) {
            Displayable d = screen();
            Vector<?> commands = (Vector<?>) m.invoke(d);
            for (int i = 0; i < commands.size(); i++) {
                if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                    // The MIDlet's listener is called directly with the matched command and the
                    // screen it was found on.
                    midlet.commandAction((Command) commands.elementAt(i), d);
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no command " + label + " on " + screen().getTitle());
    }

    /** Moves the selection of the current list to that entry and fires. */
    static void select(String entry) throws Exception {
        for (int wait = 0; wait < 600; wait++) {
            if (screen() instanceof List && entries((List) screen()).contains(entry)) {
                List list = (List) screen();
                // The entry is marked selected first, then CMD_SELECT is sent as if the list fired
                // it.
                list.setSelectedIndex(entries(list).indexOf(entry), true);
                midlet.commandAction(JBMidlet.CMD_SELECT, list);
                return;
            }
            Thread.sleep(50);
        }
        fail("no entry " + entry + " in " + screen().getTitle() + ": " + (screen() instanceof List ? entries((List) screen()) : ""));
    }

    /** Waits for the list of that title with these entries. */
    static void assertEntries(String title, String... expected) throws Exception {
        java.util.List<String> want = java.util.Arrays.asList(expected);
        for (int wait = 0; wait < 600; wait++) {
            // List equality compares in order, so the entries must match in their order too.
            if (screen() instanceof List && title.equals(screen().getTitle()) && entries((List) screen()).equals(want)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("not " + title + " " + want + " but " + screen().getTitle() + (screen() instanceof List ? entries((List) screen()) : ""));
    }

    static java.util.List<String> entries(List list) {
        java.util.List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }
        return names;
    }

    static PlayerCanvas player() throws InterruptedException {
        return (PlayerCanvas) waitFor(PlayerCanvas.class);
    }

    /** A key press on the player screen: a number key, or the key of a game action. */
    static void key(int key) throws InterruptedException {
        PlayerCanvas player = player();
        // Game action constants are all below 10 and go through getKeyCode to a key code;
        // number-key codes such as KEY_NUM8 (56) are already key codes and pass unchanged.
        player.simulateKey(key < 10 ? player.getKeyCode(key) : key);
    }

    /** Waits for the stand-in to print a line starting so, after the lines counted before. */
    static String awaitServed(int from, String start) throws Exception {
        for (int i = 0; i < 600; i++) {
            // The lock keeps the reader thread from appending mid-scan; the first match at or
            // after from is returned.
            synchronized (served) {
                for (int j = from; j < served.size(); j++) {
                    if (served.get(j).startsWith(start)) {
                        return served.get(j);
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("the PC served no " + start + ": " + served.subList(from, served.size()));
        return null;
    }

    static void waitUntil(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The condition is checked once more after the loop, so a success during the last sleep
        // still passes.
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(50);
        }
        if (!done.call()) {
            fail("never " + what);
        }
    }

    /** From the player screen, that entry of the Player Menu. */
    static void menu(String item) throws Exception {
        player();
        command("Menu");
        waitFor("Player Menu");
        select(item);
    }

    /** The settings as a later start reads them from the record store. */
    static ImageBank stored() throws Exception {
        // A new ImageBank made through its private constructor reads the record store afresh,
        // apart from getInstance()'s object, so tests see what was saved.
        java.lang.reflect.Constructor<ImageBank> c = ImageBank.class.getDeclaredConstructor();
        c.setAccessible(true);
        ImageBank bank = c.newInstance();
        bank.loadSettings();
        return bank;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields are not
        // found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
