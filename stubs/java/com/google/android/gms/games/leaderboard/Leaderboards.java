// Stand-in for Play Games' leaderboards API over the Google store: each player's best score counts, ranked from the
// highest; time spans and collections are not told apart.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import localservices.GoogleServer;

public final class Leaderboards {
	public static final class LeaderboardMetadataResult {
		private final LeaderboardBuffer mLeaderboards;

		LeaderboardMetadataResult(LeaderboardBuffer leaderboards) {
			mLeaderboards = leaderboards;
		}

		public Status getStatus() {
			// This stub always reports success, while Play Games gives the load's real status.
			return new Status(0);
		}

		public LeaderboardBuffer getLeaderboards() {
			return mLeaderboards;
		}
	}

	public static final class SubmitScoreResult {
		private final Status mStatus;
		private final ScoreSubmissionData mScoreData;

		SubmitScoreResult(Status status, ScoreSubmissionData scoreData) {
			mStatus = status;
			mScoreData = scoreData;
		}

		public Status getStatus() {
			return mStatus;
		}

		public ScoreSubmissionData getScoreData() {
			return mScoreData;
		}
	}

	public static final class LoadPlayerScoreResult {
		private final Status mStatus;
		private final LeaderboardScore mScore;

		LoadPlayerScoreResult(Status status, LeaderboardScore score) {
			mStatus = status;
			mScore = score;
		}

		public Status getStatus() {
			return mStatus;
		}

		/** The current player's score, null when the player has none. */
		public LeaderboardScore getScore() {
			return mScore;
		}
	}

	public static final class LoadScoresResult {
		private final Status mStatus;
		private final Leaderboard mLeaderboard;
		private final LeaderboardScoreBuffer mScores;

		LoadScoresResult(Status status, Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
			mStatus = status;
			mLeaderboard = leaderboard;
			mScores = scores;
		}

		public Status getStatus() {
			return mStatus;
		}

		public Leaderboard getLeaderboard() {
			return mLeaderboard;
		}

		public LeaderboardScoreBuffer getScores() {
			return mScores;
		}
	}

	/** Status codes for an unknown leaderboard and for a client that has no player. */
	private static final int UNKNOWN = 10, SIGN_IN_REQUIRED = 4;

	public Leaderboards() {
	}

	/**
	 * This stub ignores forceReload, while Play Games uses it to force a fresh load instead of
	 * cached data.
	 */
	public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload) {
		List<Leaderboard> list = new ArrayList<Leaderboard>();
		synchronized (GoogleServer.leaderboards) {
			for (Map.Entry<String, String> e : GoogleServer.leaderboards.entrySet())
				list.add(new Leaderboard(e.getKey(), e.getValue()));
		}
		return new PendingResult<LeaderboardMetadataResult>(new LeaderboardMetadataResult(new LeaderboardBuffer(list)));
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
				.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
	}

	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
		String player = GoogleServer.personId(client.getAccountName());
		int code = !GoogleServer.leaderboards.containsKey(leaderboardId) ? UNKNOWN : player == null ? SIGN_IN_REQUIRED : 0;
		if (code == 0)
			GoogleServer.scores.computeIfAbsent(leaderboardId, id -> new ConcurrentHashMap<String, Long>())
					.merge(player, score, Math::max);
		return new PendingResult<SubmitScoreResult>(
				new SubmitScoreResult(new Status(code), new ScoreSubmissionData(leaderboardId)));
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
			String leaderboardId, int timeSpan, int collection) {
		String player = GoogleServer.personId(client.getAccountName());
		LeaderboardScore found = null;
		for (LeaderboardScore score : ranking(leaderboardId))
			if (score.getScoreHolder().getPlayerId().equals(player))
				found = score;
		Status status = new Status(GoogleServer.leaderboards.containsKey(leaderboardId) ? 0 : UNKNOWN);
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(status, found));
	}

	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int timeSpan,
			int collection, int maxResults, boolean forceReload) {
		// This stub never checks maxResults, while Play Games requires it to lie between 1 and 25.
		return page(leaderboardId, 0, maxResults);
	}

	/** The page around the current player's position (the top page when the player has no score). */
	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
			int timeSpan, int collection, int maxResults, boolean forceReload) {
		String player = GoogleServer.personId(client.getAccountName());
		List<LeaderboardScore> ranking = ranking(leaderboardId);
		int position = 0;
		for (int i = 0; i < ranking.size(); i++)
			if (ranking.get(i).getScoreHolder().getPlayerId().equals(player))
				position = i;
		return page(leaderboardId, Math.max(0, position - maxResults / 2), maxResults);
	}

	/** The page after (pageDirection 0) or before (1) the buffer's page. */
	public PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient client, LeaderboardScoreBuffer buffer,
			int maxResults, int pageDirection) {
		if (pageDirection == 0)
			return page(buffer.mLeaderboardId, buffer.mStart + buffer.getCount(), maxResults);
		int start = Math.max(0, buffer.mStart - maxResults);
		return page(buffer.mLeaderboardId, start, buffer.mStart - start);
	}

	private static PendingResult<LoadScoresResult> page(String leaderboardId, int start, int count) {
		String name = GoogleServer.leaderboards.get(leaderboardId);
		if (name == null)
			return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(UNKNOWN), null, null));
		List<LeaderboardScore> ranking = ranking(leaderboardId);
		int end = Math.min(ranking.size(), start + count);
		List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>(ranking.subList(Math.min(start, end), end));
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(0),
				new Leaderboard(leaderboardId, name), new LeaderboardScoreBuffer(leaderboardId, start, scores)));
	}

	private static List<LeaderboardScore> ranking(String leaderboardId) {
		List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>();
		Map<String, Long> scores = GoogleServer.scores.get(leaderboardId);
		if (scores != null)
			entries.addAll(scores.entrySet());
		// This stub always ranks the highest score first, while a Play Games leaderboard can be
		// set so that smaller scores rank better.
		entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		List<LeaderboardScore> ranking = new ArrayList<LeaderboardScore>();
		for (Map.Entry<String, Long> e : entries)
			ranking.add(new LeaderboardScore(ranking.size() + 1, e.getValue(), new Player(e.getKey(), GoogleServer.person(e.getKey()))));
		return ranking;
	}
}
