/*
 * Section of fullscreen banners: after Section reads the shared keys, each object in the "banners"
 * array becomes a FullscreenBanner, in array order.
 */
package com.my.android.adman.models.sections;

import com.my.android.adman.models.banners.FullscreenBanner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class FullscreenSection extends Section {

    private final ArrayList<FullscreenBanner> banners = new ArrayList<FullscreenBanner>();

    public FullscreenSection(JSONObject json) {
        super(json);
        JSONArray array = json.optJSONArray("banners");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries that are not objects are skipped; a missing array leaves the list empty.
            if (array.optJSONObject(i) != null) {
                banners.add(new FullscreenBanner(array.optJSONObject(i)));
            }
        }
    }

    /**
     * Narrows the abstract return type so callers get FullscreenBanner without casting.
     */
    @Override
    public ArrayList<FullscreenBanner> getBanners() {
        return banners;
    }
}
