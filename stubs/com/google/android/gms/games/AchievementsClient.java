/*
 * Stand-in for Play Games' AchievementsClient: the in-memory game service keeps each player's
 * unlocked and incremented achievements and loads them back.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    private static final Map<String, Map<String, Achievement>> byPlayer = new HashMap<>();

    private final Map<String, Achievement> achievements;

    AchievementsClient(GoogleSignInAccount account) {
        achievements = byPlayer.computeIfAbsent(account.getId(), id -> new LinkedHashMap<>());
    }

    public void unlock(String id) {
        Achievement old = achievements.get(id);
        achievements.put(id, new Achievement(id, old != null ? old.getType() : Achievement.TYPE_STANDARD,
                Achievement.STATE_UNLOCKED, old != null ? old.getCurrentSteps() : 0));
    }

    /**
     * Here steps grow without limit and the state never changes, whereas Play Games caps steps at
     * the achievement's total and unlocks it on reaching that total.
     */
    public void increment(String id, int numSteps) {
        Achievement old = achievements.get(id);
        achievements.put(id, new Achievement(id, Achievement.TYPE_INCREMENTAL,
                old != null ? old.getState() : Achievement.STATE_REVEALED, (old != null ? old.getCurrentSteps() : 0) + numSteps));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements.values()))));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
