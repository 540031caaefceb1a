// Stand-in for Play Games' Player: a user of the social store (users "gplus:<id>": name or first and last name, photo,
// photo_big).
package com.google.android.gms.games;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;

import localservices.GoogleServer;

public final class Player {
	private final String mId;
	private final Map<String, String> mFields;

	public Player(String id, Map<String, String> fields) {
		mId = id;
		mFields = fields == null ? Collections.<String, String>emptyMap() : fields;
	}

	public String getPlayerId() {
		return mId;
	}

	public String getDisplayName() {
		return GoogleServer.displayName(mFields);
	}

	public boolean hasIconImage() {
		return mFields.get("photo") != null;
	}

	public Uri getIconImageUri() {
		return hasIconImage() ? Uri.parse(mFields.get("photo")) : null;
	}

	public boolean hasHiResImage() {
		return mFields.get("photo_big") != null;
	}

	public Uri getHiResImageUri() {
		return hasHiResImage() ? Uri.parse(mFields.get("photo_big")) : null;
	}
}
