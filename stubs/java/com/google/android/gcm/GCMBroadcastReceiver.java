// Stand-in for the GCM client's GCMBroadcastReceiver: hands Google's GCM broadcasts to the app's GCM intent service.
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(intent);
		setResult(Activity.RESULT_OK, null, null);
	}

	/** The service that takes the broadcasts: by default the app package's GCMIntentService. */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
