/*
 * Starts a pending Google connection resolution or a post intent on behalf of code that has no
 * Activity result handler of its own. A caller fills the static connectionResult, postIntent and
 * callback, then starts this activity. onCreate launches whatever is pending, and onActivityResult
 * turns the returned code into a callback call. Both exit paths clear the statics and finish.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;

public class MCSGoogleActivity extends Activity {
	interface Callback {
		void onSuccess();
		void onError(MCSocialException exc);
	}
	
	private static final int RESOLUTION_REQUEST = 12354;
	private static final int POST_REQUEST = 12355;

	/**
	 * These are shared with the launching code, which must set them before calling startActivity
	 * because onCreate reads them.
	 */
	static ConnectionResult connectionResult;
	static Intent postIntent;
	static Callback callback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		// A recreated activity is still waiting for the screen it launched before.
		if (savedInstanceState != null) {
			return;
		}
		
		// Only a result that carries a resolution is started. If sending its intent fails, the
		// error path finishes the activity and passes the exception to the callback.
		if (connectionResult != null && connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(this, RESOLUTION_REQUEST);
			}
			catch (IntentSender.SendIntentException exc) {
				invokeCallbackError(new MCSocialException(exc));
			}
		}
		
		if (callback != null && postIntent != null) {
			startActivityForResult(postIntent, POST_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Both requests report success only for RESULT_OK. Any other code, including the cancel a
	    // back press returns, is reported as MCSUserCancelException.
	    switch (requestCode) {
	        case RESOLUTION_REQUEST:
	            if (resultCode == RESULT_OK) {
	                invokeCallbackSuccess();
	            } else {
	            	invokeCallbackError(new MCSUserCancelException());
	            }
	            break;
	        
	        case POST_REQUEST:
	        	if (resultCode == RESULT_OK) {
	                invokeCallbackSuccess();
	            } else {
	            	invokeCallbackError(new MCSUserCancelException());
	            }
	        	break;
	        	
	        default:
	        	super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * Statics are cleared before finishing so a later launch does not reuse stale input. The
	 * callback is nulled before it runs, so it fires at most once and may set a new one.
	 */
	private void invokeCallbackSuccess() {
        connectionResult = null;
        postIntent = null;
    	finish();
        if (callback != null) {
        	runOnUiThread(new Runnable() {
				@Override public void run() {
		        	Callback done = callback;
		        	callback = null;
		        	done.onSuccess();
				}
			});
        }
	}
	
	/**
	 * Follows the same clearing and one-shot rule as invokeCallbackSuccess, but hands exc to
	 * onError.
	 */
	private void invokeCallbackError(final MCSocialException exc) {
		connectionResult = null;
        postIntent = null;
        finish();
        if (callback != null) {
        	runOnUiThread(new Runnable() {
				@Override public void run() {
		        	Callback done = callback;
		        	callback = null;
		        	done.onError(exc);
				}
			});
		}
	}
	
}
