/*
 * Each user's values are stored under keys that start with the user id, so one preferences file
 * holds several users; saveInfo writes both values, and tryGetInfo reads them back as an Info.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

/** The support page's token and ticket notify URL, saved per user. */
public class MRGSMyComSupport {
	private static final String PREFERENCE_NAME = "com.my.mcsocial.support_preferences";

	public static class Info {
		public final String userId;
		public final String token;
		public final String notifyUrl;

		public Info(String userId, String token, String notifyUrl) {
			this.userId = userId;
			this.token = token;
			this.notifyUrl = notifyUrl;
		}
	}

	public static void saveInfo(Context context, Info info) {
		// For user u1 the keys are u1.token and u1.notifyUrl.
		context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
				.putString(info.userId + ".token", info.token).putString(info.userId + ".notifyUrl", info.notifyUrl).apply();
	}

	/** The info saved for userId, or null when none is. */
	public static Info tryGetInfo(Context context, String userId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Only the token key decides whether anything was saved; a missing notify URL then reads
		// as "".
		if (userId == null || !prefs.contains(userId + ".token"))
			return null;
		return new Info(userId, prefs.getString(userId + ".token", null), prefs.getString(userId + ".notifyUrl", ""));
	}
}
