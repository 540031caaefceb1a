// Stand-in for the VK SDK 1.x access token, kept in shared preferences as its URL form.
package com.vk.sdk;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

public class VKAccessToken {
	public String accessToken;
	public String secret;
	public String userId;
	/** Creation time in ms; expiresIn in seconds, 0 for a token that never expires. */
	public long created;
	public int expiresIn;

	public boolean isExpired() {
		return expiresIn > 0 && expiresIn * 1000L + created < System.currentTimeMillis();
	}

	/** From "access_token=..&expires_in=..&user_id=..&secret=..[&created=..]"; null without a token. */
	public static VKAccessToken tokenFromUrlString(String urlString) {
		Uri uri = Uri.parse("vk://token?" + urlString);
		if (urlString == null || uri.getQueryParameter("access_token") == null)
			return null;
		VKAccessToken token = new VKAccessToken();
		token.accessToken = uri.getQueryParameter("access_token");
		token.secret = uri.getQueryParameter("secret");
		token.userId = uri.getQueryParameter("user_id");
		String expiresIn = uri.getQueryParameter("expires_in"), created = uri.getQueryParameter("created");
		token.expiresIn = expiresIn == null ? 0 : Integer.parseInt(expiresIn);
		token.created = created == null ? System.currentTimeMillis() : Long.parseLong(created);
		return token;
	}

	public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
		return tokenFromUrlString(PreferenceManager.getDefaultSharedPreferences(context).getString(key, null));
	}

	public void saveTokenToSharedPreferences(Context context, String key) {
		String url = "access_token=" + Uri.encode(accessToken) + "&expires_in=" + expiresIn + "&created=" + created
				+ (userId != null ? "&user_id=" + Uri.encode(userId) : "") + (secret != null ? "&secret=" + Uri.encode(secret) : "");
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, url).commit();
	}
}
