package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** Common helpers: MRGS server time, dates, hashes, HTTP forms and the library's stored settings. */
public class MRGS {
	/** Seconds to add to the device clock to get the MRGS server's clock. */
	static volatile int _serverTimeDelta = 0;

	/** MRGS server time as Unix seconds (the device clock until the server has answered). */
	public static int timeUnix() {
		return (int) (System.currentTimeMillis() / 1000) + _serverTimeDelta;
	}

	/** Asks the MRGS server for its time in the background and keeps the difference to the device clock. */
	static void loadServerTime() {
		MRGSTransferManager.execute(new Runnable() {
			public void run() {
				MRGSMap answer = MRGSJson.mapWithString(MRGSTransferManager.request(new MRGSMap("GET", new MRGSMap("action", "time"))));
				if (answer != null && answer.objectForKey("time") instanceof Number)
					_serverTimeDelta = ((Number) answer.objectForKey("time")).intValue() - (int) (System.currentTimeMillis() / 1000);
			}
		});
	}

	/** The current device date in the SimpleDateFormat pattern format. */
	public static String dateWithFormat(String format) {
		return new SimpleDateFormat(format, Locale.US).format(new Date());
	}

	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * URL-encoded form "key=value&..." in the map's order; a nested map is written as
	 * parentKey[key]=value (parentKey null at the top level).
	 */
	@SuppressWarnings("unchecked")
	public static String formatForHTTP(Map<String, Object> params, String parentKey) {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			String key = parentKey == null ? e.getKey() : parentKey + "[" + e.getKey() + "]";
			String part = e.getValue() instanceof Map ? formatForHTTP((Map<String, Object>) e.getValue(), key)
					: Uri.encode(key) + "=" + Uri.encode(e.getValue() == null ? "" : e.getValue().toString());
			if (part.length() > 0)
				form.append(form.length() > 0 ? "&" : "").append(part);
		}
		return form.toString();
	}

	public static String getLastPathComponent(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static SharedPreferences defaults() {
		return MRGService.instance().getContext().getSharedPreferences("MRGService", Context.MODE_PRIVATE);
	}

	public static int getUserDefaults(String key, int defaultValue) {
		return defaults().getInt(key, defaultValue);
	}

	public static void setUserDefaults(String key, int value) {
		defaults().edit().putInt(key, value).apply();
	}

	public static String getUserDefaults(String key, String defaultValue) {
		return defaults().getString(key, defaultValue);
	}

	public static void setUserDefaults(String key, String value) {
		defaults().edit().putString(key, value).apply();
	}
}
