// Stand-in for the Facebook SDK 3.x token cache in shared preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

public class SharedPreferencesTokenCachingStrategy {
	private static final String KEY = "com.facebook.TokenCachingStrategy.";
	private final SharedPreferences prefs;

	public SharedPreferencesTokenCachingStrategy(Context context) {
		prefs = context.getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY", Context.MODE_PRIVATE);
	}

	/** The cached token, expiration and last refresh dates (ms), permissions and source; empty when none is cached. */
	public Bundle load() {
		Bundle bundle = new Bundle();
		if (prefs.contains(KEY + "Token")) {
			bundle.putString(KEY + "Token", prefs.getString(KEY + "Token", null));
			bundle.putLong(KEY + "ExpirationDate", prefs.getLong(KEY + "ExpirationDate", 0));
			bundle.putLong(KEY + "LastRefreshDate", prefs.getLong(KEY + "LastRefreshDate", 0));
			String permissions = prefs.getString(KEY + "Permissions", "");
			bundle.putStringArrayList(KEY + "Permissions", new ArrayList<String>(
					permissions.isEmpty() ? new ArrayList<String>() : Arrays.asList(permissions.split(","))));
			bundle.putSerializable(KEY + "AccessTokenSource", AccessTokenSource.valueOf(prefs.getString(KEY + "AccessTokenSource", "WEB_VIEW")));
		}
		return bundle;
	}

	/**
	 * Takes an AccessToken and is package-private here, while the SDK's save takes a Bundle and is
	 * public.
	 */
	void save(AccessToken token) {
		prefs.edit().putString(KEY + "Token", token.token).putLong(KEY + "ExpirationDate", token.expires.getTime())
				.putLong(KEY + "LastRefreshDate", token.lastRefresh.getTime())
				.putString(KEY + "Permissions", token.permissions == null ? "" : String.join(",", token.permissions))
				.putString(KEY + "AccessTokenSource", token.source.name()).commit();
	}

	public void clear() {
		prefs.edit().clear().commit();
	}
}
