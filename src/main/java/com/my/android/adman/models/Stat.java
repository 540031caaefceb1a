/*
 * Reads a "stats" array of the ad JSON into a list of Stat objects; Banner and Section each call
 * parse on their own array.
 */
package com.my.android.adman.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A statistics URL of a banner or section and the event type ("show", "click"...) it counts.
 */
public class Stat {

    private final String type;
    private final String url;

    public Stat(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public static ArrayList<Stat> parse(JSONArray array) {
        ArrayList<Stat> stats = new ArrayList<Stat>();
        // A null array gives an empty list, never null, because the check sits in the loop
        // condition.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not objects or lack either key are skipped, so the list may be
            // shorter than the array.
            if (json != null && json.has("type") && json.has("url")) {
                stats.add(new Stat(json.optString("type"), json.optString("url")));
            }
        }
        return stats;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
