package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a leaderboard's scores. The buffer stays with it so that getMoreScores can page on
 * from it.
 */
public class MCSLeaderboardScoreList {

    private final String mLeaderboardId;
    private final LeaderboardScoreBuffer mBuffer;

    MCSLeaderboardScoreList(String leaderboardId, LeaderboardScoreBuffer buffer) {
        mLeaderboardId = leaderboardId;
        mBuffer = buffer;
    }

    public String leaderboardId() {
        return mLeaderboardId;
    }

    public List<MCSLeaderboardScore> scores() {
        List<MCSLeaderboardScore> scores = new ArrayList<MCSLeaderboardScore>(mBuffer.getCount());
        for (int i = 0; i < mBuffer.getCount(); ++i) {
            scores.add(new MCSLeaderboardScore(mBuffer.get(i)));
        }
        return scores;
    }

    LeaderboardScoreBuffer buffer() {
        return mBuffer;
    }
}
