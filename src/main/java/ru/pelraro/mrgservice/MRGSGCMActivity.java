/*
 * Each click reaches handleClick once, from onCreate for a new instance or from onNewIntent for a
 * running one, and finish() then closes the activity.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Target of a push notification's click: tells the push delegate, brings the game forward and closes. */
public class MRGSGCMActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleClick(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleClick(intent);
	}

	private void handleClick(Intent intent) {
		MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = MRGSPushNotificationHandler._delegate;
		// Absent extras arrive as id 0, a null title and message, and non-local.
		if (delegate != null)
			delegate.clickOnNotification(intent.getIntExtra("MRGSNotificationId", 0), intent.getStringExtra("MRGSNotificationTitle"),
					intent.getStringExtra("MRGSNotificationMessage"), intent.getBooleanExtra("MRGSNotificationLocal", false));
		Intent game = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// A package without a launch activity gives null; the delegate is still told and the
		// activity still finishes.
		if (game != null) {
			game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(game);
		}
		finish();
	}
}
