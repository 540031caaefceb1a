/*
 * Names of the preference files and of the keys for app id, first start and referrer.
 */
package com.my.android.adman.enums;

public interface PrefsKeys {

    String COOKIE_PREFS_NAME = "adman_cookie_prefs";
    String PREFS_NAME = "adman_prefs";

    String APP_ID_KEY = "appId";
    String FIRST_START_KEY = "firstStart";


    String REFERRER_KEY = "referrer";

}
