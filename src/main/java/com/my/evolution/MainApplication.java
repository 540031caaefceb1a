/*
 * Application subclass that publishes itself through a static accessor and sets up the MRGService
 * SDK, push handling and billing delegate for a given activity.
 */
package com.my.evolution;

import android.app.Activity;
import android.app.Application;

import ru.pelraro.mrgservice.MRGSBilling;
import ru.pelraro.mrgservice.MRGSBillingDelegate;
import ru.pelraro.mrgservice.MRGSLocalPushService;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler;
import ru.pelraro.mrgservice.MRGSServerData;
import ru.pelraro.mrgservice.MRGService;

public class MainApplication extends Application {
    private static MainApplication _instance = null;

    private MRGService _service = null;

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
    }

    public static MainApplication instance() {
		// Returns null until onCreate has run.
		return _instance;
	}

    public void initMRGS(Activity activity,
			MRGSServerData.MRGSServerDataDelegate loadDelegate,
			MRGSBillingDelegate billDelegate,
			MRGSPushNotificationHandler.MRGSPushNotificationDelegate notifyDelegate) {
        MRGService.service(activity, loadDelegate,
                "YOUR_APP_ID",
                "YOUR_APP_SECRET");


        // The instance is fetched only after MRGService.service has been called with the activity,
        // load delegate and credentials.
        _service = MRGService.instance();
        _service.initPush(notifyDelegate);

        MRGSBilling.instance().setDelegate(billDelegate);

        // The same push delegate serves both remote pushes and the local push service.
        MRGSLocalPushService.runService(activity, notifyDelegate);
    }
}
