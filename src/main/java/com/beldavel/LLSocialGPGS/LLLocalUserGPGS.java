/*
 * Keeps the signed-in Play Games player's profile and friend list as JSON strings that the static
 * entry points at the bottom hand out. initialize stores the activity and hooks a sign-in listener
 * into the sign-in connector. Each authenticate call queues its callback and starts sign-in only
 * when nothing is already running. When sign-in completes, the listener refreshes the
 * current-player JSON and then answers every queued callback. loadFriends fetches one page of
 * friends into the cached JSON, and the getters only return what the last successful load stored.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLSignInListener;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLPlayerJSONConverter;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class LLLocalUserGPGS {
    private static final String TAG = "LLLocalUserGPGS";

    /**
     * Set only by initialize and only for an LLActivity. It is held weakly so the singleton does
     * not keep a finished activity alive.
     */
    private WeakReference<Activity> _activity = null;

    private LLPlayerJSONConverter _playerJSONConverter;
    /**
     * Starts empty and is replaced on each successful current-player load. A failed load leaves
     * the previous value in place.
     */
    private String _currentPlayerJSON;
    /**
     * Starts empty and is replaced only when a friends load succeeds.
     */
    private String _friendsJSON;
    /**
     * Page size for the only friends request made, so the JSON holds at most this one page.
     */
    private static final int FRIENDS_PAGE_SIZE = 200;

    /**
     * True from the start of getCurrentPlayer until its completion. authenticate checks it so a
     * caller that arrives during the load does not start a second sign-in but waits for this
     * load's drain.
     */
    private boolean _isLoadingCurrentPlayer;

    /**
     * Pending authenticate answers in arrival order. Each entry is polled and answered exactly
     * once by the sign-in listener.
     */
    private Queue<BeldaVelCallbackProxy> _callbacksAuthenticate;

    /**
     * On success the player JSON is refreshed before anyone is answered, so a caller that reads it
     * in its callback sees the new data. On failure every waiter gets false.
     */
    private ILLSignInListener _signInListener = new ILLSignInListener() {
        @Override
        public void onComplete(boolean signedIn) {
            LLCustomDebug.logDebug(TAG, "Signed-in: " + signedIn);
            if (signedIn) {
                loadCurrentPlayerJSON(new Runnable() {
                    @Override
                    public void run() {
                        // Also runs when loadCurrentPlayerJSON returns early (no activity or not
                        // signed in), so the queued callbacks are answered with the sign-in state.
                        while (!_callbacksAuthenticate.isEmpty()){
                            BeldaVelCallbackProxy callback = _callbacksAuthenticate.poll();
                            callback.OnCallback(isAuthenticated());
                        }
                    }
                });
            } else {
                while (!_callbacksAuthenticate.isEmpty()){
                    BeldaVelCallbackProxy callback = _callbacksAuthenticate.poll();
                    callback.OnCallback(false);
                }
            }
        }
    };

    /**
     * Both strings start as "" so the getters have a value before any load has run.
     */
    private LLLocalUserGPGS() {
        LLCustomDebug.logDebug(TAG, "Create LLLocalUserGPGS");
        this._currentPlayerJSON = "";
        this._friendsJSON = "";
        this._playerJSONConverter = new LLPlayerJSONConverter();
        _callbacksAuthenticate = new LinkedList<>();
    }

    public static LLLocalUserGPGS getInstance(){
        return Singleton.getInstance();
    }

    /**
     * The instance is built when this holder class is first used, that is on the first getInstance
     * call, and JVM class initialization guarantees it is built once.
     */
    private static class Singleton{
        private static final LLLocalUserGPGS instance = new LLLocalUserGPGS();

        private static LLLocalUserGPGS getInstance() {
            return instance;
        }
    }

    /**
     * A non-LLActivity is ignored entirely: no activity is stored and no listener is set. The
     * server auth code is requested only for a non-null webClientId, and this happens before the
     * connector instance is initialized.
     */
    public void initialize (@NonNull Activity activity, String webClientId){
        LLCustomDebug.logDebug(TAG, "Initialize LLLocalUserGPGS with webClientId " + webClientId);
        if (activity instanceof LLActivity){
            _activity = new WeakReference<>(activity);
            ((LLActivity)activity).AddHandler(LLGoogleSignInConnector.getInstance().getActivityListener());

            if (webClientId != null) {
                LLGoogleSignInConnector.requestServerAuthCode(webClientId);
            }

            LLGoogleSignInConnector.initializeInstance(activity);
            LLGoogleSignInConnector.getInstance().setListener(_signInListener);
        }
    }

    /**
     * Every call queues one proxy. Sign-in is started only when the connector is not connecting
     * and no player load is running; otherwise the callback is answered by the flow already in
     * progress. For example, two quick calls queue two proxies and both are answered by one
     * onComplete.
     */
    private void authenticate(ILLLibSetCallback callback){
        BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbacksAuthenticate.add(callbackProxy);

        if (!LLGoogleSignInConnector.getInstance().isConnecting() && !_isLoadingCurrentPlayer) {
            LLGoogleSignInConnector.getInstance().authenticate(true);
        }
    }

    private boolean isAuthenticated() {
        return LLGoogleSignInConnector.getInstance().isSignedIn();
    }

    /**
     * Always reports false.
     */
    private boolean isUnderage() {
        return false;
    }

    private Activity getCurrentActivity(){
        return _activity.get();
    }

    /**
     * The converter's result is stored as is, so null is mapped to "".
     */
    private String getCurrentPlayerJSON(){
        return _currentPlayerJSON != null ? _currentPlayerJSON : "";
    }

    private void loadCurrentPlayerJSON(final Runnable callback) {
        // Returning early still runs the runnable, so waiting callbacks are answered.
        if (getCurrentActivity() == null || !LLGoogleSignInConnector.getInstance().isSignedIn()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // The flag is set before the asynchronous request so authenticate calls made meanwhile
        // only queue.
        this._isLoadingCurrentPlayer = true;

        PlayersClient playersClient = Games.getPlayersClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        playersClient.getCurrentPlayer()
                .addOnCompleteListener(getCurrentActivity(), new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(@NonNull Task<Player> task) {
                        // The flag is cleared before the callback runs, so an authenticate issued
                        // from a callback can start a new sign-in.
                        _isLoadingCurrentPlayer = false;
                        if (task.isSuccessful()) {
                            _currentPlayerJSON = _playerJSONConverter.toJSON(task.getResult());
                            LLCustomDebug.logDebug(TAG, "CurrentPlayer data: " + _currentPlayerJSON);
                        } else {
                            LLCustomDebug.logDebug(TAG, "Could not get CurrentPlayer with error: " + task.getException());
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
    }

    /**
     * Loads the player's friends as a JSON array of player JSON and answers true, or false when
     * signed out or the load fails.
     */
    private void loadFriends(ILLLibSetCallback callback){
        // The proxy is made first so the early exit also answers through it.
        final BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        if (getCurrentActivity() == null || !LLGoogleSignInConnector.getInstance().isSignedIn()) {
            callbackProxy.OnCallback(false);
            return;
        }

        PlayersClient playersClient = Games.getPlayersClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        playersClient.loadFriends(FRIENDS_PAGE_SIZE, false)
                .addOnCompleteListener(getCurrentActivity(), new OnCompleteListener<AnnotatedData<PlayerBuffer>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<PlayerBuffer>> task) {
                        // A failed task or a null buffer both lead to answering false.
                        PlayerBuffer buffer = task.isSuccessful() ? task.getResult().get() : null;
                        if (buffer != null) {
                            List<String> friends = new ArrayList<>();
                            for (Player friend : buffer) {
                                friends.add(_playerJSONConverter.toJSON(friend));
                            }
                            // Data buffers must be released; every entry was converted before this
                            // point.
                            buffer.release();
                            // For example, friends converted to A and B give "[A,B]", and no
                            // friends give "[]".
                            _friendsJSON = "[" + TextUtils.join(",", friends) + "]";
                            LLCustomDebug.logDebug(TAG, "Friends data: " + _friendsJSON);
                        } else {
                            LLCustomDebug.logDebug(TAG, "Could not get Friends with error: " + task.getException());
                        }
                        callbackProxy.OnCallback(buffer != null);
                    }
                });
    }

    /**
     * Returns "" until a friends load has succeeded.
     */
    private String getFriends(){
        return _friendsJSON;
    }

//----------------------------------------STATIC--------------------------------------------------
    public static void LLLocalUserGPGSAuthenticate (ILLLibSetCallback callback){
        getInstance().authenticate(callback);
    }

    public static boolean LLLocalUserGPGSIsAuthenticated (){
        return getInstance().isAuthenticated();
    }

    public static boolean LLLocalUserGPGSIsUnderage (){
        return getInstance().isUnderage();
    }

    public static String LLLocalUserGPGSGetCurrentPlayerJSON (){
        return getInstance().getCurrentPlayerJSON();
    }

    public static void LLLocalUserGPGSLoadFriends (ILLLibSetCallback callback){
        getInstance().loadFriends(callback);
    }

    public static String LLLocalUserGPGSGetFriends (){
        return getInstance().getFriends();
    }
}
