/*
 * Stand-in for Play Games' LeaderboardsClient: the in-memory game service keeps every submitted
 * score per leaderboard and loads each player's best for the time span, ranked highest first
 * (top rows, or the rows around the signed-in player).
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Map<String, List<LeaderboardScore>> submitted = new HashMap<>();

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        public void release() {
            scores.release();
        }
    }

    public void submitScore(String leaderboardId, long score) {
        submitted.computeIfAbsent(leaderboardId, id -> new ArrayList<>())
                .add(new LeaderboardScore(0, score, System.currentTimeMillis(), Games.player(account)));
    }

    /**
     * Here leaderboardCollection is ignored and every submitter is ranked, whereas Play Games
     * limits the rows to the chosen collection, such as friends.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        List<LeaderboardScore> ranked = ranked(leaderboardId, span);
        return result(ranked, 0, maxResults);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        List<LeaderboardScore> ranked = ranked(leaderboardId, span);
        int own = -1;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getScoreHolder().getPlayerId().equals(account.getId())) {
                own = i;
            }
        }
        if (own < 0) {
            return result(ranked, 0, 0);
        }
        return result(ranked, Math.max(0, Math.min(own - (maxResults - 1) / 2, ranked.size() - maxResults)), maxResults);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    private static Task<AnnotatedData<LeaderboardScores>> result(List<LeaderboardScore> ranked, int from, int count) {
        List<LeaderboardScore> rows = ranked.subList(from, Math.max(from, Math.min(ranked.size(), from + count)));
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(rows))));
    }

    /** Each player's best score within the span, highest first, earlier first on a tie. */
    private static List<LeaderboardScore> ranked(String leaderboardId, int span) {
        // Here the daily and weekly spans are rolling windows counted back from now, whereas Play
        // Games resets those leaderboards at fixed times.
        long since = span == LeaderboardVariant.TIME_SPAN_DAILY ? System.currentTimeMillis() - DAY
                : span == LeaderboardVariant.TIME_SPAN_WEEKLY ? System.currentTimeMillis() - 7 * DAY : Long.MIN_VALUE;
        Map<String, LeaderboardScore> best = new HashMap<>();
        for (LeaderboardScore score : submitted.getOrDefault(leaderboardId, List.of())) {
            LeaderboardScore old = best.get(score.getScoreHolder().getPlayerId());
            if (score.getTimestampMillis() >= since && (old == null || score.getRawScore() > old.getRawScore())) {
                best.put(score.getScoreHolder().getPlayerId(), score);
            }
        }
        List<LeaderboardScore> sorted = new ArrayList<>(best.values());
        sorted.sort((a, b) -> a.getRawScore() != b.getRawScore() ? Long.compare(b.getRawScore(), a.getRawScore())
                : Long.compare(a.getTimestampMillis(), b.getTimestampMillis()));
        List<LeaderboardScore> ranked = new ArrayList<>();
        for (LeaderboardScore score : sorted) {
            ranked.add(new LeaderboardScore(ranked.size() + 1, score.getRawScore(), score.getTimestampMillis(), score.getScoreHolder()));
        }
        return ranked;
    }
}
