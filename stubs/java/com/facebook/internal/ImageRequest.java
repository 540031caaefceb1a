// Stand-in for the Facebook SDK 3.x image request helper (profile picture address).
package com.facebook.internal;

import android.net.Uri;

import java.net.URISyntaxException;

public class ImageRequest {
	public static Uri getProfilePictureUrl(String userId, int width, int height) throws URISyntaxException {
		if (userId == null || userId.isEmpty())
			throw new URISyntaxException(String.valueOf(userId), "No user id");
		return Uri.parse("https://graph.facebook.com/" + userId + "/picture").buildUpon()
				.appendQueryParameter("width", String.valueOf(width)).appendQueryParameter("height", String.valueOf(height)).build();
	}
}
