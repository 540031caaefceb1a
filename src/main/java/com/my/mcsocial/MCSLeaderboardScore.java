package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

/**
 * A player's score in a leaderboard. The current player may have none: then rank() and score()
 * give -1 and user() null.
 */
public class MCSLeaderboardScore {

    private final LeaderboardScore mScore;

    MCSLeaderboardScore(LeaderboardScore score) {
        mScore = score;
    }

    /** 1 is the best. */
    public long rank() {
        return mScore != null ? mScore.getRank() : -1;
    }

    public long score() {
        return mScore != null ? mScore.getRawScore() : -1;
    }

    public MCSUser user() {
        return mScore != null ? MCSGoogleGamesUser.fromPlayer(mScore.getScoreHolder()) : null;
    }
}
