/*
 * Base of the section models: the constructor reads the keys every section shares, and each
 * subclass fills its own banner list and returns it through getBanners.
 */
package com.my.android.adman.models.sections;

import com.my.android.adman.models.Stat;
import com.my.android.adman.models.banners.Banner;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A placement of the ad data: its id (the format it was asked for), type (enums.Sections) and
 * banners.
 */
public abstract class Section {

    private final String id;
    private final String type;
    private final String infoUrl;
    private final boolean hasNotification;
    private final ArrayList<Stat> stats;

    protected Section(JSONObject json) {
        // The id comes from the "name" key; missing id and type become empty strings, a missing
        // info URL becomes null and a missing hasNotification becomes false.
        id = json.optString("name");
        type = json.optString("type");
        infoUrl = json.optString("infoUrl", null);
        hasNotification = json.optBoolean("hasNotification");
        // Never null; empty when there is no stats array.
        stats = Stat.parse(json.optJSONArray("stats"));
    }

    public abstract List<? extends Banner> getBanners();

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public boolean hasNotification() {
        return hasNotification;
    }

    public ArrayList<Stat> getStats() {
        return stats;
    }
}
