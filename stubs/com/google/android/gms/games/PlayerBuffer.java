/*
 * Stand-in for Play Games' PlayerBuffer.
 */
package com.google.android.gms.games;

import java.util.List;

public class PlayerBuffer extends InMemoryBuffer<Player> {
    public PlayerBuffer(List<Player> players) {
        super(players);
    }
}
