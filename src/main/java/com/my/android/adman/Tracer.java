/*
 * Static log helpers that write debug and info lines under one tag; String.valueOf turns a null
 * message into the text "null".
 */
package com.my.android.adman;

import android.util.Log;

/**
 * Log output of the ad library.
 */
public final class Tracer {

	private static final String TAG = "[ADMAN]";

	private Tracer() {
	}

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void i(String message) {
		Log.i(TAG, String.valueOf(message));
	}
}
