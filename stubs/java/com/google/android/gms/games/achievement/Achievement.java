// Stand-in for Play Games' Achievement: a copy of an achievement's fields in the Google store (name, description,
// total_steps for an incremental one, current_steps, state).
package com.google.android.gms.games.achievement;

import java.util.Map;

public final class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String mId;
	private final Map<String, String> mFields;

	Achievement(String id, Map<String, String> fields) {
		mId = id;
		mFields = fields;
	}

	public String getAchievementId() {
		return mId;
	}

	public String getName() {
		return mFields.get("name");
	}

	public String getDescription() {
		return mFields.get("description");
	}

	public int getType() {
		return getTotalSteps() > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
	}

	public int getState() {
		return number(mFields.get("state"), STATE_REVEALED);
	}

	public int getCurrentSteps() {
		return number(mFields.get("current_steps"), 0);
	}

	public int getTotalSteps() {
		return number(mFields.get("total_steps"), 0);
	}

	static int number(String value, int absent) {
		return value == null ? absent : Integer.parseInt(value);
	}
}
