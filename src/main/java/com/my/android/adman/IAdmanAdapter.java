/*
 * Contract of an ad data adapter. It is initialised with a context and params, refreshes its data
 * through update (optionally forced), and exposes the raw data and the showcase sections. It
 * reports clicks, shows and named events by ad id or section id, optionally with a URL template.
 */
package com.my.android.adman;

import android.content.Context;

import com.my.android.adman.models.banners.Banner;
import com.my.android.adman.models.sections.ShowcaseSection;
import com.my.android.adman.utils.Destroyable;

import java.util.ArrayList;

public interface IAdmanAdapter extends Destroyable {

	void adClickHandler(String adId);

	void adClickHandler(String adId, String clickUrlTemplate);

	void adShowsHandler(String adId);

	void adShowsHandler(String adId, String adShowUrl);

	void adShowsHandler(String[] adIds);

	void adShowsHandler(String[] adIds, String adShowUrl);

	void eventHandler(String name, String[] sections);

	String getData();

	ShowcaseSection getShowcaseSection(String sectionId);

	ArrayList<ShowcaseSection> getShowcaseSections();

	void handleClick(Banner banner);

	boolean hasData();

	void init(Context context, AdmanParams params);

	void update();

	void update(boolean force);
}
