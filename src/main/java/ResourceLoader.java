/*
 * Reads resources from the jar as bytes, text lines, numbered strings, images and frame tables.
 * loadStrings and loadSprites both go through loadLines, which uses loadResource; loadSprites also
 * uses parseInts and loadImage. loadStrings fills the strings table, and until it has run
 * getString returns only "". Images are cached by name; unload and release drop cached entries,
 * and setSheet stores the shared interface sheet.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class ResourceLoader {
	/**
	 * Maps Integer ids to their texts.
	 */
	private static final Hashtable strings = new Hashtable();
	/**
	 * Maps names to images; "a.png" and "/a.png" are separate keys.
	 */
	private static final Hashtable cache = new Hashtable();

	// the interface sheet that dialogs and menus draw their frames from
	static SpriteSheet sheet;

	public static void loadStrings(final String name) {
		final String[] lines = loadLines(name);
		for(int i = 0; i < lines.length; i++) {
			final int split = lines[i].indexOf('=');
			// Skips lines without '=' or starting with it; the key is trimmed but the value is
			// not, so "12 = Play" stores " Play" under 12, and a later line with the same id wins.
			if(split > 0) {
				strings.put(Integer.valueOf(lines[i].substring(0, split).trim()), lines[i].substring(split + 1));
			}
		}
	}

	public static String getString(final int id) {
		final String s = (String) strings.get(new Integer(id));
		// An unknown id gives "" rather than null.
		return s == null ? "" : s;
	}

	// The bytes of a resource of the jar; the name may start with '/' or not.
	public static byte[] loadResource(final String name) {
		final InputStream in = ResourceLoader.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if(in == null) {
			return null;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		try {
			int n;
			// Stops at the end of the stream; a read error ends the copy, and the bytes read so
			// far are returned.
			while((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch(final Exception ex) {
		}
		return out.toByteArray();
	}

	// The lines of a text resource, without their ends; lines starting with '#' are left out.
	static String[] loadLines(final String name) {
		final byte[] data = loadResource(name);
		final Vector lines = new Vector();
		if(data != null) {
			String text;
			try {
				// Falls back to the platform's default encoding when UTF-8 is unsupported.
				text = new String(data, "UTF-8");
			} catch(final Exception ex) {
				text = new String(data);
			}
			final String[] parts = ArrayUtil.split(text, '\n');
			for(int i = 0; i < parts.length; i++) {
				// Removes the '\r' of Windows line ends.
				final String line = parts[i].endsWith("\r") ? parts[i].substring(0, parts[i].length() - 1) : parts[i];
				if(!line.startsWith("#")) {
					lines.addElement(line);
				}
			}
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static Image loadImage(final String name, final boolean cache) {
		Image image = (Image) ResourceLoader.cache.get(name);
		if(image == null) {
			try {
				image = Image.createImage(name.startsWith("/") ? name : "/" + name);
			} catch(final Exception ex) {
				// A missing or undecodable image gives null and is not cached.
				return null;
			}
			// With cache false the image is not stored, so the next call loads it again.
			if(cache) {
				ResourceLoader.cache.put(name, image);
			}
		}
		return image;
	}

	public static void unload(final String name) {
		cache.remove(name);
	}

	// Drops every cached entry that holds the resource.
	public static void release(final Object resource) {
		for(final Enumeration keys = cache.keys(); keys.hasMoreElements();) {
			final Object key = keys.nextElement();
			// Compares by identity, so only entries holding that exact object are removed.
			if(cache.get(key) == resource) {
				cache.remove(key);
			}
		}
	}

	// A frame table holds a line "id x y width height" for each frame.
	public static SpriteSheet loadSprites(final String objName, final String pngName) {
		final String[] lines = loadLines(objName);
		final int[][] values = new int[lines.length][];
		int count = 0;
		for(int i = 0; i < lines.length; i++) {
			values[i] = parseInts(lines[i]);
			// count ends as the largest frame id plus one, so ids 3 and 65 give 66 slots; lines
			// without exactly five numbers are ignored.
			if(values[i].length == 5 && values[i][0] >= count) {
				count = values[i][0] + 1;
			}
		}
		final Rect[] frames = new Rect[count];
		for(int i = 0; i < lines.length; i++) {
			if(values[i].length == 5) {
				// When an id appears twice, the later line's frame is kept.
				frames[values[i][0]] = new Rect(values[i][1], values[i][2], values[i][3], values[i][4]);
			}
		}
		return new SpriteSheet(loadImage(pngName, true), frames);
	}

	// The whole numbers of a line, separated by spaces.
	static int[] parseInts(final String line) {
		final String[] parts = ArrayUtil.split(line, ' ');
		final int[] numbers = new int[parts.length];
		int count = 0;
		for(int i = 0; i < parts.length; i++) {
			// Empty parts from repeated spaces are skipped, so "1  2" gives 1 and 2; a part that
			// is not a number throws NumberFormatException.
			if(parts[i].length() > 0) {
				numbers[count++] = Integer.parseInt(parts[i]);
			}
		}
		final int[] result = new int[count];
		System.arraycopy(numbers, 0, result, 0, count);
		return result;
	}

	public static void setSheet(final SpriteSheet sheet) {
		ResourceLoader.sheet = sheet;
	}
}
