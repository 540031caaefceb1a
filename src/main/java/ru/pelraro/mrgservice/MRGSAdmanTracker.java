/*
 * Starts AdmanTracker with the appId from setParam plus the app, device and user ids, and forwards
 * install-referrer broadcasts to the SDK receiver. init does nothing when the extension is
 * disabled. It logs an error instead of initialising when appId is null or empty, so setParam must
 * come first.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.Intent;

import com.my.android.adman.AdmanReferrerReceiver;
import com.my.android.adman.AdmanTracker;
import com.my.android.adman.providers.CustomParamsDataProvider;

class MRGSAdmanTracker extends MRGSExtSDK {
	
	private String mAppId;
	
	@Override
	void init(Context context) {
		super.init(context);
		
		if (!isEnable()) {
            return;
        }
		
	    if (mAppId != null && mAppId.length() > 0) {
	        try {
                CustomParamsDataProvider customParams = new CustomParamsDataProvider();
                customParams.setMrgsAppId(MRGSApplication.instance().getAppId());
                customParams.setMrgsId(MRGSDevice.instance().getOpenUDID());
                customParams.setMrgsUserId(MRGSUsers.instance().getCurrentUserId());

	            AdmanTracker.init(context, mAppId, customParams);

	        } catch (Exception ex) {
	            MRGSLog.error("Fail to initialize AdmanTracker", ex);
	        }
	    } else {
	        MRGSLog.error("Fail to initialize AdmanTracker. AppId in not set!");
	    }
	}
	
	@Override
	protected void setParam(String name, String val) {
		if("appId".equals(name)) {
			mAppId = val;
		}
	}
	
	@Override
	String getSdkName() {
		return "AdmanTracker";
	}
	
	/**
	 * Each broadcast gets a new AdmanReferrerReceiver that is called directly rather than
	 * registered; a disabled extension ignores the intent.
	 */
	void onReceive(Context context, Intent intent) {
		if (isEnable()) {
            //Call BroadcastReceiver and handle install referrer data
            AdmanReferrerReceiver receiver = new AdmanReferrerReceiver();
            receiver.onReceive(context, intent);
		}
	}

}
