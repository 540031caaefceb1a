// Stand-in for Play Games' players API: the players are the Google+ people of the social store, the current one the
// person of the connected account.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localservices.GoogleServer;

public final class Players {
	public static final class LoadPlayersResult {
		private final PlayerBuffer mPlayers;

		LoadPlayersResult(PlayerBuffer players) {
			mPlayers = players;
		}

		public PlayerBuffer getPlayers() {
			return mPlayers;
		}
	}

	Players() {
	}

	public Player getCurrentPlayer(GoogleApiClient client) {
		String id = GoogleServer.personId(client.getAccountName());
		return id == null ? null : new Player(id, GoogleServer.person(id));
	}

	public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
		List<Player> found = new ArrayList<Player>();
		Map<String, String> fields = GoogleServer.person(playerId);
		if (fields != null)
			found.add(new Player(playerId, fields));
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(new PlayerBuffer(found)));
	}
}
