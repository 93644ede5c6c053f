/*
 * Helpers for the file browser: wildcard search over a FileEntry tree, classifying entries by
 * extension, length-prefixed path encoding, byte-to-string decoding, a size-capped text log and
 * small byte-array helpers. findMatches splits the pattern once into lower-case tokens, then
 * collectMatches walks the tree depth first and tests each leaf with matchesPattern. The extension
 * lists and the charset names come from ImageBank's application properties, which only
 * loadSettings assigns, so it must have run before these helpers are used.
 */
package unnamed;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.JBMidlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AppUtils {
	/**
	 * Built on first use by getAudioExtensions from the "audio-file-ext" property, then kept for
	 * later calls.
	 */
	private static Vector audioExtensions;
	/**
	 * Built on first use: the three fixed entries, then every audio extension.
	 */
	private static Vector mediaExtensions;
	/**
	 * Public, so other code can read or reset it directly; appendLog keeps it to roughly 8096
	 * characters.
	 */
	public static StringBuffer log =  new StringBuffer();
	/**
	 * Shared arrays returned by booleanBytes; every caller gets the same instance, so writing into
	 * one changes all later results.
	 */
	public static final byte[] FALSE_BYTES = new byte[]{ 0 };
	public static final byte[] TRUE_BYTES = new byte[]{ 1 };
	/**
	 * Only the descendants of pRootEntry are tested, never the root itself; results come in
	 * depth-first order.
	 */
	public static Vector findMatches(FileEntry pRootEntry, String pFileName) {
		Vector tokens = splitPattern(pFileName);
		Vector matchedEntries = new Vector();
		collectMatches(matchedEntries, pRootEntry, tokens);
		return matchedEntries;
	}
	/**
	 * Splits a file pattern into a vector of lower-case tokens,
	 * whereas a wildcard token is represented as string "*".
	 * @param pPattern The pattern to split.
	 * @return List of tokens.
	 */
	private static Vector splitPattern(String pPattern) {
		// Example: "a*B" gives "a", "*", "b"; "**" gives two "*" tokens; an empty pattern gives no
		// tokens.
		Vector tokens = new Vector();
		StringBuffer token = new StringBuffer();
		for(int i = 0; i < pPattern.length(); i++) {
			if(pPattern.charAt(i) == '*') {
				addToken(tokens, token); //->token=""
				tokens.addElement("*"); //add wildcard token
			} else {
				token.append(pPattern.charAt(i));
			}
		}
		addToken(tokens, token); //last token
		return tokens;
	}
	/**
	 * Empty buffers are skipped, so a leading, trailing or doubled '*' adds no empty literal; the
	 * reset lets the next literal start fresh.
	 */
	private static void addToken(Vector pTokens, StringBuffer pToken) {
		if(pToken.length() > 0) {
			pTokens.addElement(pToken.toString().toLowerCase());
			pToken.setLength(0);
		}
	}
	/**
	 * An entry is descended into when its type is not 2 or it has children; only type-2 childless
	 * entries are tested against the pattern.
	 */
	private static void collectMatches(Vector pMatches, FileEntry pEntry, Vector pTokens) {
		//recursive depth first traversal
		for(int i = 0; i < pEntry.children.length; i++) {
			FileEntry child = pEntry.children[i];
			if (child.getType() != 2 || child.children.length > 0) {
				collectMatches(pMatches, child, pTokens);
			} else {
				if(AppUtils.matchesPattern(child, pTokens)) pMatches.addElement(child);
			}
		}
	}
	/**
	 * Walks the name left to right: a literal token must start exactly at pos, while a token after
	 * "*" is searched from pos and its first occurrence is taken, never revisited; the last token
	 * is only tried where it ends the name. Example:
	 * "*.mp3" on "Song.MP3" finds ".mp3" at 4 and ends at pos 8, the full length, so it matches.
	 */
	private static boolean matchesPattern(FileEntry pEntry, Vector pTokens) {
		// With no tokens the loop never runs and pos stays 0, so only an empty name matches.
		boolean match = true;
		int pos = 0;
		boolean inWildcard = false;
		for(int t = 0; t < pTokens.size() && match; t++) {
			String token = (String) pTokens.elementAt(t);
			if (token.equals("*")) {
				inWildcard = true;
				continue;
			}
			if (inWildcard) {
				inWildcard = false;
				match = false;
				// A last literal after "*" starts its search at name length minus token length, so
				// it can only match as a suffix: "*3" on "a3b3" starts at 3 and ends at 4.
				int from = (t == pTokens.size() - 1) ? Math.max(pos, pEntry.getName().length() - token.length()) : pos;
				for(int j = from; j < pEntry.getName().length(); j++) {
					if(pEntry.getName().substring(j).toLowerCase().startsWith(token)) {
						match = true;
						pos = j + token.length();
						break;
					}
				}
			} else {
				if (!pEntry.getName().substring(pos).toLowerCase().startsWith(token)) {
					match = false;
				}
				// pos advances even on a mismatch, but match is then false and the loop stops.
				pos += token.length();
			}
		}
		//patterns also match if all last characters but a * (wildcard) 
		//have been matched or all characters have been processed
		return (pos == pEntry.getName().length()) ||
				(pos < pEntry.getName().length() && pTokens.size() > 0 && 
						pTokens.elementAt(pTokens.size() - 1).toString().equals("*")) ? match : false;
	}
	/**
	 * Only the last three characters are compared, lower-cased, and names of three characters or
	 * fewer are rejected.
	 */
	public static boolean isAudioFile(FileEntry entry) {
		return (entry.getType() == 2 && entry.getName().length() > 3) ? hasAudioExtension(entry.getName()) : false;
	}
	private static boolean hasAudioExtension(String pName) {
		String ext = pName.substring(pName.length() - 3);
		return getAudioExtensions().contains(ext.toLowerCase());
	}
	/**
	 * Case-insensitive ".m3u" suffix check on the name field.
	 */
	public static boolean isPlaylist(FileEntry entry) {
		return (entry.getType() == 2 && isM3uName(entry.name));
	}
	private static boolean isM3uName(String pName) {
		return pName.toLowerCase().endsWith(".m3u");
	}
	/**
	 * Same three-character check as isAudioFile, but against the wider media list.
	 */
	public static boolean isMediaFile(FileEntry entry) {
		if (entry.getType() == 2 && entry.getName().length() > 3) {
			String ext = entry.getName().substring(entry.getName().length() - 3);
			if(getMediaExtensions().contains(ext.toLowerCase())) return true;
		}
		return false;
	}
	private static Vector getAudioExtensions() {
		if (audioExtensions == null) {
			audioExtensions = new Vector();
			String[] extensions = ImageBank.getInstance().getStrings("audio-file-ext");
			for(int i = 0; i < extensions.length; i++) audioExtensions.addElement(extensions[i]);
		}
		return audioExtensions;
	}
	public static Vector getMediaExtensions() {
		if (mediaExtensions == null) {
			mediaExtensions = new Vector();
			mediaExtensions.addElement("png");
			mediaExtensions.addElement("txt");
			mediaExtensions.addElement("m3u");
			for(int i = 0; i < getAudioExtensions().size(); i++) mediaExtensions.addElement(getAudioExtensions().elementAt(i));
		}
		return mediaExtensions;
	}
	public static byte[] encodeFileName(FileEntry entry) throws UnsupportedEncodingException {
		return encode(entry.getPath());
	}
	/**
	 * Layout is the byte length as two bytes, high first, then the bytes: 300 bytes gives 1, 44.
	 * Returns null after logging when the stream throws.
	 */
	public static byte[] encode(String pPath) throws UnsupportedEncodingException {
		// The capacity is only a starting size; multi-byte encodings make the stream grow.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(pPath.length() + 2);
		byte[] fileNameBytes = toBytes(pPath);
		try {
			//encode filename size
			baos.write(fileNameBytes.length / 256);
			baos.write(fileNameBytes.length % 256);
			baos.write(fileNameBytes);
			byte[] fileArray = baos.toByteArray();
			baos.close();
			return fileArray;
		} catch (IOException e) { logError("IOException in fileToBytArray"); }
		return null;
	}
	/**
	 * The platform default charset is used when defaultEncoding is set, otherwise the charset
	 * named by the first value of the "encoding" property.
	 */
	private static byte[] toBytes(String pString) throws UnsupportedEncodingException {
		// Encoding uses the "encoding" property while bytesToString uses "secondary-encoding", so
		// the two can differ.
		return (ImageBank.getInstance().defaultEncoding) ? pString.getBytes() : 
			pString.getBytes(ImageBank.getInstance().getString("encoding", 0));
	}
	public static String bytesToString(byte[] pBytes) {
		return bytesToString(pBytes, 0, pBytes.length);
	}
	/**
	 * Returns null, after logging, when the configured charset is unsupported.
	 */
	public static String bytesToString(byte[] pBytes, int pOffset, int pLength) {
		String string = null;
		try {
			string = (ImageBank.getInstance().defaultEncoding) ? new String(pBytes, pOffset, pLength) : 
				new String(pBytes, pOffset, pLength, ImageBank.getInstance().getString("secondary-encoding", 0));
		} catch (UnsupportedEncodingException e) { logError("unsupported encoding"); }
		return string;
	}
	/**
	 * "a.b.c" gives "a.b", ".txt" gives "", a name without a dot is returned unchanged.
	 */
	public static String stripExtension(String pName) {
		if (pName.indexOf('.') > -1) return pName.substring(0, pName.lastIndexOf('.'));
		else return pName;
	}
	/**
	 * For a selected ".txt" or ".png" item (extension matched ignoring case), looks for another
	 * child whose name starts with the same stem and ends in the other extension, compared
	 * case-sensitively: "song.txt" is matched by "song.png" or "songbook.png".
	 */
	public static boolean hasCompanionFile(FileEntry pFile, int pSelectionIndex) {
		final String[] exts = new String[] { ".txt", ".png" };
		String name = pFile.getPageItems()[pSelectionIndex].name;
		if (name.length() < 5) return false;//caution, 5 instead of 4
		String trimmed = stripExtension(name);
		String ext = name.substring(name.length() - 4);
		int index = indexOfIgnoreCase(ext, exts);
		if (index < 0) return false;//not in string array, return
		// The child at the selected item's own index is skipped so the file cannot pair with
		// itself.
		int fileIndex = pFile.getPageItems()[pSelectionIndex].getIndex();
		for (int i = 0; i < pFile.children.length; i++) {
			if (i == fileIndex) continue;//selected file
			if (pFile.children[i].name.startsWith(trimmed)) {
				// A ".txt" selection looks for ".png" and a ".png" selection for ".txt".
				String otherExt = (index == 0) ? exts[1] : exts[0];
				if (pFile.children[i].name.endsWith(otherExt)) return true;
			}
		}
		return false;
	}
	private static boolean hasTextOrImageExtension(String pName) { 
		return pName.endsWith(".txt") || pName.endsWith(".png");
	}
	/**
	 * Returns the position of the first case-insensitive match, or -1.
	 */
	private static int indexOfIgnoreCase(String pName, String[] pNames) {
		for (int i = 0; i < pNames.length; i++) if (pName.equalsIgnoreCase(pNames[i])) return i;
		return -1;
	}
	public static String getHelpText() {
		return "For help on installation and usage please visit:\n\nhttp://support.example";
	}
	public static String getTimeoutMessage() {
		return "Your application timed out to save battery power.\nTo reconnect press the 'connect' button";
	}
	public static String getControlsHelp() {
		return "Stick up/down for volume\nStick left/right for player button selection\nPress green phone button to activate player button";
	}
	/**
	 * Written to standard output and appended to the in-memory log.
	 */
	private static void logError(String pError) {
		//remember error
		System.out.println(pError);
		appendLog(pError);
	}
	/**
	 * The first passing test wins, in the order audio, playlist, then .txt or .png; any other name
	 * keeps the default slot in ImageBank's icon strip.
	 */
	public static Image getIconFor(String pName) {
		int index = 19;
		if (pName.length() > 3 && AppUtils.hasAudioExtension(pName)) index = 20;
		else if (AppUtils.isM3uName(pName)) index = 21;
		else if (AppUtils.hasTextOrImageExtension(pName)) index = 22;
		return ImageBank.getInstance().getIcons()[index];
	}
	/**
	 * Returns null when the event carries no Callback.
	 */
	public static Callback getCallback(Event pEvent) { return (pEvent.extra instanceof Callback) ? (Callback)pEvent.extra : null; }
	/**
	 * The returned callback switches the midlet to the captured displayable when executed.
	 */
	public static Callback createCallback(final JBMidlet pMidlet, final Displayable pDisplayable) {
		return new Callback(pMidlet) {
			public final void execute() {
				pMidlet.setDisplayable(pDisplayable);
			}
		};
	}
	public static void appendLog(String pError) {
		// When the buffer reaches 8096 characters, everything is discarded and replaced by a
		// marker, so older entries are lost at once rather than trimmed.
		if (log.length() >= 8096) {
			log.setLength(0);
			log.append("...skipped\n");
		}
		log.append(pError + '\n');
	}
	public static void clearLog() {
		log.setLength(0);
	}
	public static String getLog() {
		// The header is added on each call and never stored in the buffer.
		return "-- start --\n" + log.toString();
	}
	public static boolean isSonyEricsson() {
		// A missing system property reads as null, so this is true only when the vendor platform
		// property is defined.
		return System.getProperty("com.sonyericsson.java.platform") != null;
	}
	public static byte[] booleanBytes(boolean pVar) {
		return (pVar) ? TRUE_BYTES : FALSE_BYTES;
	}
	/**
	 * Only the low eight bits are kept: 300 becomes 44.
	 */
	public static byte[] singleByte(int pByte) {
		byte[] bytes = new byte[1];
		bytes[0] = (byte) pByte;
		return bytes;
	}
}
