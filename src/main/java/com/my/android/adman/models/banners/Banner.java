/*
 * Builds one banner from its JSON object, handing the icon to ImageData.parse and the statistics
 * to Stat.parse; FullscreenBanner calls this constructor first and then reads its own keys from
 * the same object.
 */
package com.my.android.adman.models.banners;

import com.my.android.adman.models.ImageData;
import com.my.android.adman.models.Stat;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One ad: its link, texts, icon and statistics URLs.
 */
public class Banner {

    private final String id;
    private final String title;
    private final String description;
    private final String url;
    private final ImageData icon;
    private final ArrayList<Stat> stats;

    public Banner(JSONObject json) {
        // Missing id, title and description become empty strings, but a missing url falls back to
        // null, so callers must test the link for null.
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        url = json.optString("url", null);
        // Null when there is no "icon" object; the stats list is never null, only empty.
        icon = ImageData.parse(json.optJSONObject("icon"));
        stats = Stat.parse(json.optJSONArray("stats"));
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public ImageData getIcon() {
        return icon;
    }

    public ArrayList<Stat> getStats() {
        return stats;
    }
}
