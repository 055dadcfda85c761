/*
 * Stand-in for Play Games' LeaderboardScoreBuffer.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.InMemoryBuffer;

import java.util.List;

public class LeaderboardScoreBuffer extends InMemoryBuffer<LeaderboardScore> {
    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        super(scores);
    }
}
