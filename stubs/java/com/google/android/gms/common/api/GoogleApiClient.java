// Stand-in for Google Play services' API client: it connects when its account (the one set, else the first) is a
// com.google account on the device and no sign-out came since (a signed-out client connects no more), and otherwise
// fails with a resolvable SIGN_IN_REQUIRED; callbacks come on the main thread.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context mContext;
		private String mAccountName;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addApi(Api<?> api) {
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public Builder setAccountName(String accountName) {
			mAccountName = accountName;
			return this;
		}

		public Builder useDefaultAccount() {
			mAccountName = null;
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	/** Set by a sign-out: the default account no longer connects until a named account does. */
	private static boolean sSignedOut;

	private final Builder mBuilder;
	private boolean mSignedOut;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mConnecting;
	private String mConnectedAccount;

	private GoogleApiClient(Builder builder) {
		mBuilder = builder;
	}

	public Context getContext() {
		return mBuilder.mContext;
	}

	/** The account this client is connected as, null while not connected. */
	public String getAccountName() {
		return mConnectedAccount;
	}

	/** Signs the app out of its default account; this client connects no more. */
	public void clearDefaultAccount() {
		mSignedOut = sSignedOut = true;
	}

	public boolean isConnected() {
		return mConnectedAccount != null;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	public void connect() {
		if (mConnecting || isConnected())
			return;
		mConnecting = true;
		mMainHandler.post(() -> {
			if (!mConnecting)
				return;
			mConnecting = false;
			mConnectedAccount = deviceAccount();
			if (mConnectedAccount != null) {
				sSignedOut = false;
				for (ConnectionCallbacks callbacks : mBuilder.mCallbacks)
					callbacks.onConnected(null);
			} else {
				PendingIntent chooser = PendingIntent.getActivity(getContext(), 0, AccountManager.newChooseAccountIntent(
						null, null, new String[] { "com.google" }, null, null, null, null), PendingIntent.FLAG_IMMUTABLE);
				ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser);
				for (OnConnectionFailedListener listener : mBuilder.mFailedListeners)
					listener.onConnectionFailed(result);
			}
		});
	}

	public void disconnect() {
		mConnecting = false;
		mConnectedAccount = null;
	}

	private String deviceAccount() {
		if (mSignedOut)
			return null;
		String wanted = mBuilder.mAccountName;
		for (Account account : AccountManager.get(getContext()).getAccountsByType("com.google"))
			if (wanted != null && !wanted.isEmpty() ? account.name.equals(wanted) : !sSignedOut)
				return account.name;
		return null;
	}
}
