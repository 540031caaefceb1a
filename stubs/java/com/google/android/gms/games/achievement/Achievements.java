// Stand-in for Play Games' achievements API over the Google store's achievements: an unlock stays unlocked, steps
// only grow up to the total, which unlocks an incremental achievement.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localservices.GoogleServer;

public final class Achievements {
	public static final class LoadAchievementsResult {
		private final AchievementBuffer mAchievements;

		LoadAchievementsResult(AchievementBuffer achievements) {
			mAchievements = achievements;
		}

		public Status getStatus() {
			// This stub always reports success, while Play Games gives the load's real status.
			return new Status(0);
		}

		public AchievementBuffer getAchievements() {
			return mAchievements;
		}
	}

	public static final class UpdateAchievementResult {
		private final Status mStatus;
		private final String mId;

		UpdateAchievementResult(Status status, String id) {
			mStatus = status;
			mId = id;
		}

		public Status getStatus() {
			return mStatus;
		}

		public String getAchievementId() {
			return mId;
		}
	}

	/** Play Games' status codes for an unknown achievement and for steps given to a standard one. */
	private static final int UNKNOWN = 3001, NOT_INCREMENTAL = 3002;
	/** The steps of an unlock: all of them. */
	private static final int ALL = Integer.MAX_VALUE;

	public Achievements() {
	}

	/**
	 * This stub ignores forceReload, while Play Games uses it to force a fresh load over the
	 * network instead of cached data.
	 */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		List<Achievement> list = new ArrayList<Achievement>();
		synchronized (GoogleServer.achievements) {
			for (Map.Entry<String, Map<String, String>> e : GoogleServer.achievements.entrySet())
				list.add(new Achievement(e.getKey(), new HashMap<String, String>(e.getValue())));
		}
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new AchievementBuffer(list)));
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		return update(id, false, ALL, false);
	}

	public PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id) {
		return update(id, false, 0, false);
	}

	public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
		return update(id, true, numSteps, true);
	}

	public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
		return update(id, false, numSteps, true);
	}

	/** Reveals the achievement and raises its steps to steps (added when add), unlocking it at the total. */
	private static PendingResult<UpdateAchievementResult> update(String id, boolean add, int steps, boolean incremental) {
		// This stub keeps one copy of each achievement's progress for all accounts and ignores the
		// client, while Play Games keeps each player's progress apart.
		Map<String, String> a = GoogleServer.achievements.get(id);
		int code = 0;
		if (a == null)
			code = UNKNOWN;
		else
			synchronized (a) {
				int total = Achievement.number(a.get("total_steps"), 0);
				int current = Achievement.number(a.get("current_steps"), 0);
				int state = Achievement.number(a.get("state"), Achievement.STATE_REVEALED);
				if (incremental && total == 0)
					code = NOT_INCREMENTAL;
				else {
					long wanted = add ? (long) current + steps : steps;
					if (total > 0)
						a.put("current_steps", String.valueOf(Math.max(current, Math.min(total, wanted))));
					boolean unlocked = state == Achievement.STATE_UNLOCKED || steps == ALL
							|| total > 0 && wanted >= total;
					a.put("state", String.valueOf(unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
				}
			}
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(code), id));
	}
}
