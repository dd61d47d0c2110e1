// Stand-in for Mob's SharePrefrenceHelper: typed access to one SharedPreferences file; objects stored as text.
package com.mob.tools.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SharePrefrenceHelper {

	// get/put keep maps as "map:" + JSON and other objects as "ser:" + Base64 of their Java serialization
	private static final String MAP = "map:";
	private static final String SER = "ser:";

	private final Context context;
	private SharedPreferences prefs;

	public SharePrefrenceHelper(Context context) {
		this.context = context;
	}

	/** Each version of a name is a file of its own. */
	public void open(String name, int version) {
		prefs = context.getSharedPreferences(name + "_" + version, Context.MODE_PRIVATE);
	}

	/** "" when the key is missing. */
	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public long getLong(String key) {
		return prefs.getLong(key, 0);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public void remove(String key) {
		prefs.edit().remove(key).apply();
	}

	/** A null value removes the key; maps come back from get as HashMaps. */
	public void put(String key, Object value) {
		if (value == null) {
			remove(key);
			return;
		}
		String text;
		if (value instanceof Map) {
			text = MAP + new Hashon().fromHashMap(new HashMap<Object, Object>((Map<?, ?>) value));
		} else {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(value);
				oos.close();
				text = SER + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
			} catch (Exception e) {
				throw new IllegalArgumentException("cannot store " + key, e);
			}
		}
		putString(key, text);
	}

	/** The object put under key, or null if there is none. */
	public Object get(String key) {
		String text = prefs.getString(key, null);
		if (text == null) {
			return null;
		}
		if (text.startsWith(MAP)) {
			return new Hashon().fromJson(text.substring(MAP.length()));
		}
		if (!text.startsWith(SER)) {
			throw new IllegalStateException("not an object: " + key);
		}
		try {
			byte[] data = Base64.decode(text.substring(SER.length()), Base64.NO_WRAP);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + key, e);
		}
	}
}
