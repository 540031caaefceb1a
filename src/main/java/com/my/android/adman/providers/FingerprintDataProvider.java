/*
 * A single shared instance gathers device and app facts into two maps and copies them into a
 * request's query map. collectData must run before putDataTo for there to be anything to copy: the
 * nested provider fills its map only on its first call with a non-null context, while the
 * telephony fields are overwritten on each call. putDataTo copies device values first and operator
 * values after, skipping nulls, and skipping empty strings only for the operator ones.
 */
package com.my.android.adman.providers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.my.android.adman.AdmanVersion;
import com.my.android.adman.net.Request;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device and app data sent with every ad request: device params collected once, the operator
 * on each collect.
 */
public final class FingerprintDataProvider {

    /**
     * Created eagerly, so getInstance needs no lock.
     */
    private static final FingerprintDataProvider instance = new FingerprintDataProvider();

    private final DeviceParamsDataProvider deviceParams = new DeviceParamsDataProvider();
    /**
     * Holds operator values only; keys persist between calls, so a value read once stays until it
     * is overwritten.
     */
    private final Map<String, String> data = new HashMap<String, String>();

    private FingerprintDataProvider() {
    }

    public static FingerprintDataProvider getInstance() {
        return instance;
    }

    public DeviceParamsDataProvider getDeviceParamsDataProvider() {
        return deviceParams;
    }

    public synchronized void collectData(Context context) {
        deviceParams.collectData(context);
        // With a null context the device step returns at once too, so nothing changes.
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Empty strings stored here are left out later by putDataTo.
                data.put(Request.OPERATOR_ID, tm.getNetworkOperator());
                data.put(Request.OPERATOR_NAME, tm.getNetworkOperatorName());
                data.put(Request.SIM_OPERATOR_ID, tm.getSimOperator());
                data.put(Request.SIM_LOC, tm.getSimCountryIso());
            }
        }
    }

    /**
     * Takes this lock and then the nested provider's own lock, since its putDataTo is synchronized
     * on its own instance.
     */
    public synchronized void putDataTo(Map<String, String> map) {
        deviceParams.putDataTo(map);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length() > 0) {
                // Operator keys are written after the device keys, so on a shared key the operator
                // value wins.
                map.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Static nested class with its own lock; getDeviceParamsDataProvider exposes it, so it can be
     * collected or read apart from the operator data.
     */
    public static final class DeviceParamsDataProvider {

        private final Map<String, String> data = new HashMap<String, String>();
        /**
         * Set before the reads below, so a failure midway still counts as collected and the
         * collect is not retried.
         */
        private boolean collected;

        /**
         * Collects once; later calls change nothing.
         */
        public synchronized void collectData(Context context) {
            if (collected || context == null) {
                return;
            }
            collected = true;
            data.put(Request.OS, "Android");
            data.put(Request.OSVER, Build.VERSION.RELEASE);
            data.put(Request.DEVICE, Build.MODEL);
            data.put(Request.MANUFACTURE, Build.MANUFACTURER);
            data.put(Request.LANG, Locale.getDefault().getLanguage());
            data.put(Request.TIMEZONE, TimeZone.getDefault().getID());
            data.put(Request.ADMAN_VERSION, AdmanVersion.VERSION);
            // Pixel sizes are those at the first collect, so a later rotation is not reflected.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            data.put(Request.WIDTH, String.valueOf(metrics.widthPixels));
            data.put(Request.HEIGHT, String.valueOf(metrics.heightPixels));
            data.put(Request.DPI, String.valueOf(metrics.densityDpi));
            data.put(Request.DENSITY, String.valueOf(metrics.density));
            // May be null; putDataTo skips null values.
            data.put(Request.ANDROID_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            data.put(Request.APP, context.getPackageName());
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // versionName itself may be null, which putDataTo also skips.
                data.put(Request.APPVER, info.versionName);
            } catch (Exception ignored) {
                // the version is left out
            }
        }

        public synchronized void putDataTo(Map<String, String> map) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                // Unlike the operator data, empty strings are kept here; only nulls are dropped.
                if (entry.getValue() != null) {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
