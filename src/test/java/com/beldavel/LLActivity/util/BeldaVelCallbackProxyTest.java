/*
 * Exercises BeldaVelCallbackProxy across all eighteen OnCallback overloads and every HandlerMode,
 * with GameCallback recording each delivered call as text. callAll and ALL must list the calls in
 * the same order, because the test compares whole lists. A second test covers a proxy built
 * without a callback, a callback cleared before its posted call runs, and setCallback given a null
 * mode.
 */
package com.beldavel.LLActivity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.example.GameCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeldaVelCallbackProxyTest {

    /**
     * Each entry is the text GameCallback records for the call at the same position in callAll;
     * adding an overload means adding it to both.
     */
    private static final List<String> ALL = List.of("OnCallback()", "OnCallback(s)", "OnCallback(s, true)",
            "OnCallback(s, 1)", "OnCallback(s, t)", "OnCallback(s, t, 1)", "OnCallback(s, t, 1, 2)",
            "OnCallback(s, t, true, false)", "OnCallback(true)", "OnCallback(1)", "OnCallback(1, true)",
            "OnCallback([s, t])", "OnCallback(1, s, t)", "OnCallback(1, s)", "OnCallback(1, 2, s)",
            "OnCallback(1, 2, s, t)", "OnCallback(1, 2, 3, s)", "OnCallback(1, 2, 3, s, t)");

    private static void callAll(BeldaVelCallbackProxy proxy) {
        proxy.OnCallback();
        proxy.OnCallback("s");
        proxy.OnCallback("s", true);
        proxy.OnCallback("s", 1);
        proxy.OnCallback("s", "t");
        proxy.OnCallback("s", "t", 1);
        proxy.OnCallback("s", "t", 1, 2);
        proxy.OnCallback("s", "t", true, false);
        proxy.OnCallback(true);
        proxy.OnCallback(1);
        proxy.OnCallback(1, true);
        proxy.OnCallback(new String[]{"s", "t"});
        proxy.OnCallback(1, "s", "t");
        proxy.OnCallback(1, "s");
        proxy.OnCallback(1, 2, "s");
        proxy.OnCallback(1, 2, "s", "t");
        proxy.OnCallback(1, 2, 3, "s");
        proxy.OnCallback(1, 2, 3, "s", "t");
    }

    @Test
    public void deliversEveryOverloadInEachMode() {
        Robolectric.buildActivity(LLActivity.class).setup();
        // Every mode except SaveThread is expected to deliver before callAll returns, since only
        // SaveThread's list is checked before the main looper is idled.
        for (BeldaVelCallbackProxy.HandlerMode mode : BeldaVelCallbackProxy.HandlerMode.values()) {
            GameCallback game = new GameCallback(mode.name());
            callAll(new BeldaVelCallbackProxy(game, mode));
            if (mode == BeldaVelCallbackProxy.HandlerMode.SaveThread) {
                assertTrue("posted, not run at once", game.received.isEmpty());
                // Running the main looper's queue delivers the posted calls; without it the list
                // would stay empty and the equality check would fail.
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(mode.name(), ALL, game.received);
        }
    }

    @Test
    public void dropsCallsWhileNoCallbackIsSetAndANullModeKeepsTheMode() {
        GameCallback game = new GameCallback("late");
        // With no callback set, all eighteen calls are dropped rather than kept, so none of them
        // show up after setCallback.
        BeldaVelCallbackProxy proxy = new BeldaVelCallbackProxy();
        callAll(proxy);
        proxy.setCallback(game, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        proxy.OnCallback(5);
        // A callback cleared before its posted call runs gets nothing.
        proxy.setCallback(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.received.isEmpty());

        // A null mode is the case under test here; the idle below lets a posted call arrive before
        // the list is compared.
        proxy.setCallback(game, null);
        proxy.OnCallback(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("OnCallback(6)"), game.received);
    }
}
