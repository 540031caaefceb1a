/*
 * Lifecycle of an ad view: init with params, load the data, then start, pause, resume or stop a
 * placement.
 */
package com.my.android.adman;

import com.my.android.adman.models.banners.Banner;
import com.my.android.adman.utils.Destroyable;

public interface IAdman extends Destroyable {

	void init(AdmanParams params);

	void load();

	void pause();

	void resume();

	void start(String placementId);

	void start(String placementId, Banner[] banners);

	void stop();
}
