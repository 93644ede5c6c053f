/*
 * Single shared holder of configuration and user settings: application properties parsed from
 * /application.txt, skin properties and images from the jar or the record store, icons cut from
 * one strip image, and user settings kept in a record store. loadSettings is the only method that
 * assigns appProperties, so it must run before getString, getStrings or getIntArray. Record 1
 * holds the settings written by save, record 2 the in-use skin mapping and record 3 the in-use
 * skin image. A value of -1 in cacheTime or timeoutMinutes, or a null backgroundColor, falls back
 * to a default.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ImageBank {
	private String recordStoreName;
	private Image[] icons;
	private Hashtable appProperties;
	private Hashtable skinProperties;
	/**
	 * Created when the class loads; getInstance always returns this object.
	 */
	private static final ImageBank INSTANCE = new ImageBank();
	public boolean connected;
	private boolean keepScreenOn;
	private boolean loaded;
	private boolean vibrateOnAlert;
	public boolean fullScreen;
	public boolean showPlaylistIndex;
	/**
	 * -1 means unset: getCacheTime then reports 2, while save stores the -1 itself.
	 */
	public int cacheTime;
	public String lastDeviceName;
	public String lastDeviceAddress;
	public boolean defaultEncoding;
	public boolean predictiveInput;
	private int timeoutMinutes;
	/**
	 * Three values, null until a settings record is read or save fills in the "color-white"
	 * default.
	 */
	public int[] backgroundColor;
	public boolean songticker;
	private ImageBank() {
		loaded = false;
		recordStoreName = "jamse11";
		cacheTime = -1;
		timeoutMinutes = -1;
		songticker = true;
		showPlaylistIndex = true;
		defaultEncoding = true;
		predictiveInput = true;
	}
	/**
	 * pVibrate picks which flag is set: true for the vibrate flag, false for keep-screen-on.
	 */
	public final void setFlag(boolean pState, boolean pVibrate) {
		if (pVibrate) vibrateOnAlert = pState;
		else keepScreenOn = pState;
	}
	public final boolean getFlag(boolean pVibrate) {
		if (pVibrate) return vibrateOnAlert;
		else return keepScreenOn;
	}
	public final int getCacheTime() { return (cacheTime == -1) ? 2 : cacheTime; }
	/**
	 * With timeoutMinutes still at its initial -1, this returns the first value of the
	 * "timeout-minutes" property.
	 */
	public final int getTimeoutMinutes() { return (timeoutMinutes == -1) ? getIntArray("timeout-minutes")[0] : timeoutMinutes; }
	public final int[] getBackgroundColor() { return (backgroundColor == null) ? getIntArray("color-white") : backgroundColor; }
	/**
	 * The songticker counts as on until a settings record has been read to the end or written.
	 */
	public final boolean isSongtickerOn() { return (!loaded) ? true : songticker; }
	/**
	 * Fields are written in a fixed order that loadSettings reads back one by one, so adding or
	 * moving a field means changing both, and records in the old layout then fail to load. Any
	 * failure becomes an IOException with a generic message.
	 */
	public final void save() throws IOException {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(predictiveInput);
			dos.writeBoolean(defaultEncoding);
			dos.writeBoolean(showPlaylistIndex);
			dos.writeBoolean(fullScreen);
			dos.writeBoolean(songticker);
			// Fills in the default color as a side effect, so later getBackgroundColor calls
			// return the stored array.
			if (backgroundColor == null) backgroundColor = getIntArray("color-white");
			for (int i = 0; i < 3; i++) dos.writeInt(backgroundColor[i]);
			dos.writeInt(cacheTime);
			dos.writeBoolean(vibrateOnAlert);
			dos.writeBoolean(keepScreenOn);
			dos.writeBoolean(connected);
			// No stored PC is written as empty strings, which loadSettings reads back as null.
			dos.writeUTF(lastDeviceAddress == null ? "" : lastDeviceAddress);
			dos.writeUTF(lastDeviceName == null ? "" : lastDeviceName);
			byte[] data = baos.toByteArray();
			// A fresh store gets its first record under id 1, which is the id the else branch and
			// loadSettings use.
			if (recordStore.getNumRecords() < 1) recordStore.addRecord(data, 0, data.length);
			else recordStore.setRecord(1, data, 0, data.length);
			loaded = true;
		}
		catch (Exception e) { throw new IOException("Unable to write data"); }
		finally { if (recordStore != null) try { recordStore.closeRecordStore(); } catch (RecordStoreException e) { } }
	}
	/**
	 * The properties are read on every call. The store is created if missing; an empty store or a
	 * null record returns early with the constructor defaults and loaded left false.
	 */
	public final void loadSettings() throws IOException {
		RecordStore recordStore = null;
		//read application properties from application.txt
		InputStream is = getClass().getResourceAsStream("/application.txt");
		appProperties = ImageBank.parse(new InputStreamReader(is));
		
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() < 1) return;//first time startup
			byte[] data = recordStore.getRecord(1);
			if (data == null) return;//first time started application
			//restore user settings
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// Read in the order save writes; a short or differently laid out record fails
			// here and surfaces as an IOException.
			predictiveInput = dis.readBoolean();
			defaultEncoding = dis.readBoolean();
			showPlaylistIndex = dis.readBoolean();
			fullScreen = dis.readBoolean();
			songticker = dis.readBoolean();
			backgroundColor = new int[3];
			for (int i = 0; i < 3; i++) backgroundColor[i] = dis.readInt();
			cacheTime = dis.readInt();
			vibrateOnAlert = dis.readBoolean();
			keepScreenOn = dis.readBoolean();
			connected = dis.readBoolean();
			lastDeviceAddress = dis.readUTF();
			lastDeviceName = dis.readUTF();
			// An empty address clears the name too, even when the name is not empty.
			if (lastDeviceAddress.length() == 0) lastDeviceAddress = lastDeviceName = null;
			// Set only after every field was read, so a failed read leaves isSongtickerOn reporting
			// true.
			loaded = true;
		}
		catch (Exception e) { throw new IOException("Unable to load data"); }
		finally { if (recordStore != null) try { recordStore.closeRecordStore(); } catch (RecordStoreException e) { e.printStackTrace(); } }
	}
	/**
	 * true decodes the PNG bytes in record 3; false loads "<skin-name>.png" from the jar.
	 */
	public final Image getSkinImage(boolean showInUse) throws IOException {
		byte[] data;
		if (showInUse) {
			data = readRecord(3);//read in-use skin png from record
			return Image.createImage(data, 0, data.length);
		}
		else return Image.createImage(getClass().getResourceAsStream("/" + getString("skin-name", 0) + ".png"));
	}
	//read in-use or selected skin from record store or application's jar file
	public final void loadSkin(boolean showInUse) throws IOException {
		InputStream is = null;
		if (showInUse) {
			// Record 2 holds the in-use skin mapping in the same text format parse reads.
			byte[] data = readRecord(2);//read in-use skin mapping from record
			is = new ByteArrayInputStream(data);
		}
		else is = getClass().getResourceAsStream("/" + getString("skin-name", 0) + ".txt");
		skinProperties = ImageBank.parse(new InputStreamReader(is));
	}
	/**
	 * Each line is a label followed by space-separated values; the label's last character is
	 * dropped and the rest lower-cased as the key, while values keep their case: "Icon-Size: 16"
	 * gives key "icon-size" with value "16". Characters above 32 build a token, a space ends it,
	 * and a control character or end of input (-1) ends a non-empty line.
	 */
	private static Hashtable parse(InputStreamReader pReader) throws IOException {
		Hashtable properties = new Hashtable();
		StringBuffer column =  new StringBuffer();
		Vector tokens = new Vector();
		int position;
		do {
			position = pReader.read();
			// && binds tighter than ||, so a space always ends a token (two spaces in a row add an
			// empty value), while a control character adds one only when text is pending.
			if (' ' == position || column.length() > 0 && position < 32) tokens.addElement(column.toString());
			if (column.length() > 0 && position < 32) {
				String label = ((String)tokens.elementAt(0)).toLowerCase();
				String key = label.substring(0, label.length() - 1);
				tokens.removeElementAt(0);
				String[] values = new String[tokens.size()];
				tokens.copyInto(values);
				properties.put(key.toLowerCase(), values);
				tokens.setSize(0);
			}
			// Any character of code 32 or below clears the pending text.
			if (position > 32) column.append((char)position);
			else column.setLength(0);
		} while (position > -1);
		pReader.close();
		return properties;
	}
	/**
	 * The strip holds square icons stacked vertically; the count is height divided by icon size
	 * with leftover rows ignored, so a 368-pixel strip of 16-pixel icons gives 23. An IOException
	 * leaves icons null, and the next call tries again.
	 */
	public final Image[] getIcons() {
		if (icons == null) {
			int iconSize = getIntArray("icon-size")[0];
			try {
				Image strip = Image.createImage(getString("icon-file", 0));
				icons = new Image[strip.getHeight() / iconSize];
				for (int i = 0, y = 0; i < icons.length; i++, y += iconSize) {
					icons[i] = Image.createImage(strip, 0, y, iconSize, iconSize, 0);
				}
			} catch (IOException ignore) { }
		}
		return icons;
	}
	/**
	 * The key is lower-cased to match parse; a missing key or a non-numeric value throws.
	 */
	private static int[] parseIntArray(Hashtable pProperties, String pKey) {
		String[] strArray = (String[]) pProperties.get(pKey.toLowerCase());
		int[] values = new int[strArray.length];
		for (int i = 0; i < values.length; i++) values[i] = Integer.parseInt(strArray[i]);
		return values;
	}
	public final int[] getIntArray(String pKey) {
		return parseIntArray(appProperties, pKey);
	}
	public final int[] getSkinIntArray(String pKey) {
		return parseIntArray(skinProperties, pKey);
	}
	public final String getSkinString(String pKey, int pPos) {
		return getStringAt(skinProperties, pKey, pPos);
	}
	public final String[] getSkinStrings(String pKey) {
		return (String[]) skinProperties.get(pKey.toLowerCase());
	}
	public final String getString(String pKey, int pPos) {
		return getStringAt(appProperties, pKey, pPos);
	}
	public final String[] getStrings(String pKey) {
		return getStringArray(appProperties, pKey);
	}
	/**
	 * Unlike parseIntArray, the key is used as given, so callers must pass it in lower case to
	 * match parse's keys. Returns null when the key is missing or pPos is past the end.
	 */
	private static String getStringAt(Hashtable pProperties, String pKey, int pPos) {
		String[] strArray = (String[]) pProperties.get(pKey);
		if (strArray == null || pPos >= strArray.length) return null;
		else return strArray[pPos];
	}
	private static String[] getStringArray(Hashtable pProperties, String pKey) {
		return (String[]) pProperties.get(pKey);
	}
	public static ImageBank getInstance() {
		return INSTANCE;
	}
	/**
	 * Saves data to record store.
	 * @param data
	 * @param pPosition Record position to store data into
	 * @throws IOException
	 */
	public final void writeRecord(byte[] data, int pPosition) throws IOException {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			if (recordStore.getNumRecords() < pPosition) recordStore.addRecord(data, 0, data.length);
			else recordStore.setRecord(pPosition, data, 0, data.length);
		} catch (RecordStoreException e) {
			throw new IOException("Error accessing record store," + e.getMessage());
		} finally {
			if (recordStore != null) try { recordStore.closeRecordStore(); } 
			catch (RecordStoreException e) { throw new IOException("Error closing record store," + e.getMessage()); }
		}
	}
	/**
	 * Opens without creating, so a missing store is reported as an IOException.
	 */
	public final int getRecordCount() throws IOException {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			int count = recordStore.getNumRecords();
				recordStore.closeRecordStore();
			return count;
		} catch (RecordStoreException e) {
			throw new IOException("Error accessing record store," + e.getMessage());
		}
	}
	/**
	 * Deletes ids from the current count down to 2, keeping record 1 with the user settings.
	 */
	public final void clearRecords() throws IOException {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			int count = recordStore.getNumRecords();
			while (count > 1) recordStore.deleteRecord(count--);
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			if (recordStore != null) try { recordStore.closeRecordStore(); } catch (RecordStoreException ce) { }
			throw new IOException("Error accessing record store," + e.getMessage());
		}
	}
	/**
	 * Loads data from record store.
	 * @param pPosition Record position to load from
	 * @throws IOException
	 */
	private byte[] readRecord(int pPosition) throws IOException {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			byte[] data = recordStore.getRecord(pPosition);
			recordStore.closeRecordStore();
			return data;
		} catch (RecordStoreException e) {
			if (recordStore != null) try { recordStore.closeRecordStore(); } catch (RecordStoreException ce) { }
			throw new IOException("Unable to open record store," + e.getMessage());
		}
	}
}
