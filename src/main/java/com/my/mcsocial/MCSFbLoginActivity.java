package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Opens the Facebook session and broadcasts the result once: "fb.login.success", or
 * "fb.login.error" with the exception (a cancel is FacebookOperationCanceledException) under
 * "extra.fb.login.exception", to this app alone under its login permission. Then it finishes.
 */
public class MCSFbLoginActivity extends Activity {

	private boolean mDone;

	/** The signature permission that the manifest declares for the login result. */
	static String loginPermission(Context context) {
		return context.getPackageName() + ".permission.FB_LOGIN";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session session = MCSFacebook.instance().setupSession();
		session.openForRead(new Session.OpenRequest(this).setCallback(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					finishWith(new Intent("fb.login.success"));
				} else if (exception != null) {
					finishWith(new Intent("fb.login.error").putExtra("extra.fb.login.exception", exception));
				}
			}
		}));
	}

	private void finishWith(Intent result) {
		if (!mDone) {
			mDone = true;
			sendBroadcast(result.setPackage(getPackageName()), loginPermission(this));
			finish();
		}
	}
}
