// Stand-in for Play Games' LeaderboardScoreBuffer: one page of a leaderboard's ranking, from position start.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class LeaderboardScoreBuffer extends DataBuffer<LeaderboardScore> {
	final String mLeaderboardId;
	final int mStart;

	LeaderboardScoreBuffer(String leaderboardId, int start, List<LeaderboardScore> items) {
		super(items);
		mLeaderboardId = leaderboardId;
		mStart = start;
	}
}
