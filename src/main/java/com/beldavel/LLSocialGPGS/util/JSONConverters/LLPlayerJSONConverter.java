/*
 * Turns a Play Games player into a JSON object; the string form is for callers and the object form
 * is shared with the leaderboard converter.
 */
package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.android.gms.games.Player;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player as JSON: {"playerId", "displayName"}; "" for a null player.
 */
public class LLPlayerJSONConverter {
    public String toJSON(Player player) {
        JSONObject json = toJSONObject(player);
        return json != null ? json.toString() : "";
    }

    /**
     * Returns null rather than an empty object for a null player, which is what lets callers tell
     * the two cases apart.
     */
    JSONObject toJSONObject(Player player) {
        if (player == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("playerId", player.getPlayerId());
            json.put("displayName", player.getDisplayName());
        } catch (JSONException ignored) {
        }
        return json;
    }
}
