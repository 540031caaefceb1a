/*
 * Sends an install event once per appId and remembers in the "adman_prefs" preferences whether it
 * got through. init loads the saved state, and trackInstall queues an "install" or
 * "install_referrer" request on Sender. The execute listener stores success, or drops the request
 * after its retries so that a later init or setReferrer sends a new one. All static state is read
 * and changed under the class lock, which the referrer receiver also takes.
 */
package com.my.android.adman;

import android.content.Context;
import android.content.SharedPreferences;

import com.my.android.adman.factories.RequestsFactory;
import com.my.android.adman.net.EventRequest;
import com.my.android.adman.net.Request;
import com.my.android.adman.net.Sender;
import com.my.android.adman.providers.CustomParamsDataProvider;

import java.util.HashMap;
import java.util.Map;

public final class AdmanTracker {

	private final static String FIRST_START_KEY = "firstStart";
	private final static String REFERRER_KEY = "referrer";
	private final static String PREF_NAME = "adman_prefs";
	private final static String APP_ID_KEY = "appId";
	private static boolean initialized = false;
	/**
	 * True once the install event has been tracked for the current appId; false means one still
	 * has to be sent.
	 */
	private static boolean firstStart = false;
	private static String referrer;
	private static SharedPreferences preferences;
	private static EventRequest eventRequest;
	private static String appId;
	private static Context context;
	private static CustomParamsDataProvider customParams;

	private static Request.ExecuteListener executeListener = new Request.ExecuteListener() {

		@Override
		public void onExecute(Request request) {
			synchronized (AdmanTracker.class) {

				if (eventRequest == request) {
					if (request.isSuccess()) {
						request.setExecuteListener(null);
						eventRequest = null;

						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(FIRST_START_KEY, true);
						editor.commit();

						firstStart = true;

						Tracer.d("install event tracked successfully");
					}
					else {
						// Once failures exceed getRepeatsOnFail the request is dropped without
						// recording success, so the next init or setReferrer call queues a fresh
						// one.
						if (request.getFailExecutions() > request.getRepeatsOnFail()) {
							request.setExecuteListener(null);
							eventRequest = null;
						}
					}
				}
			}
		}
	};

	private AdmanTracker() {
	}

	public static synchronized String getReferrer() {
		return referrer;
	}

	public static synchronized void init(Context context, String appId) {
		init(context, appId, null);
	}

	public static synchronized void init(Context context, String appId, CustomParamsDataProvider customParams) {
		// Setup runs once per process; later calls only call trackInstall again.
		if (!initialized) {
			initialized = true;
			AdmanTracker.context = context.getApplicationContext();
			AdmanTracker.appId = appId;
			AdmanTracker.customParams = customParams;

			preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			String prevAppId = preferences.getString(APP_ID_KEY, null);

			// A stored appId equal to the given one keeps the saved state; a new or changed appId
			// resets it to untracked and stores the id, so switching appId sends a fresh install
			// event.
			if (prevAppId != null && prevAppId.equals(appId)) {
				firstStart = preferences.getBoolean(FIRST_START_KEY, false);
			}
			else {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(FIRST_START_KEY, false);
				editor.putString(APP_ID_KEY, appId);
				editor.commit();
			}

			// The saved referrer is loaded only while the install is still untracked.
			if (!firstStart) {
				referrer = preferences.getString(REFERRER_KEY, null);
			}

			Tracer.d("AdmanTracker initialized");
		}

		trackInstall();
	}

	/**
	 * Before init the value is ignored here. After init, any pending request is detached and the
	 * event is sent again with the referrer, even if an install was already tracked.
	 */
	public static synchronized void setReferrer(String referrerValue) {
		if (initialized) {
			if (eventRequest != null) {
				eventRequest.setExecuteListener(null);
				eventRequest = null;
			}
			referrer = referrerValue;
			firstStart = false;
			trackInstall();
		}
	}

	/**
	 * Runs under the class lock held by its synchronized callers. With no referrer and no custom
	 * params it sends "install" with a null map; a referrer switches the event to
	 * "install_referrer" and adds it as a parameter.
	 */
	private static void trackInstall() {
		if (!firstStart && eventRequest == null) {
			String eventName = "install";
			Map<String, String> parameters = null;
			if (referrer != null) {
				parameters = new HashMap<String, String>();
				parameters.put("referrer", referrer);
				eventName = "install_referrer";
			}
			if (customParams != null) {
				if (parameters == null) {
					parameters = new HashMap<String, String>();
				}
				customParams.putDataTo(parameters);
			}
			eventRequest = RequestsFactory.getEventRequest(appId, eventName, parameters);
			eventRequest.setExecuteListener(executeListener);
			Sender.addRequest(eventRequest, context);
		}
	}

}
