// Stand-in for Google Play Games in Google Play services: the API, its options and scope, the players, achievements
// and leaderboards APIs, and sign-out.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
	public static final class GamesOptions {
		public static final class Builder {
			/**
			 * This stub ignores the flag, while Play Games uses it to choose whether a popup shows
			 * while connecting.
			 */
			public Builder setShowConnectingPopup(boolean showConnectingPopup) {
				return this;
			}

			public GamesOptions build() {
				return new GamesOptions();
			}
		}

		public static Builder builder() {
			return new Builder();
		}
	}

	public static final Api<GamesOptions> API = new Api<GamesOptions>();
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();

	private Games() {
	}

	public static String getCurrentAccountName(GoogleApiClient client) {
		return client.getAccountName();
	}

	public static PendingResult<Status> signOut(GoogleApiClient client) {
		client.clearDefaultAccount();
		return new PendingResult<Status>(new Status(0));
	}
}
