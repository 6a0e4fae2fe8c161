package com.evrofen.lib.base;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads from org.json. A missing object, key or JSON null gives "" for strings, 0 for
 * numbers and null for arrays and objects.
 */
public final class JSONUtils326 {

	private JSONUtils326() {
	}

	public static String getString(JSONObject obj, String key) {
		if (obj == null || key == null || obj.isNull(key))
			return "";
		return obj.optString(key, "");
	}

	public static int getInt(JSONObject obj, String key) {
		if (obj == null || key == null)
			return 0;
		return obj.optInt(key, 0);
	}

	public static long getLong(JSONObject obj, String key) {
		if (obj == null || key == null)
			return 0;
		return obj.optLong(key, 0);
	}

	public static double getDouble(JSONObject obj, String key) {
		if (obj == null || key == null)
			return 0;
		return obj.optDouble(key, 0);
	}

	public static JSONArray getJSONArray(JSONObject obj, String key) {
		if (obj == null || key == null)
			return null;
		return obj.optJSONArray(key);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		if (array == null)
			return null;
		return array.optJSONObject(index);
	}
}
