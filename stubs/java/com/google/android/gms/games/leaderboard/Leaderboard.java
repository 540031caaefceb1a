// Stand-in for Play Games' Leaderboard: a leaderboard's id and name in the Google store.
package com.google.android.gms.games.leaderboard;

public final class Leaderboard {
	private final String mId;
	private final String mName;

	Leaderboard(String id, String name) {
		mId = id;
		mName = name;
	}

	public String getLeaderboardId() {
		return mId;
	}

	public String getDisplayName() {
		return mName;
	}
}
