package ru.pelraro.mrgservice;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/** Takes Google's GCM broadcasts for MRGSGCMIntentService, also in a process where MRGService was never set up. */
public class MRGSGCMBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		MRGService.wake(context);
		return MRGSGCMIntentService.class.getName();
	}
}
