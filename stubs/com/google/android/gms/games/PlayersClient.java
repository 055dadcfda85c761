/*
 * Stand-in for Play Games' PlayersClient: the signed-in player, and the friends that the host's
 * own makeFriends call gave that account (none until then).
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayersClient {
    private static final Map<String, List<Player>> friendsByEmail = new HashMap<>();

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** The host's own call: these players become friends of the account with this email. */
    public static void makeFriends(String accountEmail, Player... friends) {
        friendsByEmail.computeIfAbsent(accountEmail, email -> new ArrayList<>()).addAll(Arrays.asList(friends));
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(Games.player(account));
    }

    /**
     * The page size is ignored and every friend comes at once, unlike Play Games, which loads
     * friends in pages.
     */
    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(friendsByEmail.getOrDefault(account.getEmail(), List.of()))));
    }
}
