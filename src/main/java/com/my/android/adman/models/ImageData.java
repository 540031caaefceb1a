package com.my.android.adman.models;

import org.json.JSONObject;

public class ImageData {

    private final String url;
    private final int width;
    private final int height;

    public ImageData(JSONObject json) {
        url = json.optString("url", null);
        width = json.optInt("width");
        height = json.optInt("height");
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

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
