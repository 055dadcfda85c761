/*
 * Turns an achievement buffer into a JSON array string, one object per entry in buffer order; an
 * empty buffer gives "[]".
 */
package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Achievements as a JSON array of {"achievementId", "name", "type", "state", "currentSteps"}.
 */
public class LLAchievementJSONConverter {
    public String toJSON(AchievementBuffer buffer) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < buffer.getCount(); i++) {
            Achievement achievement = buffer.get(i);
            JSONObject json = new JSONObject();
            try {
                json.put("achievementId", achievement.getAchievementId());
                json.put("name", achievement.getName());
                json.put("type", achievement.getType());
                json.put("state", achievement.getState());
                // Only incremental achievements report their step count; every other type gets 0.
                json.put("currentSteps", achievement.getType() == Achievement.TYPE_INCREMENTAL ? achievement.getCurrentSteps() : 0);
            } catch (JSONException ignored) {
            }
            // The object is added even when a put threw, so each buffer entry still yields one
            // element, possibly with fields missing.
            array.put(json);
        }
        return array.toString();
    }
}
