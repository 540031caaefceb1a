/*
 * Logs through android.util.Log under one tag. A call such as i("text", throwable) picks the
 * Throwable overload, not the format one.
 */
package com.my.mcsocial;

import android.util.Log;

/**
 * Журнал библиотеки (тег "MCSocial").
 */
class MCSLog {
    private static final String TAG = "MCSocial";

    static void v(String message) { Log.v(TAG, message); }

    static void i(String message) { Log.i(TAG, message); }

    static void i(String message, Throwable tr) { Log.i(TAG, message, tr); }

    /**
     * String.format runs before logging, so a bad format throws here.
     */
    static void i(String format, Object... args) { Log.i(TAG, String.format(format, args)); }

    static void error(String message) { Log.e(TAG, message); }

    static void error(String message, Throwable tr) { Log.e(TAG, message, tr); }
}
