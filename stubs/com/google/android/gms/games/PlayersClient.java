/*
 * Stand-in for Play Games' PlayersClient: the signed-in player, and an empty friends list (the
 * in-memory game service knows no social graph).
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(Games.player(account));
    }

    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(List.of())));
    }
}
