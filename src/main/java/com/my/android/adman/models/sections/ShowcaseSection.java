/*
 * Builds a section of plain banners: after Section reads the common keys, each object in the
 * "banners" array becomes a Banner, in array order.
 */
package com.my.android.adman.models.sections;

import com.my.android.adman.models.banners.Banner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A list of banners shown together (showcase and standard sections).
 */
public class ShowcaseSection extends Section {

    private final ArrayList<Banner> banners = new ArrayList<Banner>();

    public ShowcaseSection(JSONObject json) {
        super(json);
        JSONArray array = json.optJSONArray("banners");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries that are not JSON objects are dropped; without the array the list stays
            // empty.
            if (array.optJSONObject(i) != null) {
                banners.add(new Banner(array.optJSONObject(i)));
            }
        }
    }

    @Override
    public ArrayList<Banner> getBanners() {
        return banners;
    }
}
