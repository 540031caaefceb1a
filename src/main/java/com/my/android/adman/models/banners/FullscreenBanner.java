/*
 * Adds the two orientation images and the close flag to the base banner, reading them from the
 * same JSON object after Banner has taken the common keys.
 */
package com.my.android.adman.models.banners;

import com.my.android.adman.models.ImageData;

import org.json.JSONObject;

/**
 * A banner shown as a whole-screen image, one for each orientation.
 */
public class FullscreenBanner extends Banner {

    private final ImageData landscapeImage;
    private final ImageData portraitImage;
    private final boolean allowClose;

    public FullscreenBanner(JSONObject json) {
        super(json);
        // Either image is null when its key is absent or is not an object.
        landscapeImage = ImageData.parse(json.optJSONObject("landscape"));
        portraitImage = ImageData.parse(json.optJSONObject("portrait"));
        // Closing is allowed unless the JSON sets "allowClose" to false.
        allowClose = json.optBoolean("allowClose", true);
    }

    public ImageData getLandscapeImage() {
        return landscapeImage;
    }

    public ImageData getPortraitImage() {
        return portraitImage;
    }

    public boolean isAllowClose() {
        return allowClose;
    }
}
