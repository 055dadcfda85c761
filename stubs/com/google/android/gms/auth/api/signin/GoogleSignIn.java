/*
 * Stand-in for Google Sign-In (play-services-auth), which signs in only through Google Play
 * services on a device. Plain and in memory: no account until a player signs in through the
 * sign-in screen, whose result (an Intent with the account name under "authAccount", and
 * optionally "displayName") the host hands back; a scope is granted when its consent screen is
 * answered with RESULT_OK and its own intent.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class GoogleSignIn {
    /** The consent screen's action; its intent carries "authAccount" and the scopes under "scopes". */
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.GOOGLE_SIGN_IN_CONSENT";
    private static final String EXTRA_DISPLAY_NAME = "displayName";
    private static final String EXTRA_SCOPES = "scopes";

    static GoogleSignInAccount signedIn;
    private static GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions signInOptions) {
        options = signInOptions;
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        String[] uris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            uris[i] = scopes[i].getScopeUri();
        }
        activity.startActivityForResult(new Intent(ACTION_CONSENT)
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.getEmail())
                .putExtra(EXTRA_DISPLAY_NAME, account.getDisplayName())
                .putExtra(EXTRA_SCOPES, uris), requestCode);
    }

    /**
     * The account of a sign-in or consent screen's result; a cancelled screen (no data) fails.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        Set<Scope> scopes = new HashSet<>(options.scopes);
        if (signedIn != null && signedIn.getEmail().equals(email)) {
            scopes.addAll(signedIn.grantedScopes);
        }
        String[] granted = data.getStringArrayExtra(EXTRA_SCOPES);
        for (int i = 0; granted != null && i < granted.length; i++) {
            scopes.add(new Scope(granted[i]));
        }
        String displayName = data.getStringExtra(EXTRA_DISPLAY_NAME);
        return Tasks.forResult(signIn(email, displayName != null ? displayName : email.split("@")[0], scopes));
    }

    static GoogleSignInAccount signIn(String email, String displayName, Set<Scope> scopes) {
        // A random code, unlike the library's, which Google's server issues.
        String serverAuthCode = options.serverClientId != null ? UUID.randomUUID().toString() : null;
        // Derived from the email's hash, so the same email always gets the same id. Play services
        // gives the account's Google id instead.
        String id = String.valueOf(email.hashCode() & Integer.MAX_VALUE);
        signedIn = new GoogleSignInAccount(id, email, displayName, serverAuthCode, scopes);
        return signedIn;
    }
}
