/*
 * Bridges static entry points to Google Play Games leaderboards and achievements. Each public
 * static LLSocialGPGS* method forwards to one shared instance, which turns int indexes into enums
 * and asks for a games client only when an activity exists and the user is signed in. Results go
 * back through callbacks wrapped in BeldaVelCallbackProxy with SaveThread mode. Write operations
 * report only whether a client was available, not whether the server accepted the change. Load
 * operations deliver a JSON string, or an empty string on every failure path.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLPermissionListener;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLAchievementJSONConverter;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLLeaderboardScoreJSONConverter;
import com.beldavel.LLSocialGPGS.util.LLGooglePermission;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;

/**
 * Provides google gpgs parts of social networks
 */
public class LLSocialGPGS {

    //region Private Members
    private static final String TAG = "LLSocialGPGS";

    /**
     * Built once in the constructor and reused for every leaderboard load.
     */
    private LLLeaderboardScoreJSONConverter _leaderboardScoreJSONConverter;
    private LLAchievementJSONConverter _achievementJSONConverter;
    //endregion

    //region Enums
    private enum LLTimeSpan {
        /**
         * Ordinal order is part of the contract: LLSocialGPGSLoadScores indexes values() with a
         * plain int, so 0 is Daily, 1 is Weekly and 2 is AllTime; reordering silently changes what
         * callers get.
         */
        Daily,
        Weekly,
        AllTime
    }

    /**
     * Also indexed by ordinal from LLSocialGPGSLoadScores (0 CurrentPlayer, 1 Centered, 2 Top).
     * CurrentPlayer runs the same player-centered query as Centered, but loadScoresJSON clamps it
     * to one row.
     */
    private enum LLLeaderboardType {
        CurrentPlayer,
        Centered,
        Top
    }
    //endregion

    //region Singleton
    private static class Singleton {
        /**
         * Holder idiom: the instance is created when the Singleton class is first initialized,
         * which happens on the first getInstance call; JVM class initialization guarantees this
         * happens once, even across threads.
         */
        private static final LLSocialGPGS instance = new LLSocialGPGS();

        private static LLSocialGPGS getInstance()
        {
            return instance;
        }
    }

    private static LLSocialGPGS getInstance()
    {
        return LLSocialGPGS.Singleton.getInstance();
    }

    //endregion

    //region Lifecycle
    private LLSocialGPGS() {
        LLCustomDebug.logDebug(TAG, "Create LLSocialGPGS");

        _leaderboardScoreJSONConverter = new LLLeaderboardScoreJSONConverter();
        _achievementJSONConverter = new LLAchievementJSONConverter();
    }

    private void initialize(String clientId) {
        LLCustomDebug.logDebug(TAG, "Initialize LLSocialGPGS");

        // Sign-in setup is delegated to LLLocalUserGPGS, using whatever activity
        // LLActivity.selfInstance currently holds.
        LLLocalUserGPGS.getInstance().initialize(getCurrentActivity(), clientId);
    }

    private void signOut() {
        LLGoogleSignInConnector.getInstance().signOut();
    }

    private String getServerAuthCode() {
        return LLGoogleSignInConnector.getInstance().getServerAuthCode();

    }

    private boolean hasPermission(int permissionTypeIndex) {
        // The int is an ordinal of LLGooglePermission; an index outside the enum's range throws
        // ArrayIndexOutOfBoundsException before the connector is consulted.
        LLGooglePermission permissionType = LLGooglePermission.values()[permissionTypeIndex];
        return LLGoogleSignInConnector.getInstance().hasPermission(permissionType);
    }

    private void requestPermission(int permissionTypeIndex, ILLLibSetCallback callback) {
        // The proxy holds the caller's callback until the connector's listener fires, possibly
        // well after this method returns.
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        LLGooglePermission permissionType = LLGooglePermission.values()[permissionTypeIndex];
        LLGoogleSignInConnector.getInstance().requestPermission(permissionType, new ILLPermissionListener() {
            @Override
            public void onComplete(boolean isGranted) {
                // Forwards the grant decision as a boolean, so the callback sees true or false.
                tempCallback.OnCallback(isGranted);
            }
        });
    }
    //endregion

    //region Leaderboard
    private void showLeaderboardUI() {
        LeaderboardsClient leaderboardsClient = getLeaderboardsClient();
        // With no client (no activity or not signed in) the method does nothing and gives no
        // signal to the caller.
        if (leaderboardsClient != null) {
            LLCustomDebug.logDebug(TAG, "Show leaderboard UI");
            leaderboardsClient
                    .getAllLeaderboardsIntent()
                    .addOnSuccessListener(
                            new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    // Request code 4999 is shared with the achievements UI, so a
                                    // result handler cannot tell the two screens apart by code
                                    // alone.
                                    getCurrentActivity().startActivityForResult(intent, 4999);
                                }
                            }
                    );
        }
    }

    private void submitScore(long score, String leaderboardId, ILLLibSetCallback callback) {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        LeaderboardsClient leaderboardsClient = getLeaderboardsClient();
        if (leaderboardsClient != null) {
            LLCustomDebug.logDebug(TAG, "Submit score " + leaderboardId + " by " + score);
            // Fire-and-forget submit: no completion is observed, so the later callback cannot
            // reflect server success.
            leaderboardsClient.submitScore(leaderboardId, score);
        }

        // Reports true whenever a client existed, false otherwise, and is invoked synchronously in
        // both cases.
        tempCallback.OnCallback(leaderboardsClient != null);
    }

    private Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> getLeaderboardTask(String leaderboardId, LLLeaderboardType type, LLTimeSpan timeSpan, int rows) {
        Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> leaderboardTask = null;
        // Relies on the caller having already checked that a client is available, since
        // getLeaderboardsClient is called again here and dereferenced directly. An unmatched type
        // leaves the task null, which loadScoresJSON treats as failure.
        switch (type) {
            case CurrentPlayer:
            case Centered:
                leaderboardTask = getLeaderboardsClient().loadPlayerCenteredScores(
                        leaderboardId, getTimeSpanValue(timeSpan), LeaderboardVariant.COLLECTION_PUBLIC, rows);
                break;
            case Top:
                leaderboardTask = getLeaderboardsClient().loadTopScores(
                        leaderboardId, getTimeSpanValue(timeSpan), LeaderboardVariant.COLLECTION_PUBLIC, rows);
            break;
            default:

        }
        return leaderboardTask;
    }

    private void loadScoresJSON(String leaderboardId, LLLeaderboardType type, LLTimeSpan timeSpan, int rows, ILLLibSetCallback callback) {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        if (getLeaderboardsClient() != null) {
            // Can load at most 25 scores at a time
            final int MAX_NUM_RESULTS = 25;
            // Examples: rows 40 becomes 25, rows 10 stays 10, and CurrentPlayer with rows 40
            // becomes 1. Zero or negative values pass through unchanged.
            int clampedRows = (rows > MAX_NUM_RESULTS) ? MAX_NUM_RESULTS : rows;
            if (type == LLLeaderboardType.CurrentPlayer) {
                clampedRows = 1;
            }

            LLCustomDebug.logDebug(TAG, String.format("Try loadScores with leaderboardId: %s, type: %s, rows: %s, time: %s", leaderboardId, type, clampedRows, timeSpan));

            Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> leaderboardTask = getLeaderboardTask(leaderboardId, type, timeSpan, clampedRows);

            if (leaderboardTask != null) {
                // Passing the activity makes this an activity-scoped listener under the Tasks API,
                // which is removed when that activity stops.
                leaderboardTask.addOnCompleteListener(
                    getCurrentActivity(),
                    new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                            String result = "";
                            if (task.isSuccessful()) {
                                // AnnotatedData.get() unwraps the scores and may return null,
                                // which the next check covers.
                                LeaderboardsClient.LeaderboardScores scores = task.getResult().get();
                                if (scores != null) {
                                    result = _leaderboardScoreJSONConverter.toJSON(scores.getScores());
                                    // The buffer is released only after toJSON has produced the
                                    // string, so the JSON must not keep references into the
                                    // buffer.
                                    scores.release();
                                }
                                LLCustomDebug.logDebug(TAG, "LeaderboardScores data: " + result);
                            } else {
                                LLCustomDebug.logDebug(TAG, "Could not get LeaderboardScores with error: " + task.getException());
                            }
                            // The callback gets an empty string both on task failure and when no
                            // scores object came back, so callers cannot tell those cases apart
                            // from the value.
                            tempCallback.OnCallback(result);
                        }
                    });
            } else {
                // Reached only when the type matched no switch case in getLeaderboardTask.
                tempCallback.OnCallback("");
            }
        } else {
            // No activity or not signed in; the callback fires immediately with an empty result.
            tempCallback.OnCallback("");
        }
    }
    //endregion

    //region Achievements
    private void showAchievementsUI() {
        AchievementsClient achievementsClient = getAchievementsClient();
        if (achievementsClient != null) {
            LLCustomDebug.logDebug(TAG, "Show achievements UI");
            achievementsClient
                    .getAchievementsIntent()
                    .addOnSuccessListener(
                            new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    getCurrentActivity().startActivityForResult(intent, 4999);
                                }
                            }
                    );
        }
    }

    private void unlockAchievement(String achievementId, ILLLibSetCallback callback) {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        AchievementsClient achievementsClient = getAchievementsClient();
        if (achievementsClient != null) {
            LLCustomDebug.logDebug(TAG, "Unlock achievement " + achievementId);
            // Like submitScore, unlock is not awaited, so the callback below only reflects client
            // availability.
            achievementsClient.unlock(achievementId);
        }

        tempCallback.OnCallback(achievementsClient != null);
    }

    private void incrementAchievement(String achievementId, int steps, ILLLibSetCallback callback) {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        AchievementsClient achievementsClient = getAchievementsClient();
        if (achievementsClient != null) {
            LLCustomDebug.logDebug(TAG, "Increment achievement " + achievementId + " by " + steps);
            // Steps are passed through unchecked; how zero or negative values behave is left to
            // the games client.
            achievementsClient.increment(achievementId, steps);
        }

        // True means only that the increment was issued, not that it was applied.
        tempCallback.OnCallback(achievementsClient != null);
    }

    private void loadAchievements(ILLLibSetCallback callback) {
        final BeldaVelCallbackProxy tempCallback = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        if (getAchievementsClient() != null) {
            // load(false) accepts locally cached data instead of forcing a reload from the server.
            Task<AnnotatedData<AchievementBuffer>> task = getAchievementsClient().load(false);
            if (task != null) {
                task.addOnCompleteListener(
                    getCurrentActivity(),
                    new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                            String result = "";
                            if (task.isSuccessful()) {
                                AchievementBuffer buffer = task.getResult().get();
                                if (buffer != null) {
                                    result = _achievementJSONConverter.toJSON(buffer);
                                    // Released after conversion, matching the leaderboard path;
                                    // the result string is already built at this point.
                                    buffer.release();
                                }
                                LLCustomDebug.logDebug(TAG, "Achievements data: " + result);
                            } else {
                                LLCustomDebug.logDebug(TAG, "Could not get Achievements with error: " + task.getException());
                            }
                            // Empty string on failure or null buffer, otherwise the converter's
                            // JSON.
                            tempCallback.OnCallback(result);
                        }
                    });
            } else {
                tempCallback.OnCallback("");
            }
        } else {
            // No client is available, so there is an empty result with no task started.
            tempCallback.OnCallback("");
        }
    }
    //endregion

    private Activity getCurrentActivity() {
        // Static field on LLActivity; it is null until that activity sets it, and every client
        // getter checks for that.
        return LLActivity.selfInstance;
    }

    private LeaderboardsClient getLeaderboardsClient() {
        // A fresh client is built on every call from the last signed-in account, so sign-in state
        // is re-checked each time instead of being cached.
        if (getCurrentActivity() != null && LLGoogleSignInConnector.getInstance().isSignedIn()) {
            return Games.getLeaderboardsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        }
        return null;
    }

    private AchievementsClient getAchievementsClient() {
        if (getCurrentActivity() != null && LLGoogleSignInConnector.getInstance().isSignedIn()) {
            // Same preconditions as getLeaderboardsClient: an activity is present and the
            // connector reports signed in.
            return Games.getAchievementsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        }
        return null;
    }

    private int getTimeSpanValue(LLTimeSpan timeSpan) {
        switch (timeSpan) {
            case Daily:
                return LeaderboardVariant.TIME_SPAN_DAILY;
            case Weekly:
                return LeaderboardVariant.TIME_SPAN_WEEKLY;
            case AllTime:
                return LeaderboardVariant.TIME_SPAN_ALL_TIME;
            default:
                // Unreachable with the three current enum values; if a constant were added without
                // a case, it would fall back to all-time.
                return LeaderboardVariant.TIME_SPAN_ALL_TIME;
        }
    }

    //region BeldaVel related
    public static void LLSocialGPGSInit(String clientId) {
        // Must run before the leaderboard and achievement calls can find a signed-in user, since
        // those depend on the connector's sign-in state.
        LLSocialGPGS.getInstance().initialize(clientId);
    }

    public static void LLSocialGPGSUnlockAchievement(String achievementId, ILLLibSetCallback callback) {
        LLSocialGPGS.getInstance().unlockAchievement(achievementId, callback);
    }

    public static void LLSocialGPGSIncrementAchievement(String achievementId, int steps, ILLLibSetCallback callback) {
        LLSocialGPGS.getInstance().incrementAchievement(achievementId, steps, callback);
    }

    public static void LLSocialGPGSSubmitScore(long score, String leaderboardId, ILLLibSetCallback callback) {
        LLSocialGPGS.getInstance().submitScore(score, leaderboardId, callback);
    }

    public static void LLSocialGPGSLoadScores(String leaderboardId, int type, int timeSpan, int rows, ILLLibSetCallback callback) {
        // type and timeSpan are ordinals; an out-of-range value throws here, before the callback
        // is wrapped, so the callback never fires.
        LLSocialGPGS.getInstance().loadScoresJSON(leaderboardId, LLLeaderboardType.values()[type], LLTimeSpan.values()[timeSpan], rows, callback);
    }

    public static void LLSocialGPGSLoadAchievements(ILLLibSetCallback callback) {
        LLSocialGPGS.getInstance().loadAchievements(callback);
    }

    public static void LLSocialGPGSShowAchievementsUI() {
        LLSocialGPGS.getInstance().showAchievementsUI();
    }

    public static void LLSocialGPGSShowLeaderboardUI() {
        LLSocialGPGS.getInstance().showLeaderboardUI();
    }

    public static String LLSocialGPGSGetServerAuthCode() {
        // The code comes straight from the sign-in connector with no client or activity check.
        return LLSocialGPGS.getInstance().getServerAuthCode();
    }

    public static boolean LLSocialGPGSHasPermission(int permissionTypeIndex) {
        // Same ordinal mapping as requestPermission, answered synchronously.
        return LLSocialGPGS.getInstance().hasPermission(permissionTypeIndex);
    }

    public static void LLSocialGPGSRequestPermission(int permissionTypeIndex, ILLLibSetCallback callback) {
        LLSocialGPGS.getInstance().requestPermission(permissionTypeIndex, callback);
    }

    public static void LLSocialGPGSSignOut() {
        LLSocialGPGS.getInstance().signOut();
    }

    //endregion
}
