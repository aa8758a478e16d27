/*
 * Wraps one named, private SharedPreferences file for reading and writing strings, plus small byte
 * helpers. initDB must be called first: before that, readPrefString returns null and
 * savePreferences returns false.
 */
package com.milanor.tc;

import android.content.Context;
import android.content.SharedPreferences;

public class IproUtil {
	private SharedPreferences.Editor editor;
	private SharedPreferences pref;
	private boolean init = false;

	public void initDB(Context ctx , String DBNAME) {
		pref = ctx.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
		editor = pref.edit();
		init = true;
	}

	public String readPrefString(String key) {

		if (!init) {
			return null;
		}
		return pref.getString(key, null);
	}

	public boolean savePreferences(String key, String value) {
		if (!init)
			return false;

		editor.putString(key, value);
		return editor.commit();
	}

	public Byte getFwByteValue(int value) {
		// Subtracting 256 before the cast keeps the same low eight bits as (byte) value, so 200
		// becomes -56 either way.
		return (byte) (value - 256);
	}

	public String ByteArrayToString(byte[] array) {
		if (array == null) {
			return "";
		}

		// An empty array falls through to null. A non-empty one yields its text decoded with the
		// platform charset, a newline, then each byte as two hex digits and a space.
		if (array != null && array.length > 0) {
			StringBuilder stringBuilder = new StringBuilder(array.length);

			for (int i = 0, len = array.length; i < len; i++) {
				stringBuilder.append(String.format("%02X ", array[i]));
			}
			return new String(array) + "\n" + stringBuilder.toString();
		}

		return null;
	}

	public byte[] stringToByteArray(String result, byte[] array) {
		return array;
	}

}
