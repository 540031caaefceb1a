/*
 * Converts between JSON text and MRGS containers: mapWithString parses the text, then toMap and
 * toValue recurse through nested objects and arrays and turn JSONObject.NULL into null.
 * stringWithMap goes back through JSONObject.
 */
package ru.pelraro.mrgservice;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRGSJson {

	/** The JSON object in json as a map (nested objects and arrays as MRGSMap and MRGSList), null when it is no object. */
	public static MRGSMap mapWithString(String json) {
		// A null string gives null without logging; malformed text or a top-level array is logged
		// and also gives null.
		try {
			return json == null ? null : toMap(new JSONObject(json));
		} catch (JSONException ex) {
			MRGSLog.error("MRGSJson: not a JSON object: " + json);
			return null;
		}
	}

	public static String stringWithMap(MRGSMap map) {
		return new JSONObject(map).toString();
	}

	private static MRGSMap toMap(JSONObject json) throws JSONException {
		MRGSMap map = new MRGSMap();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, toValue(json.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject)
			return toMap((JSONObject) value);
		if (value instanceof JSONArray) {
			MRGSList list = new MRGSList();
			for (int i = 0; i < ((JSONArray) value).length(); i++)
				list.add(toValue(((JSONArray) value).get(i)));
			return list;
		}
		// Strings, numbers and booleans pass through unchanged.
		return value == JSONObject.NULL ? null : value;
	}
}
