package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The MRGS entry point: set up once by service() with the app's id and secret, it owns the ad SDKs
 * and keeps whether the app is in front. Settings come from the app's resources (mrgs_* names).
 */
public class MRGService {
	private static MRGService _instance = null;

	/** GCM project id (the push sender id) and the drawable name of the push icon. */
	String _pushProjectId;
	String _pushIcon;
	/** True between onStart and onStop of the game's activity. */
	boolean _isAppActive = false;

	private Context _context;
	private final MRGSAdman _adman = new MRGSAdman();
	private final MRGSAdmanTracker _admanTracker = new MRGSAdmanTracker();

	public static synchronized MRGService instance() {
		if (_instance == null)
			_instance = new MRGService();
		return _instance;
	}

	/** Sets up MRGS for the app: identity, settings, server time, ad SDKs and the server data of the current user. */
	public static void service(Context context, MRGSServerData.MRGSServerDataDelegate delegate, String appId, String appSecret) {
		MRGService service = instance();
		service._context = context;
		MRGSApplication.instance()._appId = appId;
		service.pushSettings(context);
		MRGSServerData.instance()._delegate = delegate;
		MRGS.loadServerTime();
		service._admanTracker.init(context);
		service._adman.init(context);
		MRGSServerData.instance().load();
		MRGSLog.vp("MRGService started for app " + appId);
	}

	/** A receiver woken in a process where service() has not run: the application context and the push settings. */
	static synchronized void wake(Context context) {
		if (instance()._context == null) {
			instance()._context = context.getApplicationContext();
			instance().pushSettings(context);
		}
	}

	private void pushSettings(Context context) {
		_pushProjectId = setting(context, "mrgs_push_project_id");
		_pushIcon = setting(context, "mrgs_push_icon");
	}

	private static String setting(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}

	public Context getContext() {
		return _context;
	}

	/** Takes the push delegate and asks GCM for a registration with the app's project id. */
	public void initPush(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
		MRGSPushNotificationHandler._delegate = delegate;
		if (_pushProjectId == null || _pushProjectId.length() == 0)
			return;
		Intent register = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
		register.putExtra("app", PendingIntent.getBroadcast(_context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		register.putExtra("sender", _pushProjectId);
		try {
			_context.startService(register);
		} catch (RuntimeException ex) {
			MRGSLog.error("GCM registration is not available", ex);
		}
	}

	public void onStart(Activity activity) {
		_context = activity;
		_isAppActive = true;
		MRGSTransferManager.sendBuffer();
	}

	public void onStop(Activity activity) {
		_isAppActive = false;
		_adman.onStop();
	}

	/** A new current user: server data and ads are loaded again for that user. */
	void userChanged() {
		_adman.reinit();
		MRGSServerData.instance().load();
	}

	public void sendGAScreen(String screenName) {
		MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "gaScreen"), "POST", new MRGSMap("screen", screenName)));
	}

	public void sendGATimings(String category, long interval, String name, String label) {
		MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "gaTiming"),
				"POST", new MRGSMap("category", category, "interval", interval, "name", name, "label", label)));
	}

	public static void sendHandleException(String description, String name) {
		MRGSLog.error("Exception " + name + ": " + description);
		MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "exception"),
				"POST", new MRGSMap("name", name, "description", description)));
	}

	public void admanReload() {
		_adman.reload();
	}

	public void admanSetDelegateAndName(MRGSAdman.Delegate delegate, String localName) {
		_adman.setDelegateAndName(delegate, localName);
	}

	public void admanStartShow() {
		_adman.startShow();
	}
}
