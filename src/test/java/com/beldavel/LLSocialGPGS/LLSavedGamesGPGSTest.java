/*
 * Tests LLSavedGamesGPGS saving, loading and deleting one progress string for a signed-in player,
 * with outcomes reported through the saved and loaded callbacks. Setup signs out any earlier
 * player so each test starts signed out. signIn answers the sign-in screen the library starts,
 * passing an account name. Answers only reach the callbacks once the main looper is idled.
 */
package com.beldavel.LLSocialGPGS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.example.GameCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLSavedGamesGPGSTest {
    private LLActivity activity;
    private final GameCallback saved = new GameCallback("saved");
    private final GameCallback loaded = new GameCallback("loaded");

    @Before
    public void start() {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        // Signing out after init keeps a player signed in by an earlier test in the same process
        // from carrying over.
        LLSocialGPGS.LLSocialGPGSInit(null);
        LLSocialGPGS.LLSocialGPGSSignOut();
        LLSavedGamesGPGS.LLSavedGamesGPGSInit();
        LLSavedGamesGPGS.LLSavedGamesGPGSSetCallbacks(saved, loaded);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn(String email) {
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(new GameCallback("sign in"));
        idle();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The sign-in screen is answered RESULT_OK with the account name under the authAccount
        // extra.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("authAccount", email));
        idle();
    }

    @Test
    public void saveLoadAndDeleteGameProgress() {
        signIn("saver@example.com");
        // Nothing is saved yet, so this load answers with an empty OnCallback().
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":3}");
        // This second save starts while the first is still running and is rejected, so saved sees
        // false before the first save's true, and level 3 is what gets stored.
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":4}");
        idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        // Likewise the second of these loads is rejected with an empty answer, and only the first
        // returns the stored level 3.
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        assertEquals("the second save, while the first runs, fails", List.of("OnCallback(false)", "OnCallback(true)"), saved.received);
        assertEquals(List.of("OnCallback()", "OnCallback()", "OnCallback({\"level\":3})"), loaded.received);

        // After delete, a load finds nothing and answers empty.
        LLSavedGamesGPGS.LLSavedGamesGPGSDeleteGameProgress();
        idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        assertEquals("OnCallback()", loaded.last());
    }

    @Test
    public void signedOutSaveAndLoadFail() {
        // Signed out, a save answers false and a load answers empty.
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{}");
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        assertEquals(List.of("OnCallback(false)"), saved.received);
        assertEquals(List.of("OnCallback()"), loaded.received);
    }
}
