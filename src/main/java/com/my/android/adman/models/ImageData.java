/*
 * Holds the URL of one image from the ad JSON; parse gives null instead of an object when there is
 * no JSON.
 */
package com.my.android.adman.models;

import org.json.JSONObject;

public class ImageData {

    private final String url;

    public ImageData(JSONObject json) {
        // A missing "url" key leaves the field null, not an empty string.
        url = json.optString("url", null);
    }

    /**
     * Null when the json is null.
     */
    public static ImageData parse(JSONObject json) {
        return json != null ? new ImageData(json) : null;
    }

    public String getUrl() {
        return url;
    }
}
