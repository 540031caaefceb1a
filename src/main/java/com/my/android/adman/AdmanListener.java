package com.my.android.adman;

/**
 * Callbacks of an Adman view, made on the main thread.
 */
public interface AdmanListener {

	/**
	 * @param bannersCount banners of the sections whose engines are ready
	 * @param formatsWithNotification ids of the loaded sections that carry a notification
	 */
	void onLoadComplete(int bannersCount, String[] formatsWithNotification);

	void onLoadError();

	void onError();

	void onComplete();
}
