/*
 * Declares what every queued network request provides: execution with a context and referrer,
 * execution counters, and a priority and retry limit that RequestsPool reads. A request may also
 * carry an optional listener called after each attempt. The interface also holds string constants
 * used as query parameter names, such as the connection key that EventRequest uses for the
 * referrer.
 */
package com.my.android.adman.net;

import android.content.Context;

public interface Request {

    interface ExecuteListener {
        void onExecute(Request request);
    }

    /**
     * Larger values run earlier: RequestsPool inserts a request ahead of the first one with a
     * lower number, and a full pool evicts only requests below HIGH.
     */
    interface RequestPriority {
        int LOW = 1;
        int NORMAL = 2;
        int HIGH = 3;
        int HIGHEST = 4;
    }
    
    String LOCATION = "location";
    String LANG = "lang";
    String MAC = "mac";
    String MANUFACTURE = "manufacture";
    String DEVICE = "device";
    String REFERRER = "referrer";
    String EUNAME = "euname";
    String HEIGHT = "h";
    String WIDTH = "w";
    String FORMATS = "formats";
    String APP = "app";
    String APPVER = "appver";
    String CELL = "cell";
    String WIFI = "wifi";
    String PAD_ID = "pad_id";
    String ADMAN_VERSION = "adman_ver";
    String DPI = "dpi";
    String DENSITY = "density";
    String TIMEZONE = "timezone";
    String CONNECTION = "connection";
    String ANDROID_ID = "android_id";
    String APP_ID = "app_id";
    String ADVERTISING_ID = "advertising_id";
    String LOCATION_PROVIDER = "location_provider";
    String MRGS_DEVICE_ID = "mrgs_device_id";
    String MRGS_USER_ID = "mrgs_user_id";
    String MRGS_APP_ID = "mrgs_app_id";
    String APP_LANG = "app_lang";
    String OS = "os";
    String OSVER = "osver";
    String SIM_LOC = "sim_loc";
    String OK_ID = "ok_id";
    String EMAIL = "email";
    String ICQ_ID = "icq_id";
    String DEVICE_ID = "device_id";
    String OPERATOR_ID = "operator_id";
    String OPERATOR_NAME = "operator_name";
    String SIM_OPERATOR_ID = "sim_operator_id";
    String EVENT = "event";

    /**
     * Implementations here perform blocking network I/O and catch their own failures, so a failed
     * attempt shows up in the counters rather than as an exception.
     */
    void execute(Context context, String referrer);

    ExecuteListener getExecuteListener();

    int getFailExecutions();

    int getPriority();

    int getRepeatsOnFail();

    int getSuccessExecutions();

    int getTotalExecutions();

    String getUrl();

    boolean isSuccess();


    void setExecuteListener(ExecuteListener executeListener);

    void setPriority(int priority);

    /**
     * RequestsPool drops a request once its failure count exceeds this value, so a value of 3
     * allows up to four attempts.
     */
    void setRepeatsOnFail(int repeatsOnFail);

    
}
