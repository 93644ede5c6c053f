/*
 * Stand-in for the PC-side player server that the MIDlet remote-controls. It plays no sound: it
 * keeps a player's state (playlist, track, play state, position, volume, shuffle, repeat) and
 * serves the folder given as its argument, speaking the MIDlet's wire format over BlueCove's
 * serial port profile (run it with -Dbluecove.stack=emulator for bluecove-emu).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PlayerServer {
    private static final int STOPPED = 0, PLAYING = 1, PAUSED = 2;
    private final File root;
    private final List<File> playlist = new ArrayList<File>();
    private final Random random = new Random();
    private int current;
    private int state = STOPPED;
    private long positionMs;
    private long since;
    private boolean stopAtEnd;
    private int volume = 128;
    private boolean shuffle;
    private boolean repeat;

    PlayerServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        PlayerServer server = new PlayerServer(new File(args[0]).getCanonicalFile());
        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + new UUID(0x1101).toString() + ";name=PlayerServer");
        System.out.println("PC " + device.getFriendlyName() + " serving " + server.root);
        while (true) {
            StreamConnection link = notifier.acceptAndOpen();
            System.out.println("phone connected");
            try {
                server.serve(link.openDataInputStream(), link.openDataOutputStream());
            } catch (IOException e) {
                System.out.println("link dropped: " + e.getMessage());
            }
            link.close();
        }
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        byte[] name = new byte[4];
        while (true) {
            in.readFully(name);
            String command = new String(name, StandardCharsets.US_ASCII);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(reply);
            advance();
            String served = command;
            switch (command) {
            case "CHCK": reply.write('Y'); break;
            case "INFO":
            case "INF2":
                data.writeBytes("INFOACK");
                data.writeByte(state == PLAYING ? 1 : state == PAUSED ? 2 : 0);
                data.writeInt(playlist.isEmpty() ? 0 : length(playlist.get(current)));
                data.writeInt((int) (position() / 1000));
                data.writeByte(shuffle ? 1 : 0);
                data.writeByte(repeat ? 1 : 0);
                data.write((playlist.isEmpty() ? "" : title(playlist.get(current))).getBytes(StandardCharsets.UTF_8));
                data.writeByte(0);
                served += " " + (state == PLAYING ? "playing" : state == PAUSED ? "paused" : "stopped")
                        + " track " + current + " at " + position() / 1000 + " s";
                break;
            case "GVOL": data.writeBytes("GVOLACK"); data.writeByte(volume); break;
            case "LIST": listing(data, root); break;
            case "DLST": {
                File dir = file(readPath(in));
                served += " " + dir;
                listing(data, dir);
                break;
            }
            case "DOWN": {
                File file = file(readPath(in));
                served += " " + file;
                data.writeBytes("DOWNACK");
                data.write(Files.readAllBytes(file.toPath()));
                break;
            }
            case "PLST":
                data.writeBytes("PLSTACK");
                data.writeShort(current);
                for (File f : playlist) {
                    data.write(("#EXTINF:" + length(f) + "," + title(f) + "\n" + path(f) + "\n").getBytes(StandardCharsets.UTF_8));
                }
                data.writeByte(0);
                break;
            case "LADD": {
                File file = file(readPath(in));
                playlist.add(file);
                served += " " + file;
                break;
            }
            case "SLCT": current = in.readUnsignedShort(); play(); served += " " + current; break;
            case "VOLM": volume = in.readUnsignedByte(); served += " " + volume; break;
            case "SHFL": shuffle = in.readUnsignedByte() == 1; served += " " + shuffle; break;
            case "REPT": repeat = in.readUnsignedByte() == 1; served += " " + repeat; break;
            case "STRT": play(); break;
            case "PAUS":
                if (state == PLAYING) {
                    positionMs = position();
                    state = PAUSED;
                } else if (state == PAUSED) {
                    state = PLAYING;
                    since = System.currentTimeMillis();
                }
                break;
            case "STOP":
            case "FADE":
                state = STOPPED;
                positionMs = 0;
                break;
            case "STEN": stopAtEnd = true; break;
            case "NEXT": skip(1); break;
            case "PREV": skip(-1); break;
            case "FFWD": seek(5000); break;
            case "RWND": seek(-5000); break;
            case "RMAL":
                playlist.clear();
                current = 0;
                state = STOPPED;
                positionMs = 0;
                break;
            case "SHUT":
                System.out.println("SHUT: the PC would shut down now");
                System.exit(0);
                break;
            default: served += " (unknown)";
            }
            System.out.println(served);
            out.write(reply.toByteArray());
            out.flush();
        }
    }

    private String readPath(DataInputStream in) throws IOException {
        byte[] path = new byte[in.readUnsignedShort()];
        in.readFully(path);
        return new String(path, StandardCharsets.UTF_8);
    }

    /** Maps a path the phone built from the listing's names (root name first) back to a file. */
    private File file(String path) {
        File file = root;
        String[] names = path.split("[\\\\/]");
        for (int i = 0; i < names.length; i++) {
            if (names[i].length() > 0 && !(file == root && names[i].equals(root.getName()))) {
                file = new File(file, names[i]);
            }
        }
        return file;
    }

    private String path(File file) {
        return file.equals(root) ? root.getName() : path(file.getParentFile()) + "\\" + file.getName();
    }

    /** A listing of dir: its subfolders listed too, folders below those sent unlisted (type 3). */
    private void listing(DataOutputStream data, File dir) throws IOException {
        data.writeBytes("LISTACK");
        record(data, 0x01, dir.getName());
        children(data, dir, 1);
        data.writeByte(0xF0);
    }

    private void children(DataOutputStream data, File dir, int depth) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            int head = i == 0 ? (files.length == 1 ? 0x20 : 0x10) : (i == files.length - 1 ? 0x40 : 0x30);
            boolean listed = files[i].isDirectory() && depth < 2;
            record(data, head | (!files[i].isDirectory() ? 2 : listed ? 1 : 3), files[i].getName());
            if (listed) {
                children(data, files[i], depth + 1);
            }
        }
    }

    private static void record(DataOutputStream data, int head, String name) throws IOException {
        data.writeByte(head);
        data.write(name.getBytes(StandardCharsets.UTF_8));
        data.writeByte(0);
    }

    private static String title(File file) {
        String name = file.getName();
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /** Seconds the file would play at 128 kbit/s, one at the least. */
    private static int length(File file) {
        return (int) Math.max(1, file.length() / 16000);
    }

    private long position() {
        return state == PLAYING ? positionMs + System.currentTimeMillis() - since : positionMs;
    }

    private void play() {
        if (current >= playlist.size()) {
            current = 0;
        }
        if (state != PLAYING && !playlist.isEmpty()) {
            state = PLAYING;
            since = System.currentTimeMillis();
        }
    }

    private void seek(long ms) {
        positionMs = Math.max(0, position() + ms);
        since = System.currentTimeMillis();
    }

    private void skip(int step) {
        if (!playlist.isEmpty()) {
            current = shuffle ? random.nextInt(playlist.size()) : (current + step + playlist.size()) % playlist.size();
        }
        positionMs = 0;
        since = System.currentTimeMillis();
    }

    /** The clock runs on: a track that has played to its end gives way to the next one. */
    private void advance() {
        while (state == PLAYING && position() >= 1000L * length(playlist.get(current))) {
            long over = position() - 1000L * length(playlist.get(current));
            if (stopAtEnd || (current == playlist.size() - 1 && !repeat)) {
                state = STOPPED;
                stopAtEnd = false;
                positionMs = 0;
                current = 0;
            } else {
                skip(1);
                since -= over;
            }
        }
    }
}
