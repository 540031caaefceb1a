package com.my.android.adman;

import android.util.Log;

/**
 * Log output of the ad library.
 */
public final class Tracer {

	private static final String TAG = "[ADMAN]";

	public static boolean enabled = true;

	private Tracer() {
	}

	public static void d(String message) {
		if (enabled) {
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void i(String message) {
		if (enabled) {
			Log.i(TAG, String.valueOf(message));
		}
	}
}
