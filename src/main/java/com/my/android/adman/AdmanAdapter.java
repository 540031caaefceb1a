/*
 * Keeps the current ad data (an AdmanDB) and fetches it through an AdRequest queued on Sender.
 * update decides whether a fetch is needed; the execute listener receives the result, stores the
 * data, retries one failure and then reports onUpdate or onError to a weakly held UpdateListener.
 * The click, show and event handlers and the section getters all read the stored data and do
 * nothing, or return null, while none is loaded. init must run before update, since the request is
 * built from the params and sent with the context it stores.
 */
package com.my.android.adman;

import android.content.Context;

import com.my.android.adman.factories.RequestsFactory;
import com.my.android.adman.models.AdmanDB;
import com.my.android.adman.models.banners.Banner;
import com.my.android.adman.models.sections.FullscreenSection;
import com.my.android.adman.models.sections.Section;
import com.my.android.adman.models.sections.ShowcaseSection;
import com.my.android.adman.net.AdRequest;
import com.my.android.adman.net.Request;
import com.my.android.adman.net.Sender;
import com.my.android.adman.providers.FingerprintDataProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class AdmanAdapter implements IAdmanAdapter {

	/**
	 * Created on the first getInstance call; the constructor is public, so other instances can
	 * also exist.
	 */
	private static AdmanAdapter instance;

	private Context context;
	private AdmanParams params;
	private AdmanDB db;

	private AdRequest adRequest;

	private boolean isDestroyed;

	/**
	 * Held weakly so the adapter does not keep the listener alive; a collected listener simply
	 * gets no callbacks.
	 */
	private WeakReference<UpdateListener> updateListenerWeakReference;

	private Request.ExecuteListener executeListener = new Request.ExecuteListener() {
		@Override
		public void onExecute(Request request) {
			// Only the request this adapter is currently tracking is handled; a result for any
			// other request is ignored.
			if (request == adRequest) {
				// db is taken from the request before success is checked, and adRequest is cleared
				// so a later update can start a new fetch.
				db = adRequest.getDb();
				final String error = adRequest.getError();
				adRequest = null;

				if (request.isSuccess()) {
					request.setExecuteListener(null);

					if (updateListenerWeakReference != null) {
						final UpdateListener updateListener = updateListenerWeakReference.get();

						if (updateListener != null) {
							// A successful request that produced no data is reported through
							// onError with the request's error text.
							if (db != null) {
								updateListener.onUpdate();
							}
							else {
								updateListener.onError(error);
							}
						}
					}
				}
				else {
					// A request that has failed once is sent again and a second failure ends it:
					// with 1 failure, 1 < 2 resends; with 2, onError fires.
					if (request.getFailExecutions() < 2) {
						// keep tracking the retried request so its result is handled here
						adRequest = (AdRequest) request;
						Sender.addRequest(request, context);
					}
					else {
						request.setExecuteListener(null);

						if (updateListenerWeakReference != null) {
							final UpdateListener updateListener = updateListenerWeakReference.get();

							if (updateListener != null) {
								updateListener.onError(error);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Lazily creates the shared instance; there is no locking around the null check.
	 */
	public static AdmanAdapter getInstance() {
		if (instance == null) {
			instance = new AdmanAdapter();
		}

		return instance;
	}

	public AdmanAdapter() {
		Tracer.i("AdmanAdapter created. Version: " + AdmanVersion.VERSION);
	}

	/**
	 * Each ad handler forwards to the current data with the stored application context and does
	 * nothing while no data is loaded.
	 */
	@Override
	public void adClickHandler(String adId) {
		if (db != null) {
			db.adClickHandler(adId, null, context);
		}
	}

	@Override
	public void adClickHandler(String adId, String clickUrlTemplate) {
		if (db != null) {
			db.adClickHandler(adId, clickUrlTemplate, context);
		}
	}

	@Override
	public void adShowsHandler(String adId) {
		if (db != null) {
			db.adShowsHandler(adId, null, context);
		}
	}

	@Override
	public void adShowsHandler(String adId, String adShowUrl) {
		if (db != null) {
			db.adShowsHandler(adId, adShowUrl, context);
		}
	}

	@Override
	public void adShowsHandler(String[] adIds) {
		if (db != null) {
			db.adShowsHandler(adIds, null, context);
		}
	}

	@Override
	public void adShowsHandler(String[] ids, String adShowUrl) {
		if (db != null) {
			db.adShowsHandler(ids, adShowUrl, context);
		}
	}

	/**
	 * Detaches the in-flight request so its later result is dropped, and clears all state; calling
	 * init again makes the adapter usable and resets isDestroyed.
	 */
	@Override
	public void destroy() {
		context = null;
		params = null;

		if (adRequest != null) {
			adRequest.setExecuteListener(null);
			adRequest = null;
		}

		updateListenerWeakReference = null;

		db = null;
		isDestroyed = true;
	}

	@Override
	public void eventHandler(String name, String[] sections) {
		if (db != null) {
			db.eventHandler(name, sections, context);
		}
	}

	public AdmanDB getDB() {
		return db;
	}

	@Override
	public String getData() {
		// Returns the raw data's string form, or null when there is no data or no raw data.
		if (db != null && db.getRawData() != null) return db.getRawData().toString();
		return null;
	}

	public FullscreenSection getFullscreenSection(String sectionId) {
		FullscreenSection result = null;

		if (db != null) {
			Section section = db.getSection(sectionId);

			if (section instanceof FullscreenSection) {
				result = (FullscreenSection) section;
			}
		}

		return result;
	}

	/**
	 * Returns null, not an empty list, when no data is loaded; otherwise only sections of type
	 * FullscreenSection are kept, in the order getSections yields them.
	 */
	public ArrayList<FullscreenSection> getFullscreenSections() {
		ArrayList<FullscreenSection> result = null;

		if (db != null) {
			result = new ArrayList<FullscreenSection>();

			for (Section section : db.getSections()) {
				if (section instanceof FullscreenSection) {
					result.add((FullscreenSection) section);
				}
			}
		}

		return result;
	}

	@Override
	public ShowcaseSection getShowcaseSection(String sectionId) {
		ShowcaseSection result = null;

		if (db != null) {
			Section section = db.getSection(sectionId);

			if (section instanceof ShowcaseSection) {
				result = (ShowcaseSection) section;
			}
		}

		return result;
	}

	@Override
	public ArrayList<ShowcaseSection> getShowcaseSections() {
		// Same filtering as the fullscreen variant: null without data, else only ShowcaseSection
		// entries.
		ArrayList<ShowcaseSection> result = null;

		if (db != null) {
			result = new ArrayList<ShowcaseSection>();

			for (Section section : db.getSections()) {
				if (section instanceof ShowcaseSection) {
					result.add((ShowcaseSection) section);
				}
			}
		}

		return result;
	}

	public UpdateListener getUpdateListener() {
		if (updateListenerWeakReference != null) {
			return updateListenerWeakReference.get();
		}
		else {
			return null;
		}
	}

	@Override
	public void handleClick(Banner banner) {
		if(db != null) {
			db.handleClick(banner, context);
		}
	}

	@Override
	public boolean hasData() {
		return db != null;
	}

	/**
	 * Stores the application context rather than the given one, so the adapter does not hold on to
	 * an activity; device data is collected from the context as passed.
	 */
	@Override
	public void init(Context context, AdmanParams params) {
		Tracer.d("adapter initialize...");

		this.context = context.getApplicationContext();
		this.params = params;
		isDestroyed = false;

		FingerprintDataProvider.getInstance().getDeviceParamsDataProvider().collectData(context);

		Tracer.d("adapter initialized");
	}

	@Override
	public boolean isDestroyed() {
		return isDestroyed;
	}

	/**
	 * Passing null removes the current listener.
	 */
	public void setUpdateListener(UpdateListener newListener) {
		updateListenerWeakReference = null;

		if (newListener != null) {
			updateListenerWeakReference = new WeakReference<UpdateListener>(newListener);
		}
	}

	@Override
	public void update() {
		update(false);
	}

	@Override
	public void update(boolean force) {
		// Fetches when forced, when nothing is loaded or when the data has expired. Clearing db
		// first makes hasData false and the handlers no-ops until the reply arrives. Example:
		// update(false) with unexpired data skips the network and calls onUpdate at once.
		if (force || db == null || db.isExpired()) {
			db = null;

			// While a request is already in flight no second one is queued; that request's result
			// will notify the listener.
			if (adRequest == null) {
				adRequest = RequestsFactory.getAdRequest(params);
				adRequest.setExecuteListener(executeListener);
				Sender.addRequest(adRequest, context);
			}
		}
		else {
			if (updateListenerWeakReference != null) {
				final UpdateListener updateListener = updateListenerWeakReference.get();

				if (updateListener != null) {
					updateListener.onUpdate();
				}
			}
		}
	}

	public interface UpdateListener {
		void onError(String error);
		void onUpdate();
	}
}
