/*
 * Drives a remote media player over a Bluetooth link. receiveEvent routes incoming events by type
 * to handlers for state changes, command requests and connection requests. For a command, dispatch
 * uses the event code as an index into commandNames, sends that name through BluetoothDiscovery,
 * parses the acknowledged reply (directory trees, playlists, volume, player status, file and skin
 * downloads) and mostly posts the result as a type 5 event. Failures become type 4 events, and a
 * refused or failed connection resets state to 0. All reply parsers share one 512-byte buffer and
 * the lastActivity clock, whose three-second idle limit ends downloads.
 */
package unnamed;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.EventManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class BluetoothClient implements EventListener {

  /**
   * Connection phase: 0 after construction or reset, 1 while the CHCK handshake runs inside
   * connect, 2 once connected; isConnected is true only for 2.
   */
  private int state = 0;
  private BluetoothDiscovery protocol;
  private EventManager eventManager;
  public String deviceName;
  /**
   * Scratch space reused by every reply parser; no single read takes more than its 512 bytes, and
   * each call overwrites what the previous one left.
   */
  private byte[] buffer = new byte[512];
  /**
   * Time of the last received data; isActive measures against it, so each read that gets data
   * refreshes it or pipeDownload would stop early.
   */
  private long lastActivity;
  public boolean transferring;

  /**
   * Indexed by event code: code 7 sends "GVOL", code 16 sends "PLST". Codes 3, 30 and 31 all send
   * "DOWN" and differ only in how dispatch treats the reply; valid codes run from 0 to 31.
   */
  public final static String[] commandNames = { "CHCK", "DINF", "DLST", "DOWN",
      "FADE", "FFWD", "FINF", "GVOL", "INFO", "INF2", "LADD", "LIST", "NEXT",
      "PAUS", "PLAY", "PLEN", "PLST", "PREV", "REPT", "RMAL", "RWND", "SHFL",
      "SEEK", "SHUT", "STEN", "SLCT", "STOP", "STRT", "VOLM", "VERS", "DOWN",
      "DOWN"
  };

  public BluetoothClient(EventManager eventManager) {
    this.protocol = new BluetoothDiscovery(this);
    this.eventManager = eventManager;
  }
  
  /**
   * State 1 lets the handshake in dispatch pass before isConnected is true; if it fails, state
   * stays 1 and deviceName stays unset.
   */
  private void connect(String name) throws IOException {
    if (isConnected()) {
      throw new IOException("Device already connected"); 
    }
    this.protocol.connect(name);
    this.state = 1;
    // Code 0 makes dispatch send CHCK and demand a single 'Y' byte back before the connection
    // counts as established.
    dispatch(new Event(this, 3, 0));
    this.deviceName = name;
    this.state = 2;
  }

  public final boolean isActive() {
    // True within 3000 ms of the last received data; pipeDownload takes the first false as the end
    // of a transfer.
    return System.currentTimeMillis() - lastActivity < 3000;
  }
  
  /**
   * Reuses the name stored by the last successful connect, which reset leaves in place.
   */
  private void reconnect() throws IOException {
    if (this.deviceName == null) {
      throw new IOException("No device set for reconnect");
    }
    connect(this.deviceName);
  }

  /**
   * transferring is set before discovery starts; a BluetoothStateException is rewrapped so callers
   * only deal with IOException.
   */
  public final void enable(boolean refresh) throws IOException {
    transferring = true;
    try {
      protocol.startDiscovery(refresh);
    } catch (BluetoothStateException e) {
      throw new IOException(e.getMessage());
    }
  }

  public final Hashtable getServiceUrls() {
    return protocol.serviceUrls;
  }

  /**
   * Stops discovery and clears the flag set by enable; state and the open connection are left for
   * reset to handle.
   */
  public final void disconnect() {
    protocol.cancelDiscovery();
    transferring = false;
  }

  /**
   * The CHCK reply must be exactly one 'Y' byte; success posts a type 4, code 12 event.
   */
  private void checkHandshake(DataInputStream input) throws IOException {
    input.readFully(buffer, 0, 1);
    if ('Y' != buffer[0]) {
      throw new IOException("No Protocol.\nBluetooth enabled ?"); 
    } else {
      postEvent(4, 12, null);
    }
  }

  private void postEvent(int type, int code, Object extra) {
    eventManager.dispatch(new Event(this, type, code, extra));
  }

  /**
   * Sends the command named by event.code and handles its reply synchronously, so the caller waits
   * for the whole transfer. Commands run only while connected or during the handshake; otherwise
   * the link is reset, which posts a type 4, code 17 event. Any IOException is rethrown with "IO
   * Error" prefixed to its message.
   */
  private void dispatch(Event event) throws IOException {
    int commandCode = event.code;
    Object extra = event.extra;
    Callback postWork = event.callback;
    if (isConnected() || state == 1) {
      try {
        DataInputStream inputStream = null;
        byte[] command = commandNames[commandCode].getBytes();
        FileEntry e;
        switch (commandCode) {
        case 0:
          inputStream = this.protocol.openInput(command);
          checkHandshake(inputStream);
          break;
        case 2:
          e = readDirectory(command, (byte[]) extra);
          eventManager.dispatch(new Event(this, 5, 2, e));
          break;
        case 3:
          Object[] param = (Object[]) extra;
          String fn = (String) param[0];
          saveFile(command, (byte[]) param[1], fn);
          eventManager.dispatch(new Event(this, 5, 3));
          log("BM_RX:CMD_DOWN enqueued");
          break;
        // Commands that send extra as their argument and read no reply; nothing is posted
        // afterwards.
        case 4:
        case 5:
        case 12:
        case 13:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 23:
        case 24:
        case 25:
        case 26:
        case 28:
          this.protocol.sendCommand(command, (byte[]) extra); 
          break;
        case 7:
          int volume = readVolume(command);
          eventManager.dispatch(new Event(this, 5, 7, new Integer(volume)));
          break;
        // INFO and INF2 share one parser and both results are reported under code 8.
        case 8:
        case 9:
          Hashtable playerState = readPlayerInfo(command);
          eventManager.dispatch(new Event(this, 5, 8, playerState));
          break;
        // Accepts either one raw argument or an array of entries. For an array, only audio files
        // are sent, one LADD per file 100 ms apart, and the event's callback is passed on in the
        // completion event; a raw argument posts no completion event.
        case 10:
          if (extra instanceof byte[]) {
            this.protocol.sendCommand(command, (byte[]) extra);
          } 
          if (extra instanceof FileEntry[]) {
            FileEntry[] files = (FileEntry[]) extra;
            for (int i = 0; i < files.length; i++) {
              if (AppUtils.isAudioFile(files[i])) {
                this.protocol.sendCommand(command, AppUtils
                    .encodeFileName(files[i]));
                sleep(100L);
              }
            }
            eventManager.dispatch(new Event(this, 5, 10, postWork));
          }
          break;
        case 11:
          e = readDirectory(command, null);
          eventManager.dispatch(new Event(this, 5, 11, e));
          break;
        case 16:
          Object[] result = readPlaylistResponse(command);
          eventManager.dispatch(new Event(this, 5, 16, result));
          break;
        case 27:
          protocol.sendCommand(command, (byte[]) extra);
          eventManager.dispatch(new Event(this, 5, 27));
          break;
        // Code 30 expects two argument arrays, code 31 a single one; both reuse DOWN.
        case 30:
          downloadSkin(command, (byte[][]) extra);
          eventManager.dispatch(new Event(this, 5, 30));
          break;
        case 31:
          FileEntry root = readListing(command, (byte[]) extra);
          eventManager.dispatch(new Event(this, 5, 31, root));
          break;
        }
      } catch (IOException e) {
        throw new IOException("IO Error" + e.getMessage());
      }
    } else {
	    reset();
    }
  }

  /**
   * Downloads two files with DOWN, headers[0] then headers[1], each fully into memory, and stores
   * them as ImageBank records 2 and 3. The first gets a trailing "skinname: " line holding the
   * base name decoded from its header after the first two bytes. Any exception, even after record
   * 2 is written, clears the records and surfaces as IOException.
   */
  private void downloadSkin(byte[] command, byte[][] headers)
      throws IOException {
    try {
      for (int i = 0; i < 2; i++) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        pipeDownload(this.protocol.sendCommand(command, headers[i]), buf);
        if (i == 0) {
          String fileName = AppUtils.bytesToString(headers[i], 2,
              headers[i].length - 2);
          fileName = FileEntry.baseName(fileName);
          buf.write("\nskinname: ".getBytes());
          buf.write(fileName.getBytes());
          buf.write("\n".getBytes());
          buf.flush();
        }
        ImageBank.getInstance().writeRecord(buf.toByteArray(), i + 2);
        buf.close();
      }
    } catch (Exception e) {
      ImageBank.getInstance().clearRecords();
      throw new IOException("Error downloading skin. " + e.getMessage());
    }
  }

  /**
   * Downloads a text file into memory and parses it with parsePlaylist, so the result is a flat
   * root with one child per kept line.
   */
  private FileEntry readListing(byte[] command, byte[] header)
      throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream(1024 * 4);
    pipeDownload(this.protocol.sendCommand(command, header), buf);
    String data = AppUtils.bytesToString(buf.toByteArray());
    buf.close();
    return parsePlaylist(data);
  }

  /**
   * Streams a DOWN reply straight into a newly created local file whose FileConnection URL is
   * fileName. Any exception while opening, creating or transferring is logged and rethrown as a
   * SecurityException with an empty message, which handleEvent reports as an access error; the
   * stream and connection are closed in every case.
   */
  private void saveFile(byte[] command, byte[] header, String fileName)
      throws IOException {
      FileConnection fc = null;
      OutputStream outFile = null;
      try {
        log("Opening :" + fileName);
        fc = (FileConnection) Connector.open(fileName,
            Connector.WRITE);
        // create fails if the file already exists, which aborts the whole save.
        fc.create();
        outFile = fc.openOutputStream();
        DataInputStream inputStream = this.protocol.sendCommand(command, header);
        pipeDownload(inputStream, outFile);
      } catch (Exception e) {
        log(e.getClass().getName() + ":df:" + e.getMessage());
        throw new SecurityException(""); 
      } finally {
        try {
          // outFile is null if opening or creating the file failed.
          if (outFile != null) {
            outFile.flush();
            outFile.close();
          }
        } catch (IOException ioe) {
          log("IOE:" + ioe.getMessage());
        }
        try {
          if (fc != null) {
            fc.close();
          }
        } catch (IOException ioe) {
          log("IOE" + ioe.getMessage());
        }
      }
    }

  /**
   * Copies a DOWN reply to output after checking its 7-byte DOWNACK tag. No length is sent, so
   * copying ends only after 3000 ms without new data; while waiting it polls available() every 30
   * ms, and it reads at most 512 bytes per pass. With 1,200 bytes waiting it writes 512, 512, then
   * 176, then polls until the idle limit.
   */
  private void pipeDownload(DataInputStream input, OutputStream output)
      throws IOException {
    int bytesRead;
    int totalBuffer;
    input.readFully(buffer, 0, 7);
    // Restarts the idle clock so the first data gets a full three seconds to arrive.
    lastActivity = System.currentTimeMillis();
    if (!"DOWNACK".equals(new String(buffer, 0, 7))) { 
      throw new IOException("Protocol Error");
    } else {
      totalBuffer = 0;
      bytesRead = 0;
      while (true) {
        // wait for data while the transfer is still active
        if (isActive() && totalBuffer < 1) {
          sleep(30L);
          totalBuffer = input.available();
          continue;
        }
        totalBuffer = input.available();
        if (totalBuffer > 0) {
          if (totalBuffer > buffer.length) {
            totalBuffer = buffer.length;
          }
          bytesRead = input.read(buffer, 0, totalBuffer);
          lastActivity = System.currentTimeMillis();
        }
        // totalBuffer is 0 when nothing arrived this pass, which keeps the previous pass's
        // bytesRead from being written twice.
        if (totalBuffer > 0) {
          output.write(buffer, 0, bytesRead);
          output.flush();
        }
        if (!isActive()) {
          break;
        }
      }
    }
    log("leaving download");
  }

  /**
   * Parses a LISTACK reply into a FileEntry tree and returns its root. Records are a head byte, a
   * name and a 0x00 terminator, with the next head right after the terminator; a head whose high
   * nibble is 0xF ends the listing. A high nibble of 0x00 starts a new root, 0x10 and 0x20 add the
   * node under the current one and descend into it, and 0x30 and 0x40 first climb past nodes with
   * attributes 32 or 64, then add it as a sibling.
   */
  private FileEntry readDirectory(byte[] command, byte[] header)
      throws IOException {
    // Starting node: returned as the root if no record completes, and records of type 0x10 or 0x20
    // seen before any 0x00 record hang under it.
    FileEntry curNode = createEntry(null, 0x0, null);
    DataInputStream input = this.protocol.sendCommand(command, header);
    // Eight bytes: the 7-byte LISTACK tag plus the head of the first record.
    input.readFully(buffer, 0, 8);
    lastActivity = System.currentTimeMillis();
    if ("LISTACK".equals(new String(buffer, 0, 7))) {
      String filename;
      boolean inString = false;
      byte head = buffer[7];
      ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream(512);
      int pos;
      int bytesRead;
      do {
        bytesRead = input.read(buffer);
        lastActivity = System.currentTimeMillis();
        // Names may span reads because inString and recordBuffer carry over, so a terminator
        // ending one read pairs with the head that starts the next.
        for (pos = 0; bytesRead > -1 && pos < bytesRead; pos++) {
          if (!inString) {
            if (buffer[pos] == 0x00) {
              inString = true;
            } else {
              recordBuffer.write(buffer, pos, 1);
            }
            continue;
          } else {
            FileEntry newNode;
            inString = false;
            // For head 0x12, nodeType is 0x10 (16), and the low nibble 2 makes createEntry treat
            // the entry as a file.
            int nodeType = head & 0xf0;
            filename = AppUtils.bytesToString(recordBuffer.toByteArray());
            recordBuffer.reset();
            if (nodeType == 0) {
              newNode = createEntry(null, head, filename);
              curNode = newNode;
            } else if (nodeType == 16) {
              newNode = createEntry(curNode, head, filename);
              // A rejected file is not attached but still becomes curNode.
              if (isValidEntry(newNode)) {
                curNode.addChild(newNode);
              }
              curNode = newNode;
            } else if (nodeType == 32) {
              newNode = createEntry(curNode, head, filename);
              if (isValidEntry(newNode)) {
                curNode.addChild(newNode);
              }
              curNode = newNode;
            } else if (nodeType == 48) {
              while ((curNode.getAttributes() == 64)
                  || (curNode.getAttributes() == 32)) {
                curNode = curNode.parent;
              }
              newNode = createEntry(curNode.parent, head, filename);
              if (isValidEntry(newNode)) {
                curNode.parent.addChild(newNode);
              }
              curNode = newNode;
            } else if (nodeType == 64) {
              while ((curNode.getAttributes() == 64)
                  || (curNode.getAttributes() == 32)) {
                curNode = curNode.parent;
              }
              newNode = createEntry(curNode.parent, head, filename);
              if (isValidEntry(newNode)) {
                curNode.parent.addChild(newNode);
              }
              curNode = newNode;
            }
            head = buffer[pos];
            // After pos++ and break, the do-while condition sees the same head and stops reading.
            if ((head & 0xf0) == 0xf0) { // end of listing
              pos++;
              break;
            }
          } 
        }
      } while ((head & 0xf0) != 0xf0 && bytesRead > 0);
      // jump to the root parent
      while (curNode != null && curNode.parent != null) {
        curNode = curNode.parent;
      }
      recordBuffer.close();
    } else {
      throw new IOException("Protocol Error");
    }
    return curNode;
  }

  /**
   * The icon comes from the file name when head's low nibble is 2 and is otherwise ImageBank icon
   * 3. Nodes with nonzero attributes whose type is not 2 get a ".." child with attributes 0 before
   * anything else is added.
   */
  private static FileEntry createEntry(FileEntry curNode, int head,
      String fileName) {
    Image icon;
    boolean isFile = (head & 0xf) == 2;
    if (isFile) {
      icon = AppUtils.getIconFor(fileName);
    } else {
      icon = ImageBank.getInstance().getIcons()[3];
    }
    FileEntry newNode = new FileEntry(curNode, head, fileName, icon);
    if (newNode.getAttributes() != 0
        && newNode.getType() != 2) {
      newNode.addChild(new FileEntry(newNode, 0,
          "..", ImageBank.getInstance().getIcons()[3]));
    }
    return newNode;
  }
  
  /**
   * Drops only files that isMediaFile rejects; directories are always kept.
   */
  private static boolean isValidEntry(FileEntry newNode) {
    return newNode.getType() != 2 || AppUtils.isMediaFile(newNode);
  }

  /**
   * Reads a PLSTACK reply: a big-endian signed 16-bit item count, then playlist text ending in a
   * 0x00 byte. Chunks are collected until one ends in 0x00 or the stream ends, and the result is
   * {Integer count, parsed root}.
   */
  private Object[] readPlaylistResponse(byte[] command) throws IOException {
    int bytesRead;
    DataInputStream input = this.protocol.openInput(command);
    input.readFully(buffer, 0, 7);
    lastActivity = System.currentTimeMillis();
    if (!"PLSTACK".equals(new String(buffer, 0, 7))) {//operation did not ack 
      throw new IOException("Protocol Error");
    } else {
      Object[] out = new Object[2];
      int itemsInPlaylist = input.readShort();
      ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream(120);
      do {
        bytesRead = input.read(buffer);
        lastActivity = System.currentTimeMillis();
        if (bytesRead > 0) {
          recordBuffer.write(buffer, 0, bytesRead);
        }
      } while (bytesRead > 0 && buffer[bytesRead - 1] != 0x00);
      String result = AppUtils.bytesToString(recordBuffer
          .toByteArray());
      recordBuffer.close();
      out[0] = new Integer(itemsInPlaylist);
      out[1] = parsePlaylist(result);
      return out;
    }
  }

  /**
   * Splits text on '\n' and turns lines into type 2 children of one root; text after the last
   * newline is never processed. A line starting with "#EXTI" supplies the title for the next line,
   * taken after its first comma, or the whole line if it has none. That titled line is kept, as is
   * any line containing '/' or '\', and after a line of just "#" every other line too. The lines
   * "#EXTINF:5,Song" and "music/a.mp3" give one child "music/a.mp3" titled "1. Song" when indices
   * are shown.
   */
  private FileEntry parsePlaylist(String buf) {
    boolean inHeader = false;
    // lines without an extended ID get a title made from their file name
    FileEntry root = new FileEntry(null, 0, "", null);
    StringBuffer tmp = new StringBuffer(15);
    String title = null; // extended id usually precedes real line
    int counter = 0;
    for (int i = 0; i < buf.length(); i++) {
      if (buf.charAt(i) != '\n') {
        tmp.append(buf.charAt(i));
      } else {
        String entry = tmp.toString().trim();
        if (entry.startsWith("#EXTI")) {
          // it is an extended ID to use for the following line.
          entry = entry.substring(entry.indexOf(',') + 1);
          // counter numbers titles from 1 in the order they are assigned and is shared by all
          // three title paths.
          title = numberedTitle(entry, ++counter);
        } else if (title != null || entry.lastIndexOf('\\') > -1
            || entry.lastIndexOf('/') > -1) {
          // a titled line or a path containing a file separator.
          if (title == null) {
            title = numberedTitle(FileEntry.baseName(entry), ++counter);
          }
          root.addChild(new FileEntry(null, 2, entry, null, title));
          title = null;
        } else {
          if (inHeader) {
            root
                .addChild(new FileEntry(null, 2, entry, null,
                        numberedTitle(FileEntry.baseName(entry), ++counter)));
          } else if (entry.equals("#")) {
            inHeader = true;
          }
        }
        tmp.setLength(0);
      }
    }
    return root;
  }

  /**
   * Prefixes the position only when ImageBank's showPlaylistIndex is set: counter 3 and "Intro"
   * give "3. Intro".
   */
  private static String numberedTitle(String t, int counter) {
    if (ImageBank.getInstance().showPlaylistIndex) {
      return String.valueOf(counter) + ". " + t;
    } else {
      return t;
    }
  }

  /**
   * Returns -1 for GVOLNAK and the unsigned byte after GVOLACK (0 to 255); any other 7-byte tag
   * throws.
   */
  private int readVolume(byte[] command) throws IOException {
    DataInputStream input = this.protocol.openInput(command);
    input.readFully(buffer, 0, 7);
    if ("GVOLNAK".equals(new String(buffer, 0, 7))) {//not acknowleged
      return -1;
    } 
    if (!"GVOLACK".equals(new String(buffer, 0, 7))) {
      throw new IOException("Invalid response");
    } 
    return input.readUnsignedByte();
  }

  /**
   * Decodes an INFOACK reply in fixed order: a flags byte (bit 0 PLAYSTATE, bit 1 PAUSE), the
   * big-endian ints SONGLEN and CURLEN, one byte each for SHFL and RPT (bit 0), then a
   * zero-terminated track name stored as TNAME. Flags 0x03 make both PLAYSTATE and PAUSE true.
   */
  private Hashtable readPlayerInfo(byte[] command) throws IOException {
    int totalBuffer;
    boolean terminated;
    Hashtable info = new Hashtable();
    DataInputStream input = this.protocol.openInput(command);
    StringBuffer stringBuffer = new StringBuffer(20);
    input.readFully(buffer, 0, 7);
    if (!"INFOACK".equals(new String(buffer, 0, 7))) {
      throwProtocolError(); // INFOACK defines header of player property list
    }
    stringBuffer.setLength(0);
    int temp = input.readUnsignedByte();
    info.put("PLAYSTATE", flagToBoolean(temp & 1));
    info.put("PAUSE", flagToBoolean(temp & 2));
    int totalLength = input.readInt();
    info.put("SONGLEN", new Integer(totalLength));

    int currentPosition = input.readInt();
    info.put("CURLEN", new Integer(currentPosition));
    temp = input.readUnsignedByte();
    info.put("SHFL", flagToBoolean(temp & 0x01));
    temp = input.readUnsignedByte();
    info.put("RPT", flagToBoolean(temp & 0x01));
    do {
      totalBuffer = input.read(buffer);
      if (totalBuffer < 0) { // stream ended before the zero terminator
        throwProtocolError();        
      }
      // Only a chunk's last byte is checked; a terminator there is dropped before the chunk is
      // decoded.
      terminated = buffer[totalBuffer - 1] == 0x00;
      if (terminated) { // zero terminated string
        totalBuffer--;
      }
      if (totalBuffer > 0) {
        stringBuffer.append(new String(buffer, 0, totalBuffer));
      }
    } while (!terminated);
    info.put("TNAME", stringBuffer.toString());
    return info;
  }

  private static Boolean flagToBoolean(int flag) {
    return new Boolean(flag > 0);
  }

  private static void throwProtocolError() throws IOException {
    throw new IOException("Protocol error");
  }

  /**
   * Runs one command event and turns its failures into type 4 events: code 18 with a user message
   * for null access, SecurityException (which every saveFile failure becomes) and unsupported
   * encodings, and code 11 with the message for any other IOException.
   */
  private void handleEvent(Event event) {
    try {
      dispatch(event);

    } catch (NullPointerException e) {
      log("NPE");
      eventManager.dispatch(new Event(this, 4,
          18, "Access Error.\nPlease restart"));
    } catch (SecurityException e) {
      log("SecurityException type: " + e.getClass().getName());
      eventManager.dispatch(new Event(this, 4,
          18, "Access Error.\nPlease restart"));
    } catch (UnsupportedEncodingException e) {
      eventManager.dispatch(new Event(this, 4,
          18,
          "Unsupported character encoding"));
    } catch (IOException e) {
      log("IOException: " + e.getMessage());
      eventManager.dispatch(new Event(this, 4,
          11, e.getMessage()));
    }
  }

  /**
   * Code 13 connects to the device named by extra, 19 reconnects to the stored name, and 21 starts
   * discovery without refresh; other codes do nothing. An IOException resets the link, which also
   * returns state from 1 to 0 after a failed handshake.
   */
  private void handleCommand(int code, Object extra) {
    try {
      switch (code) {
      case 13:
        this.connect((String) extra);
        break;
      case 19:
        reconnect();
        break;
      case 21:
        enable(false);
        break;
      }
    } catch (SecurityException e) {
      eventManager.dispatch(new Event(this, 4,
          18, "Access denied, please restart"));
    } catch (IOException e) {
      log("IOException type:" + e.getClass().getName());
      reset();
    }
  }

  /**
   * Code 6 clears transferring and posts type 4, code 14; code 7 posts type 4, code 11; other
   * codes are ignored.
   */
  private void handleStateEvent(Event event) {
    switch (event.code) {
    case 6:
      transferring = false;
      eventManager.dispatch(new Event(this,
          4, 14));
      break;
    case 7:
      eventManager.dispatch(new Event(this,
          4, 11));
      break;
    }
  }

  /**
   * Own events are passed on before being handled here too; events from other sources are passed
   * on only when their type is not 2, 3 or 4, so each event is forwarded at most once.
   */
  public final void receiveEvent(EventManager eventManager, Event event) {
    if (event.source == this) {// pass own events on
      eventManager.deliverNext(event);
    }
    switch (event.type) {
    case 2:
      handleStateEvent(event);
      break;
    case 3:
      handleEvent(event);
      break;
    case 4:
      handleCommand(event.code, event.extra);
      break;
    default:
      if (event.source != this) {
        eventManager.deliverNext(event);
      }
    }
  }

  /**
   * Closes the link and drops to state 0 but keeps deviceName for reconnect, then posts type 4,
   * code 17.
   */
  public final void reset() {
    this.state = 0;
    this.protocol.closeConnection();
    eventManager.dispatch(new Event(this, 4,
        17));
  }

  public final boolean isConnected() {
    return state == 2;
  }

  public final boolean hasDeviceName() {
    return this.deviceName != null;
  }

  /**
   * An interruption is printed and the caller simply continues.
   */
  private static void sleep(long duration) {
    try {
      Thread.sleep(duration);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes to standard output and to the log kept by AppUtils.
   */
  private static void log(String message) {
    System.out.println(message);
    AppUtils.appendLog(message);
  }

}
