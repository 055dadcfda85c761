/*
 * Stand-in for Play Games' AchievementBuffer.
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.games.InMemoryBuffer;

import java.util.List;

public class AchievementBuffer extends InMemoryBuffer<Achievement> {
    public AchievementBuffer(List<Achievement> achievements) {
        super(achievements);
    }
}
