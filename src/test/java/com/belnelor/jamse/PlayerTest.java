/*
 * Tests the player features on one connection made in start, in name order, so settings and
 * playlist state carry from test to test. Before each test the MIDlet goes back to its player
 * canvas and the count of PC lines is noted in from, so that awaitServed checks only what that
 * test caused. Most tests work through menus and keys, then wait for the PC to log a command with
 * a full path built from the canonical music path. Some also read private canvas fields or the
 * stored settings.
 */
package com.belnelor.jamse;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppUtils;
import unnamed.ImageBank;
import unnamed.PlayerCanvas;

/** Jobs 4 to 13, connected to the stand-in, each from the player screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest extends Phone {
    static String music;
    int from;

    @BeforeClass
    public static void start() throws Exception {
        connected();
        // Canonical path with a trailing separator, to match the full paths in the PC's LADD, DLST
        // and DOWN lines.
        music = MUSIC.getCanonicalPath() + File.separator;
    }

    @Before
    public void fromThePlayer() throws Exception {
        // The midlet's private playerCanvas field is read, so a test that ended on another screen
        // leaves no trace for the next.
        midlet.setDisplayable((PlayerCanvas) field(midlet, "playerCanvas"));
        from = served.size();
    }

    /** What File to Playlist sends, for each path. */
    static void addToPlaylist(String... paths) throws Exception {
        int from = served.size();
        midlet.getEventManager().dispatch(new Event(midlet, 3, 19));
        awaitServed(from, "RMAL");
        for (String path : paths) {
            midlet.getEventManager().dispatch(new Event(midlet, 3, 10, AppUtils.encode("music\\" + path)));
            awaitServed(from, "LADD " + MUSIC.getCanonicalPath() + File.separator + path);
        }
    }

    static List browse() throws Exception {
        menu("Browse Dir");
        return (List) waitFor("Browse Computer");
    }

    @Test
    public void job04PlayerScreenShowsTheTrackAndKeysDriveIt() throws Exception {
        addToPlaylist("song1.mp3");
        PlayerCanvas player = player();
        // From the first button, two RIGHT presses select the third, whose command the PC logs as
        // STRT.
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        awaitServed(from, "STRT");
        waitUntil("playing song1", () -> (Boolean) field(player, "playing") && "song1".equals(field(player, "title")));
        assertEquals(30, field(player, "songLength"));
        int position = (Integer) field(player, "position");
        // Waiting over two seconds gives updateInfo, called about once a second, time to count the
        // position up.
        Thread.sleep(2100);
        assertTrue((Integer) field(player, "position") > position);
        key(Canvas.UP);
        // With a step of 16 and a clamp at 255, a result of 144 means the volume was 128 before
        // the press.
        awaitServed(from, "VOLM 144");
        // LEFT moves back to the second button, which the PC logs as RWND.
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        awaitServed(from, "RWND");
        command("Help");
        assertEquals(AppUtils.getControlsHelp(), ((javax.microedition.lcdui.StringItem) ((Form) waitFor("Help")).get(0)).getText());
        command("OK");
        player();
    }

    @Test
    public void job05PlayerMenu() throws Exception {
        menu("Shuffle toggle");
        awaitServed(from, "SHFL true");
        menu("Repeat toggle");
        awaitServed(from, "REPT true");
        menu("Clear Playlist");
        awaitServed(from, "RMAL");
        // Screen Size is chosen twice, so the mode ends as it began, and each change is checked in
        // the record store.
        boolean full = ImageBank.getInstance().fullScreen;
        menu("Screen Size");
        player();
        assertEquals(!full, stored().fullScreen);
        menu("Screen Size");
        assertEquals(full, stored().fullScreen);
        menu("Help");
        waitFor("Help");
        command("OK");
        assertEntries("Player Menu", "Playlist", "Browse Dir", "Search", "Shuffle toggle", "Repeat toggle", "Clear Playlist",
                "Switch Skin", "Screen Size", "Setup", "Help", "Shut Down PC");
    }

    @Test
    public void job06PlaylistSelectsATrack() throws Exception {
        addToPlaylist("song1.mp3", "song2.mp3");
        menu("Playlist");
        awaitServed(from, "PLST");
        assertEntries("Playlist", "1. song1", "2. song2");
        // The PC receives the entry's zero-based index, so the second entry gives SLCT 1.
        select("2. song2");
        awaitServed(from, "SLCT 1");
        awaitServed(from, "INFO playing track 1");
        command("Back");
        // A call with no paths only clears, so the playlist then shows Empty.
        addToPlaylist();
        menu("Playlist");
        assertEntries("Playlist", "Empty");
    }

    @Test
    public void job07BrowseTheTree() throws Exception {
        browse();
        awaitServed(from, "LIST");
        // Folders come before files, each group in alphabetical order, and notes.doc is left out.
        assertEntries("Browse Computer", "many", "sub", "cool.png", "cool.txt", "mix.m3u", "song1.mp3", "song2.mp3");
        select("sub");
        assertEntries("Browse Computer", "..", "deep", "track3.mp3");
        select("deep");
        awaitServed(from, "DLST " + music + "sub" + File.separator + "deep");
        assertEntries("Browse Computer", "..", "track4.mp3");
        select("..");
        select("..");
        select("many");
        // Page 2 holds the last six files, t49 to t54, so page 1 holds 39 files plus .. and >>,
        // the 41 entries checked below.
        select(">> [1 of 2]");
        assertEntries("Browse Computer", "..", "<< [2 of 2]", "t49.mp3", "t50.mp3", "t51.mp3", "t52.mp3", "t53.mp3", "t54.mp3");
        select("<< [2 of 2]");
        waitUntil("the first page", () -> entries((List) screen()).size() == 41 && entries((List) screen()).get(40).equals(">> [1 of 2]"));
        // Browsing again after Back must send no LIST line, so the listing comes from what is
        // already held.
        command("Back");
        from = served.size();
        browse();
        synchronized (served) {
            for (String line : served.subList(from, served.size())) {
                assertFalse(line, line.startsWith("LIST"));
            }
        }
    }

    @Test
    public void job08FileMenu() throws Exception {
        browse();
        select("song1.mp3");
        assertEntries("File Menu", "File to Playlist", "All to Playlist", "Save to Phone");
        select("File to Playlist");
        awaitServed(from, "LADD " + music + "song1.mp3");
        waitFor("Browse Computer");
        select("song1.mp3");
        from = served.size();
        select("All to Playlist");
        awaitServed(from, "LADD " + music + "song2.mp3");
        // awaitServed returns the first match after from, so song1 has to be the first file added.
        assertEquals("LADD " + music + "song1.mp3", awaitServed(from, "LADD "));
        waitFor("Browse Computer");
        select("sub");
        select("track3.mp3");
        select("Save to Phone");
        awaitServed(from, "DOWN " + music + "sub");
        player();
        // Save to Phone writes into the emulator's c root under HOME; 64000 bytes is the size
        // makeMusic gave track3.
        assertEquals(64000, new File(HOME, ".microemulator/filesystem/c/track3.mp3").length());
    }

    @Test
    public void job09SearchTheCachedTree() throws Exception {
        menu("Search");
        Form form = (Form) waitFor("Search");
        TextField pattern = (TextField) form.get(0);
        // An empty pattern is refused with an Info alert, and a search with no match also empties
        // the field.
        pattern.setString("");
        command("Select");
        assertEquals("Please enter a valid search pattern", alertText("Info"));
        command("OK");
        waitFor("Search");
        pattern.setString("zz*");
        command("Select");
        assertEquals("No matching files found", alertText("Info"));
        assertEquals("", pattern.getString());
        command("OK");
        // Wildcards on both sides match track3.mp3 inside sub.
        pattern.setString("*k3*");
        command("Select");
        assertEntries("Search Result", "track3.mp3");
        select("track3.mp3");
        select("File to Playlist");
        awaitServed(from, "LADD " + music + "sub" + File.separator + "track3.mp3");
    }

    @Test
    public void job10PlaylistFile() throws Exception {
        browse();
        select("mix.m3u");
        assertEntries("Playlist File Menu", "Set", "Preview");
        select("Set");
        // Set downloads the m3u, clears the playlist and adds its entries.
        awaitServed(from, "DOWN " + music + "mix.m3u");
        awaitServed(from, "RMAL");
        awaitServed(from, "LADD " + music + "sub" + File.separator + "track3.mp3");
        player();
        browse();
        select("mix.m3u");
        select("Preview");
        assertEntries("Playlist Preview", "1. Song One", "2. Track Three");
        from = served.size();
        // Choosing an entry in Preview sets the whole list again, adding song1 and then track3.
        select("2. Track Three");
        awaitServed(from, "RMAL");
        awaitServed(from, "LADD " + music + "song1.mp3");
        awaitServed(from, "LADD " + music + "sub" + File.separator + "track3.mp3");
        player();
    }

    @Test
    public void job11InstallAndSwitchSkins() throws Exception {
        browse();
        select("cool.txt");
        assertEntries("File Menu", "Install Skin");
        select("Install Skin");
        awaitServed(from, "DOWN " + music + "cool.txt");
        awaitServed(from, "DOWN " + music + "cool.png");
        PlayerCanvas player = (PlayerCanvas) field(midlet, "playerCanvas");
        // Installing ends with the canvas on the installed skin and shown.
        waitUntil("the installed skin", () -> (Boolean) field(player, "installedSkin") && screen() == player);
        assertEquals("cool.txt", ImageBank.getInstance().getSkinString("skinname", 0));
        menu("Switch Skin");
        assertFalse((Boolean) field(player, "installedSkin"));
        assertEquals(null, ImageBank.getInstance().getSkinString("skinname", 0));
        // Switching again returns to the installed skin, which needs the store's record count to
        // be 3.
        menu("Switch Skin");
        assertTrue((Boolean) field(player, "installedSkin"));
    }

    @Test
    public void job12SetupIsSavedAndTakesEffect() throws Exception {
        menu("Setup");
        Form setup = (Form) waitFor("Setup");
        ((TextField) setup.get(0)).setString("");
        command("Select");
        assertSame(setup, screen());
        assertEquals(-1, stored().cacheTime);
        ((TextField) setup.get(0)).setString("7");
        // Items 1 to 6 are choice groups; each gets index 1 except item 4, which gets 0.
        for (int item = 1; item < 7; item++) {
            ((ChoiceGroup) setup.get(item)).setSelectedIndex(item == 4 ? 0 : 1, true);
        }
        command("Select");
        player();
        ImageBank stored = stored();
        assertEquals(7, stored.getCacheTime());
        // A background of 0,0,0 makes paint's text colour 255,255,255.
        assertArrayEquals(new int[]{0, 0, 0}, stored.getBackgroundColor());
        assertFalse(stored.isSongtickerOn());
        assertFalse("in this session too", ImageBank.getInstance().isSongtickerOn());
        assertFalse(stored.predictiveInput);
        assertTrue(stored.getFlag(false));
        assertFalse(stored.showPlaylistIndex);
        assertFalse(stored.defaultEncoding);
        addToPlaylist("song1.mp3", "song2.mp3");
        menu("Playlist");
        // With the index setting off, the playlist drops the "1. " prefixes seen in job06.
        assertEntries("Playlist", "song1", "song2");
    }

    @Test
    public void job13ShutDownAsksFirst() throws Exception {
        menu("Shut Down PC");
        Form confirm = (Form) waitFor("Confirmation");
        // The confirmation opens at index 1, where Select returns to the menu; only index 0 makes
        // the PC log SHUT.
        assertEquals(1, ((ChoiceGroup) confirm.get(1)).getSelectedIndex());
        command("Select");
        waitFor("Player Menu");
        select("Shut Down PC");
        ((ChoiceGroup) ((Form) waitFor("Confirmation")).get(1)).setSelectedIndex(0, true);
        command("Select");
        awaitServed(from, "SHUT");
    }
}
