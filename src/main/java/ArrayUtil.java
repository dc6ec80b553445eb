/*
 * Static helpers that join or fill arrays, replace characters in strings, split strings on a
 * separator, and save a byte array as the first record of a record store.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

final class ArrayUtil {
	/**
	 * Makes a new array of the combined length and copies a, then b, into it; neither input is
	 * changed.
	 */
	public static int[] concat(final int[] a, final int[] b) {
		final int[] result = new int[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static String[] concat(final String[] a, final String[] b) {
		final String[] result = new String[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static void fill(final int[] array, final int value) {
		for(int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	// Every c in s replaced by with.
	public static String replace(final String s, final char c, final String with) {
		final StringBuffer sb = new StringBuffer();
		for(int i = 0; i < s.length(); i++) {
			if(s.charAt(i) == c) {
				sb.append(with);
			} else {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	// The parts of s between the separators; a separator at the end adds no empty part.
	public static String[] split(final String s, final char separator) {
		final Vector parts = new Vector();
		int start = 0;
		// Example: "a,,b," with ',' gives "a", "", "b"; an empty string gives an empty array, and
		// a leading separator gives an empty first part.
		while(start < s.length()) {
			int end = s.indexOf(separator, start);
			if(end < 0) {
				end = s.length();
			}
			parts.addElement(s.substring(start, end));
			// Moves past the separator; when end reached the length, the loop stops.
			start = end + 1;
		}
		final String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// Writes data as the first record of the store, which is made when missing.
	public static void writeRecord(final byte[] data, final String storeName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			// Record id 1 is taken as the first record, so it is overwritten and not added again;
			// any exception is dropped and the method returns normally.
			if(rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch(final Exception ex) {
		} finally {
			// Closing in finally closes the store even when the write threw.
			if(rs != null) {
				try {
					rs.closeRecordStore();
				} catch(final Exception ex) {
				}
			}
		}
	}
}
