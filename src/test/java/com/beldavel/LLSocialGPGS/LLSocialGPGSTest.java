/*
 * Tests LLSocialGPGS and LLLocalUserGPGS for sign-in, friends, achievements, leaderboards, the UI
 * screens, server auth codes and permissions, with each result recorded by a GameCallback as
 * OnCallback text. Each test starts from a fresh LLActivity, initialized with a web client id and
 * then signed out. answerScreen replies through Robolectric to the next screen the library started
 * for a result, idling the main looper before and after so queued work and replies run. A player's
 * display name is the part of the account name before the @.
 */
package com.beldavel.LLSocialGPGS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.example.GameCallback;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLSocialGPGSTest {
    private LLActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        LLSocialGPGS.LLSocialGPGSInit("web-client-id");
        LLSocialGPGS.LLSocialGPGSSignOut();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host answers the next screen the library started. */
    private Intent answerScreen(int resultCode, Intent data) {
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Null data gives a reply with no data; data without an action is passed as is; data with
        // an action means reply with the started screen's own intent, which the permission test
        // relies on.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data == null ? null : data.getAction() == null ? data : screen.intent);
        idle();
        return screen.intent;
    }

    private GameCallback signIn(String email) {
        GameCallback game = new GameCallback("sign in " + email);
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(game);
        answerScreen(Activity.RESULT_OK, new Intent().putExtra("authAccount", email));
        return game;
    }

    /**
     * Loads a leaderboard page, then strips the OnCallback( prefix and the closing bracket from
     * the last answer to parse the JSON array inside.
     */
    private static JSONArray scores(int type, int timeSpan, int rows) throws Exception {
        GameCallback game = new GameCallback("scores");
        LLSocialGPGS.LLSocialGPGSLoadScores("board", type, timeSpan, rows, game);
        idle();
        String json = game.last();
        return new JSONArray(json.substring("OnCallback(".length(), json.length() - 1));
    }

    @Test
    public void authenticateAnswersEveryQueuedCallbackOnce() throws Exception {
        GameCallback first = new GameCallback("first");
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(first);
        // The first request has no screen answered yet; signIn answers one screen, and both queued
        // callbacks should get true exactly once.
        GameCallback second = signIn("ann@example.com");
        idle();
        assertEquals(List.of("OnCallback(true)"), first.received);
        assertEquals(List.of("OnCallback(true)"), second.received);
        assertTrue(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
        assertEquals("ann", new JSONObject(LLLocalUserGPGS.LLLocalUserGPGSGetCurrentPlayerJSON()).getString("displayName"));

        GameCallback silent = new GameCallback("silent");
        // Already signed in, a new request is expected to answer true without another screen.
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(silent);
        idle();
        assertEquals("signed in silently, no screen", List.of("OnCallback(true)"), silent.received);
    }

    @Test
    public void cancelledSignInAnswersFalse() {
        GameCallback game = new GameCallback("cancelled");
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(game);
        // A cancelled screen answers false and leaves the player signed out.
        answerScreen(Activity.RESULT_CANCELED, null);
        assertEquals(List.of("OnCallback(false)"), game.received);
        assertFalse(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
    }

    @Test
    public void friendsAreLoadedAsJSON() throws Exception {
        // Before any load, GetFriends returns an empty string rather than an empty JSON array.
        assertEquals("", LLLocalUserGPGS.LLLocalUserGPGSGetFriends());
        signIn("bob@example.com");
        // Registers two players as friends of the signed-in account; LoadFriends should return
        // them in this order.
        PlayersClient.makeFriends("bob@example.com", new Player("101", "ann"), new Player("102", "cat"));
        GameCallback game = new GameCallback("friends");
        LLLocalUserGPGS.LLLocalUserGPGSLoadFriends(game);
        idle();
        assertEquals(List.of("OnCallback(true)"), game.received);
        JSONArray friends = new JSONArray(LLLocalUserGPGS.LLLocalUserGPGSGetFriends());
        assertEquals(2, friends.length());
        assertEquals("101", friends.getJSONObject(0).getString("playerId"));
        assertEquals("ann", friends.getJSONObject(0).getString("displayName"));
        assertEquals("102", friends.getJSONObject(1).getString("playerId"));
        assertEquals("cat", friends.getJSONObject(1).getString("displayName"));
    }

    @Test
    public void achievementsAreUnlockedIncrementedAndLoaded() throws Exception {
        signIn("cat@example.com");
        GameCallback game = new GameCallback("achievements");
        LLSocialGPGS.LLSocialGPGSUnlockAchievement("first_win", game);
        LLSocialGPGS.LLSocialGPGSIncrementAchievement("collector", 3, game);
        LLSocialGPGS.LLSocialGPGSIncrementAchievement("collector", 2, game);
        LLSocialGPGS.LLSocialGPGSLoadAchievements(game);
        idle();
        // Index 2 is the second increment's answer; the load's JSON is the last entry.
        assertEquals("OnCallback(true)", game.received.get(2));
        String json = game.last();
        JSONArray achievements = new JSONArray(json.substring("OnCallback(".length(), json.length() - 1));
        assertEquals("first_win", achievements.getJSONObject(0).getString("achievementId"));
        assertEquals(0, achievements.getJSONObject(0).getInt("state"));
        // Increments of 3 and 2 add up to 5 steps on collector, and the unlocked achievement reads
        // state 0.
        assertEquals(5, achievements.getJSONObject(1).getInt("currentSteps"));
    }

    @Test
    public void scoresAreSubmittedAndLoadedRankedForEachTypeAndSpan() throws Exception {
        // Twenty-seven players, each signed in after the previous one is signed out, submit 100
        // through 126 to one board.
        for (int i = 0; i < 27; i++) {
            LLSocialGPGS.LLSocialGPGSSignOut();
            signIn("player" + i + "@example.com");
            GameCallback submitted = new GameCallback("submit");
            LLSocialGPGS.LLSocialGPGSSubmitScore(100 + i, "board", submitted);
            idle();
            assertEquals(List.of("OnCallback(true)"), submitted.received);
        }
        for (int span = 0; span < 3; span++) {
            // With type 2, a request for 40 rows is cut to 25, and the top row is player26's 126.
            JSONArray top = scores(2, span, 40);
            assertEquals("rows over 25 are cut to 25", 25, top.length());
            assertEquals(126, top.getJSONObject(0).getLong("rawScore"));
            assertEquals("player26", top.getJSONObject(0).getJSONObject("scoreHolder").getString("displayName"));

            // With type 0, a single row comes back, ranked 1.
            JSONArray own = scores(0, span, 10);
            assertEquals(1, own.length());
            assertEquals(1, own.getJSONObject(0).getInt("rank"));

            // With type 1, all 3 requested rows come back.
            assertEquals(3, scores(1, span, 3).length());
        }
    }

    @Test
    public void showUIsStartTheirScreensForResult4999() {
        signIn("dan@example.com");
        LLSocialGPGS.LLSocialGPGSShowAchievementsUI();
        idle();
        // Each UI starts its screen with request code 4999.
        assertEquals(4999, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        LLSocialGPGS.LLSocialGPGSShowLeaderboardUI();
        idle();
        assertEquals(4999, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void serverAuthCodeAndPermissions() {
        // There is no server auth code before sign-in and a non-empty one after.
        assertEquals("", LLSocialGPGS.LLSocialGPGSGetServerAuthCode());
        signIn("eve@example.com");
        assertFalse(LLSocialGPGS.LLSocialGPGSGetServerAuthCode().isEmpty());

        assertFalse(LLSocialGPGS.LLSocialGPGSHasPermission(0));
        GameCallback refused = new GameCallback("refused");
        // The first request is cancelled and answers false; the second is accepted and answers
        // true, after which permission 0 is held while permission 1 still is not.
        LLSocialGPGS.LLSocialGPGSRequestPermission(0, refused);
        answerScreen(Activity.RESULT_CANCELED, null);
        GameCallback granted = new GameCallback("granted");
        LLSocialGPGS.LLSocialGPGSRequestPermission(0, granted);
        // This intent has an action, so answerScreen replies with the consent screen's own intent
        // as data.
        answerScreen(Activity.RESULT_OK, new Intent("the consent screen's own intent"));
        assertEquals(List.of("OnCallback(false)"), refused.received);
        assertEquals(List.of("OnCallback(true)"), granted.received);
        assertTrue(LLSocialGPGS.LLSocialGPGSHasPermission(0));
        assertFalse(LLSocialGPGS.LLSocialGPGSHasPermission(1));
    }

    @Test
    public void signedOutEachAnswersFalseOrEmpty() {
        signIn("fay@example.com");
        LLSocialGPGS.LLSocialGPGSSignOut();
        assertFalse(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
        GameCallback game = new GameCallback("signed out");
        // Signed out, the calls answer in order: false for unlock, increment and submit, empty for
        // loading achievements and scores, then false for friends and the permission request.
        LLSocialGPGS.LLSocialGPGSUnlockAchievement("a", game);
        LLSocialGPGS.LLSocialGPGSIncrementAchievement("a", 1, game);
        LLSocialGPGS.LLSocialGPGSSubmitScore(1, "board", game);
        LLSocialGPGS.LLSocialGPGSLoadAchievements(game);
        LLSocialGPGS.LLSocialGPGSLoadScores("board", 2, 2, 5, game);
        LLLocalUserGPGS.LLLocalUserGPGSLoadFriends(game);
        LLSocialGPGS.LLSocialGPGSRequestPermission(1, game);
        // Showing a UI while signed out starts no screen and sends no callback.
        LLSocialGPGS.LLSocialGPGSShowAchievementsUI();
        idle();
        assertEquals(List.of("OnCallback(false)", "OnCallback(false)", "OnCallback(false)", "OnCallback()",
                "OnCallback()", "OnCallback(false)", "OnCallback(false)"), game.received);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", LLSocialGPGS.LLSocialGPGSGetServerAuthCode());
    }
}
