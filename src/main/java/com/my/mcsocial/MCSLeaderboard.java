/*
 * Wraps a Play Games Leaderboard and reads its id and display name from the wrapped object on each
 * call.
 */
package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.Leaderboard;

/** A Google Play Games leaderboard. */
public class MCSLeaderboard {

    private final Leaderboard mLeaderboard;

    MCSLeaderboard(Leaderboard leaderboard) {
        mLeaderboard = leaderboard;
    }

    public String leaderboardId() {
        return mLeaderboard.getLeaderboardId();
    }

    public String name() {
        return mLeaderboard.getDisplayName();
    }
}
