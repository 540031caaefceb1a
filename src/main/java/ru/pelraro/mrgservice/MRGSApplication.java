package ru.pelraro.mrgservice;

import android.content.Context;

/** The app's MRGS identity: the app id given to MRGService.service. */
public class MRGSApplication {
	private static MRGSApplication _instance = null;

	String _appId;

	public static synchronized MRGSApplication instance() {
		if (_instance == null)
			_instance = new MRGSApplication();
		return _instance;
	}

	public String getAppId() {
		return _appId;
	}

	/** The app's label as the launcher shows it. */
	public String getApplicationBundleDisplayName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
