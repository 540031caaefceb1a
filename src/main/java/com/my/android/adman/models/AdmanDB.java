package com.my.android.adman.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.my.android.adman.Tracer;
import com.my.android.adman.enums.Sections;
import com.my.android.adman.models.banners.Banner;
import com.my.android.adman.models.sections.FullscreenSection;
import com.my.android.adman.models.sections.Section;
import com.my.android.adman.models.sections.ShowcaseSection;
import com.my.android.adman.net.Sender;
import com.my.android.adman.utils.ArrayUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ad data of one server answer: its sections with their banners, kept for the cache period.
 * Sections of an unknown type are left out.
 */
public class AdmanDB {

    public static final String STAT_SHOW = "show";
    public static final String STAT_CLICK = "click";
    /**
     * Stands in a caller's URL template for the ad id (or the comma-joined ids).
     */
    public static final String ID_MARK = "{id}";

    private final JSONObject rawData;
    private final long expireTime;
    private final ArrayList<Section> sections = new ArrayList<Section>();

    public AdmanDB(JSONObject rawData, long cachePeriod) {
        this.rawData = rawData;
        expireTime = System.currentTimeMillis() + cachePeriod;
        JSONArray array = rawData.optJSONArray("sections");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            String type = json != null ? json.optString("type") : "";
            if (type.equals(Sections.FULLSCREEN)) {
                sections.add(new FullscreenSection(json));
            } else if (type.equals(Sections.SHOWCASE) || type.equals(Sections.STANDARD)) {
                sections.add(new ShowcaseSection(json));
            }
        }
    }

    public JSONObject getRawData() {
        return rawData;
    }

    public ArrayList<Section> getSections() {
        return sections;
    }

    public Section getSection(String id) {
        for (Section section : sections) {
            if (section.getId().equals(id)) {
                return section;
            }
        }
        return null;
    }

    public Banner getBanner(String id) {
        for (Section section : sections) {
            for (Banner banner : section.getBanners()) {
                if (banner.getId().equals(id)) {
                    return banner;
                }
            }
        }
        return null;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expireTime;
    }

    /**
     * Sends the click stats of the banner, and the template with the ad id when one is given.
     */
    public void adClickHandler(String adId, String clickUrlTemplate, Context context) {
        Banner banner = getBanner(adId);
        if (banner != null) {
            Sender.addStat(banner.getStats(), STAT_CLICK, context);
            if (clickUrlTemplate != null) {
                Sender.addStat(clickUrlTemplate.replace(ID_MARK, adId), context);
            }
        }
    }

    public void adShowsHandler(String adId, String adShowUrl, Context context) {
        adShowsHandler(new String[]{adId}, adShowUrl, context);
    }

    /**
     * Sends the show stats of each known banner, and the show URL once with the ids given.
     */
    public void adShowsHandler(String[] adIds, String adShowUrl, Context context) {
        boolean known = false;
        for (String id : adIds) {
            Banner banner = getBanner(id);
            if (banner != null) {
                known = true;
                Sender.addStat(banner.getStats(), STAT_SHOW, context);
            }
        }
        if (known && adShowUrl != null) {
            Sender.addStat(adShowUrl.replace(ID_MARK, ArrayUtils.toString(adIds)), context);
        }
    }

    /**
     * Sends the stats of the event type that the named sections hold.
     */
    public void eventHandler(String name, String[] sectionIds, Context context) {
        for (String id : sectionIds) {
            Section section = getSection(id);
            if (section != null) {
                Sender.addStat(section.getStats(), name, context);
            }
        }
    }

    /**
     * Sends the click stats of the banner and opens its link.
     */
    public void handleClick(Banner banner, Context context) {
        Sender.addStat(banner.getStats(), STAT_CLICK, context);
        if (banner.getUrl() != null && context != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Tracer.d("can't open " + banner.getUrl() + ": " + e.getMessage());
            }
        }
    }
}
