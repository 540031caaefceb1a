// Stand-in for Play Games' ScoreSubmissionData: the leaderboard a score went to.
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData {
	private final String mLeaderboardId;

	ScoreSubmissionData(String leaderboardId) {
		mLeaderboardId = leaderboardId;
	}

	public String getLeaderboardId() {
		return mLeaderboardId;
	}
}
