// Stand-in for Mob's Hashon: HashMap <-> JSON text on Android's org.json, nested maps and lists included.
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Hashon {

	public String fromHashMap(HashMap map) {
		try {
			return toJson(map).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Objects become HashMaps, arrays ArrayLists and JSON null null; null or empty text gives an empty map. */
	public HashMap<String, Object> fromJson(String json) {
		if (json == null || json.trim().length() == 0) {
			return new HashMap<String, Object>();
		}
		try {
			return fromObject(new JSONObject(json));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object toJson(Object o) throws JSONException {
		if (o == null) {
			return JSONObject.NULL;
		}
		if (o instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Object e : ((Map) o).entrySet()) {
				Map.Entry en = (Map.Entry) e;
				obj.put(String.valueOf(en.getKey()), toJson(en.getValue()));
			}
			return obj;
		}
		if (o instanceof Collection) {
			JSONArray arr = new JSONArray();
			for (Object e : (Collection) o) {
				arr.put(toJson(e));
			}
			return arr;
		}
		if (o.getClass().isArray()) {
			JSONArray arr = new JSONArray();
			for (int i = 0; i < Array.getLength(o); i++) {
				arr.put(toJson(Array.get(o, i)));
			}
			return arr;
		}
		if (o instanceof String || o instanceof Number || o instanceof Boolean) {
			return o;
		}
		return String.valueOf(o);
	}

	private static HashMap<String, Object> fromObject(JSONObject obj) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			map.put(k, fromValue(obj.get(k)));
		}
		return map;
	}

	private static Object fromValue(Object v) throws JSONException {
		if (v instanceof JSONObject) {
			return fromObject((JSONObject) v);
		}
		if (v instanceof JSONArray) {
			JSONArray arr = (JSONArray) v;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < arr.length(); i++) {
				list.add(fromValue(arr.get(i)));
			}
			return list;
		}
		return v == JSONObject.NULL ? null : v;
	}
}
