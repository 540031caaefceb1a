package ru.pelraro.mrgservice;

import android.util.Log;

public class MRGSLog {
	private static final String TAG = "MRGService";

	/** Verbose library trace. */
	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	/** Messages meant for the app developer, always printed. */
	public static void vp(String msg) {
		Log.i(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void error(String msg, Throwable ex) {
		Log.e(TAG, msg, ex);
	}
}
