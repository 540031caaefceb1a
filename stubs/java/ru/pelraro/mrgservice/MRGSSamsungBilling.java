// Stand-in for MRGS's Samsung IAP billing; Samsung IAP is not installed here.
package ru.pelraro.mrgservice;

import android.content.Context;

public class MRGSSamsungBilling {
	public interface IapListener {
		void onError(boolean notExist, boolean notValid);
		void needUpgrade(String gotoUrl);
	}

	private static MRGSSamsungBilling _instance = null;

	public static synchronized MRGSSamsungBilling instance() {
		if (_instance == null)
			_instance = new MRGSSamsungBilling();
		return _instance;
	}

	public static boolean isInstalledIapPackage(Context context) {
		return false;
	}

	public static void installIAP() {
		MRGSLog.vp("Samsung IAP can't be installed here");
	}

	public static void installOrUpdateIAP(String gotoUrl) {
		MRGSLog.vp("Samsung IAP can't be installed here: " + gotoUrl);
	}

	/** Samsung IAP never reports here, so the listener is not kept. */
	public void setIapListener(IapListener listener) {
	}

	public void stop() {
	}
}
