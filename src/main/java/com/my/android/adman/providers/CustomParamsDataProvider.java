/*
 * Holds ids the app sets through the setters and copies them into a request's query map; AdRequest
 * calls putDataTo when its params carry a provider.
 */
package com.my.android.adman.providers;

import com.my.android.adman.net.Request;

import java.util.Map;

/**
 * Ids the app gives to every ad and tracker request.
 */
public class CustomParamsDataProvider {

    private String mrgsAppId;
    private String mrgsId;
    private String mrgsUserId;

    public void setMrgsAppId(String mrgsAppId) {
        this.mrgsAppId = mrgsAppId;
    }

    public void setMrgsId(String mrgsId) {
        this.mrgsId = mrgsId;
    }

    public void setMrgsUserId(String mrgsUserId) {
        this.mrgsUserId = mrgsUserId;
    }

    /**
     * Puts the ids that are set.
     */
    public synchronized void putDataTo(Map<String, String> map) {
        put(map, Request.MRGS_APP_ID, mrgsAppId);
        put(map, Request.MRGS_DEVICE_ID, mrgsId);
        put(map, Request.MRGS_USER_ID, mrgsUserId);
    }

    private static void put(Map<String, String> map, String key, String value) {
        // Null or empty ids are left out, so an earlier entry under the same key stays in the map.
        if (value != null && value.length() > 0) {
            map.put(key, value);
        }
    }
}
