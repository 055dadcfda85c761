/*
 * Turns a leaderboard score buffer into a JSON array string, one object per score in buffer order,
 * with the score holder built by the player converter.
 */
package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scores as a JSON array of {"rank", "displayRank", "rawScore", "displayScore", "timestamp",
 * "scoreHolder": the player's JSON}.
 */
public class LLLeaderboardScoreJSONConverter {
    /**
     * Reuses the package-level toJSONObject, which gives a nested object rather than a string.
     */
    private final LLPlayerJSONConverter playerConverter = new LLPlayerJSONConverter();

    public String toJSON(LeaderboardScoreBuffer buffer) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < buffer.getCount(); i++) {
            LeaderboardScore score = buffer.get(i);
            JSONObject json = new JSONObject();
            try {
                json.put("rank", score.getRank());
                json.put("displayRank", score.getDisplayRank());
                json.put("rawScore", score.getRawScore());
                json.put("displayScore", score.getDisplayScore());
                json.put("timestamp", score.getTimestampMillis());
                // A null holder makes toJSONObject return null, and putting null in an org.json
                // object removes the key, so such a score has no "scoreHolder" field.
                json.put("scoreHolder", playerConverter.toJSONObject(score.getScoreHolder()));
            } catch (JSONException ignored) {
            }
            array.put(json);
        }
        return array.toString();
    }
}
