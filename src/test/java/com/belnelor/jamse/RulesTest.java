/*
 * Unit checks of the rules under the MIDlet's jobs, all run against one MIDlet started in start.
 * They cover BluetoothClient's listing, playlist and player-info readers, FileEntry's paging,
 * sorting and paths, and AppUtils' name patterns and length-prefixed encoding. They also cover
 * ImageBank's property parser and settings round trip, and EventManager's queue. Private methods
 * are reached through call and private fields through field and setField, so the readers are
 * handed canned byte replies.
 */
package com.belnelor.jamse;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppUtils;
import unnamed.BluetoothClient;
import unnamed.FileEntry;
import unnamed.ImageBank;

/** The rules the jobs rest on: parsers, paging, sorting, paths, patterns, encoding and the queue. */
public class RulesTest extends Phone {
    @BeforeClass
    public static void start() throws Exception {
        makeMusic();
        startPc();
        startMidlet("memory");
    }

    /**
     * Takes the first method declared on the class itself (owner when it is a Class, for static
     * methods, else owner's runtime class) whose name and parameter count match, opens it with
     * setAccessible and invokes it, with a null receiver in the static case. Inherited methods are
     * not searched, and among same-arity overloads the pick follows getDeclaredMethods order,
     * which Java leaves unspecified. A null still counts as an argument: readDirectory below gets
     * two.
     */
    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method m : (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner instanceof Class ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Collects the rows the entry shows rather than its raw children, so page markers such as ">>
     * [1 of 3]" and the ".." repeated on later pages appear in the list.
     */
    static java.util.List<String> names(FileEntry dir) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < dir.size(); i++) {
            names.add(dir.getChildName(i));
        }
        return names;
    }

    @Test
    public void listingBuildsTheTreeClimbsBackAndDropsOtherFiles() throws Exception {
        BluetoothClient client = new BluetoothClient(midlet.getEventManager());
        Object link = field(client, "protocol");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write("LISTACK".getBytes());
        // Each entry is written as PlayerServer's listing writes it: a head byte, the name and a
        // zero byte, all after LISTACK, with 0xF0 after the last entry.
        byte[] heads = {0x01, 0x11, 0x12, 0x32, 0x32, 0x42, 0x33, 0x42};
        String[] names = {"C:", "A", "a1.mp3", "a2.doc", "ab", "a3.txt", "B", "c.mp3"};
        for (int i = 0; i < heads.length; i++) {
            reply.write(heads[i]);
            reply.write(names[i].getBytes());
            reply.write(0);
        }
        reply.write(0xF0);
        setField(link, "input", new DataInputStream(new ByteArrayInputStream(reply.toByteArray())));
        setField(link, "output", new DataOutputStream(new ByteArrayOutputStream()));
        FileEntry root = (FileEntry) call(client, "readDirectory", "LIST".getBytes(), null);
        // The root shows only its three direct names, with no ".."; a2.doc and ab are expected in
        // neither list.
        assertEquals(asList("A", "B", "c.mp3"), names(root));
        // A's ".." comes first, which is why a1.mp3 sits at index 1 in the path check below.
        assertEquals(asList("..", "a1.mp3", "a3.txt"), names(root.children[0]));
        assertEquals(3, root.children[1].getType());
        assertEquals("C:\\A\\a1.mp3", root.children[0].children[1].getPath());
    }

    @Test
    public void playlistTakesTitledAndPathLinesAndPlainNamesOnlyAfterAHash() throws Exception {
        BluetoothClient client = new BluetoothClient(midlet.getEventManager());
        // Lines are expected to work like this. An EXTINF title names the path on the next line,
        // and a bare path line is shown by its last segment. A plain name counts only after a lone
        // #, so plain.mp3 is skipped. The last line, with no newline after it, yields no entry.
        FileEntry list = (FileEntry) call(client, "parsePlaylist",
                "#EXTM3U\n#EXTINF:12,Song\nC:\\m\\s.mp3\nplain.mp3\nD:\\x\\y.mp3\n#\nloose.mp3\nlast\\line.mp3");
        assertEquals(asList("1. Song", "2. y.mp3", "3. loose.mp3"), names(list));
        assertEquals("C:\\m\\s.mp3", list.children[0].name);
        assertEquals("loose.mp3", list.children[2].name);
    }

    @Test
    public void infoTakesATitleThatArrivesInShortReads() throws Exception {
        BluetoothClient client = new BluetoothClient(midlet.getEventManager());
        Object link = field(client, "protocol");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeBytes("INFOACK");
        out.write(1);
        out.writeInt(200);
        out.writeInt(5);
        out.writeShort(1);
        out.writeBytes("Long Title");
        out.write(0);
        // Bulk reads return at most 4 bytes at a time, so the 10-byte title "Long Title" arrives
        // in parts such as 4, 4 and 2, and readPlayerInfo must gather them to return it whole.
        setField(link, "input", new DataInputStream(new ByteArrayInputStream(reply.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 4));
            }
        }));
        setField(link, "output", new DataOutputStream(new ByteArrayOutputStream()));
        assertEquals("Long Title", ((Hashtable<?, ?>) call(client, "readPlayerInfo", "INFO".getBytes())).get("TNAME"));
    }

    @Test
    public void pagesHoldFortyWithMarkersAndSelectPageFindsAnIndex() {
        // 85 children: ".." and t100.mp3 to t183.mp3. Each page covers forty of them, counting
        // "..", so there are three pages: indices 0–39, 40–79 and 80–84.
        FileEntry dir = new FileEntry(null, 1, "many", null);
        dir.addChild(new FileEntry(null, 0, "..", null));
        for (int i = 0; i < 84; i++) {
            dir.addChild(new FileEntry(null, 2, "t" + (100 + i) + ".mp3", null));
        }
        dir.resetPaging();
        assertEquals(41, dir.size());
        assertEquals(">> [1 of 3]", dir.getChildName(40));
        assertEquals(2, dir.nextPage());
        // Later pages repeat ".." and add a "<<" marker before their forty children, so page 2
        // starts at t139 and its ">>" sits at row 42; both markers show the current page number.
        assertEquals(asList("..", "<< [2 of 3]", "t139.mp3"), names(dir).subList(0, 3));
        assertEquals(">> [2 of 3]", dir.getChildName(42));
        assertEquals(3, dir.nextPage());
        assertEquals(3, dir.nextPage());
        assertEquals(asList("..", "<< [3 of 3]", "t179.mp3", "t180.mp3", "t181.mp3", "t182.mp3", "t183.mp3"), names(dir));
        assertEquals(2, dir.previousPage());
        // selectPage takes an index into the full child list. 80 is t179, the first child of page
        // 3, and 79 is t178, the last of page 2.
        dir.selectPage(80);
        assertEquals("<< [3 of 3]", dir.getChildName(1));
        dir.selectPage(79);
        assertEquals("<< [2 of 3]", dir.getChildName(1));
    }

    @Test
    public void sortingKeepsDotDotOnTopThenFoldersThenFilesByName() {
        FileEntry dir = new FileEntry(null, 1, "d", null);
        dir.addChild(new FileEntry(null, 2, "b.mp3", null));
        dir.addChild(new FileEntry(null, 1, "Zed", null));
        dir.addChild(new FileEntry(null, 0, "..", null));
        dir.addChild(new FileEntry(null, 3, "a", null));
        dir.addChild(new FileEntry(null, 2, "A.mp3", null));
        dir.sortChildren();
        // ".." leads though added third. Folders follow whatever their type (3 for a, 1 for Zed),
        // then files, each group ordered by name ignoring case; plain char order would put Zed
        // before a.
        assertEquals(asList("..", "a", "Zed", "A.mp3", "b.mp3"), names(dir));
    }

    @Test
    public void patternsMatchWholeNamesIgnoringCaseAndOnlyFiles() {
        FileEntry root = new FileEntry(null, 1, "music", null);
        FileEntry sub = new FileEntry(null, 1, "songs", null);
        root.addChild(sub);
        sub.addChild(new FileEntry(null, 2, "Song1.MP3", null));
        sub.addChild(new FileEntry(null, 2, "song.txt", null));
        root.addChild(new FileEntry(null, 2, "b.mp3", null));
        // findMatches looks into subfolders (Song1.MP3 sits in songs) and ignores case, so *.mp3
        // finds Song1.MP3 and b.mp3.
        assertEquals(2, AppUtils.findMatches(root, "*.mp3").size());
        assertEquals("song.txt", ((FileEntry) AppUtils.findMatches(root, "s*g.txt").firstElement()).name);
        assertEquals(1, AppUtils.findMatches(root, "*1*").size());
        assertEquals(1, AppUtils.findMatches(root, "*t").size());
        assertEquals(1, AppUtils.findMatches(root, "b.mp3").size());
        assertEquals(0, AppUtils.findMatches(root, "*.mp").size());
        // Folders are not returned, even when named exactly.
        assertEquals(0, AppUtils.findMatches(root, "songs").size());
        assertEquals(3, AppUtils.findMatches(root, "*").size());
    }

    @Test
    public void pathsTravelWithATwoByteLength() throws Exception {
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < 300; i++) {
            path.append('x');
        }
        byte[] bytes = AppUtils.encode(path.toString());
        // Two length bytes come first, high byte first: 300 is 1 × 256 + 44, so 300 x's give 302
        // bytes.
        assertEquals(302, bytes.length);
        assertArrayEquals(new byte[]{1, 44}, new byte[]{bytes[0], bytes[1]});
    }

    @Test
    public void propertiesParseLabelsAndValuesAndSettingsRoundTrip() throws Exception {
        // Keys are lower-cased and values split on single spaces, so the double space in "a  B"
        // leaves an empty string between a and B.
        Hashtable<?, ?> p = (Hashtable<?, ?>) call(ImageBank.class, "parse", new InputStreamReader(
                new ByteArrayInputStream("Icon-Size: 16\nlabel: a  B\ntrail: x \nnext: y\nlast: z".getBytes())));
        assertArrayEquals(new String[]{"16"}, (String[]) p.get("icon-size"));
        assertArrayEquals(new String[]{"a", "", "B"}, (String[]) p.get("label"));
        // A value ending in a space runs on into the next line, so trail also takes "next:" and
        // "y" and no next key is made. The last line needs no newline.
        assertArrayEquals(new String[]{"x", "next:", "y"}, (String[]) p.get("trail"));
        assertNull(p.get("next"));
        assertArrayEquals(new String[]{"z"}, (String[]) p.get("last"));
        ImageBank bank = ImageBank.getInstance();
        bank.lastDeviceName = null;
        bank.lastDeviceAddress = null;
        bank.save();
        assertNull(stored().lastDeviceAddress);
        bank.lastDeviceName = "PC";
        bank.lastDeviceAddress = "btspp://0B1000000000:1";
        bank.cacheTime = 9;
        bank.setFlag(true, true);
        bank.save();
        ImageBank stored = stored();
        assertEquals("PC", stored.lastDeviceName);
        assertEquals("btspp://0B1000000000:1", stored.lastDeviceAddress);
        assertEquals(9, stored.cacheTime);
        assertEquals(true, stored.getFlag(true));
        assertEquals(false, stored.getFlag(false));
    }

    @Test
    public void queueDropsAnOlderRepeatPutsInfoFirstAndRefusesAnEleventh() throws Exception {
        EventManager events = new EventManager(midlet);
        Vector<?> queue = (Vector<?>) field(events, "queue");
        // Held, so that the manager's own thread takes nothing meanwhile.
        synchronized (queue) {
            Event head = new Event(this, 3, 5);
            call(events, "enqueue", head);
            call(events, "enqueue", new Event(this, 3, 8));
            assertEquals(8, ((Event) queue.elementAt(0)).code);
            assertEquals(head, queue.elementAt(1));
            Event volume = new Event(this, 3, 28);
            call(events, "enqueue", volume);
            // The second 28 removes the queued one, leaving 8 ahead of head.
            call(events, "dropDuplicate", new Event(this, 3, 28));
            assertEquals(2, queue.size());
            call(events, "enqueue", new Event(this, 3, 7));
            assertEquals(7, ((Event) queue.elementAt(0)).code);
            assertEquals(head, queue.elementAt(2));
            queue.removeAllElements();
            call(events, "enqueue", new Event(this, 1, 20));
            call(events, "enqueue", new Event(this, 3, 8));
            assertEquals(1, ((Event) queue.elementAt(0)).type);
            call(events, "dropDuplicate", new Event(this, 3, 8));
            assertEquals(1, queue.size());
            queue.removeAllElements();
            call(events, "enqueue", new Event(this, 3, 8));
            // With the 8 alone in the queue, dropDuplicate leaves it in place.
            call(events, "dropDuplicate", new Event(this, 3, 8));
            assertEquals(1, queue.size());
            for (int i = 0; i < 9; i++) {
                call(events, "enqueue", new Event(this, 1, 20));
            }
            // The eleventh event, sent through the public dispatch, is refused. The size stays
            // ten, and the alert text is checked once the lock is released.
            events.dispatch(new Event(this, 3, 26));
            assertEquals(10, queue.size());
        }
        assertEquals("Too many requests", alertText("Fatal Error"));
    }
}
