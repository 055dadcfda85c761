/*
 * A process-wide singleton handles Google sign-in and permission consent for one activity.
 * initializeInstance must run first: it stores the activity and builds the sign-in client, and
 * before that authenticate reports failure and the account getters give nothing. authenticate
 * tries silent sign-in and, when that fails and the call is interactive, starts the sign-in
 * screen. The screen's answer, like the consent screen's, returns through getActivityListener(),
 * which must be added to LLActivity's handlers. Sign-in outcomes go to the one listener from
 * setListener; permission outcomes go to the listener of the pending request.
 */
package com.beldavel.LLSocialGPGS.util;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLPermissionListener;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLSignInListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Google Sign-In for Play Games: silent sign-in first, the sign-in screen when that fails and the
 * attempt is interactive, and the consent screen for further permissions. The screens' results
 * arrive through the activity listener that LLActivity is given.
 */
public class LLGoogleSignInConnector {
    private static final String TAG = "LLGoogleSignInConnector";
    /**
     * The two request codes let the activity listener tell sign-in results from consent results
     * and pass on everything else.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_PERMISSION = 9002;

    /**
     * Static and read only in initializeInstance, so a value set afterwards has no effect until
     * the next initialization.
     */
    private static String _webClientId;

    private Activity _activity;
    private GoogleSignInClient _signInClient;
    private ILLSignInListener _listener;
    private boolean _isConnecting;
    private LLGooglePermission _requestedPermission;
    private ILLPermissionListener _permissionListener;

    private final ActivityListenerImpl _activityListener = new ActivityListenerImpl() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // The sign-in result is always taken, even when it failed, and is reported through the
            // same path as a silent sign-in.
            if (requestCode == RC_SIGN_IN) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                LLCustomDebug.logDebug(TAG, "Sign-in screen result: " + (task.isSuccessful() ? "signed in" : task.getException()));
                onSignInResult(task.isSuccessful());
                return true;
            }
            // A consent result is taken only while a request is pending; otherwise it is passed on
            // to the other handlers.
            if (requestCode == RC_PERMISSION && _permissionListener != null) {
                ILLPermissionListener listener = _permissionListener;
                // The pending listener is cleared before it is called, so the same result is never
                // reported twice and the listener may start a new request.
                _permissionListener = null;
                if (resultCode == Activity.RESULT_OK) {
                    // The returned task is not awaited; the permission answer comes from rereading
                    // the last signed-in account just below.
                    GoogleSignIn.getSignedInAccountFromIntent(data);
                }
                listener.onComplete(hasPermission(_requestedPermission));
                return true;
            }
            return false;
        }
    };

    private LLGoogleSignInConnector() {
    }

    private static class Singleton {
        /**
         * The holder class is loaded on the first getInstance(), so the instance is created then,
         * once.
         */
        private static final LLGoogleSignInConnector instance = new LLGoogleSignInConnector();
    }

    public static LLGoogleSignInConnector getInstance() {
        return Singleton.instance;
    }

    /**
     * Asks the sign-in for a server auth code for this web client id; call before
     * initializeInstance.
     */
    public static void requestServerAuthCode(String webClientId) {
        _webClientId = webClientId;
    }

    public static void initializeInstance(Activity activity) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // Without a web client id the options ask for no server auth code, and getServerAuthCode
        // later returns "".
        if (_webClientId != null) {
            builder.requestServerAuthCode(_webClientId);
        }
        LLGoogleSignInConnector instance = getInstance();
        instance._activity = activity;
        instance._signInClient = GoogleSignIn.getClient(activity, builder.build());
    }

    public ActivityListenerImpl getActivityListener() {
        return _activityListener;
    }

    public void setListener(ILLSignInListener listener) {
        _listener = listener;
    }

    public void authenticate(final boolean interactive) {
        // Before initializeInstance there is no client, so the listener hears false at once.
        if (_signInClient == null) {
            onSignInResult(false);
            return;
        }
        // Stays true until onSignInResult, which in the interactive case is not until the sign-in
        // screen's result comes back.
        _isConnecting = true;
        // The listener is tied to the activity, so Play Services drops it if the activity stops
        // before the task completes.
        _signInClient.silentSignIn().addOnCompleteListener(_activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    LLCustomDebug.logDebug(TAG, "Silent sign-in succeeded");
                    onSignInResult(true);
                } else if (interactive) {
                    LLCustomDebug.logDebug(TAG, "Silent sign-in failed, starting the sign-in screen");
                    // Nothing is reported yet; the outcome comes later through the activity
                    // listener under RC_SIGN_IN.
                    _activity.startActivityForResult(_signInClient.getSignInIntent(), RC_SIGN_IN);
                } else {
                    onSignInResult(false);
                }
            }
        });
    }

    public boolean isConnecting() {
        return _isConnecting;
    }

    public boolean isSignedIn() {
        return getLastSignedInAccount() != null;
    }

    public GoogleSignInAccount getLastSignedInAccount() {
        // Returns null before initializeInstance as well as when nobody is signed in.
        return _activity != null ? GoogleSignIn.getLastSignedInAccount(_activity) : null;
    }

    public void signOut() {
        if (_signInClient != null) {
            LLCustomDebug.logDebug(TAG, "Sign out");
            _signInClient.signOut();
        }
    }

    public String getServerAuthCode() {
        GoogleSignInAccount account = getLastSignedInAccount();
        String code = account != null ? account.getServerAuthCode() : null;
        // Gives "" instead of null when nobody is signed in or no code was requested.
        return code != null ? code : "";
    }

    public boolean hasPermission(LLGooglePermission permission) {
        GoogleSignInAccount account = getLastSignedInAccount();
        return account != null && GoogleSignIn.hasPermissions(account, permission.getScope());
    }

    /**
     * Shows the consent screen unless the permission is already granted; signed out, the
     * listener gets false.
     */
    public void requestPermission(LLGooglePermission permission, ILLPermissionListener listener) {
        GoogleSignInAccount account = getLastSignedInAccount();
        // Signed out, the listener gets false; signed in with the scope already granted, it gets
        // true, and no screen is shown in either case.
        if (account == null || hasPermission(permission)) {
            listener.onComplete(account != null);
            return;
        }
        // Both are kept for the consent result; a second request before that result replaces the
        // first, and only the newer listener is answered.
        _requestedPermission = permission;
        _permissionListener = listener;
        GoogleSignIn.requestPermissions(_activity, RC_PERMISSION, account, permission.getScope());
    }

    private void onSignInResult(boolean signedIn) {
        _isConnecting = false;
        if (_listener != null) {
            _listener.onComplete(signedIn);
        }
    }
}
