/*
 * Checks LLNetworkReachability against Robolectric's connectivity shadow. The status reading
 * follows the active network's type, appearing and lost default networks reach the game callback
 * as 1 and 0, and the library's network callbacks are unregistered when the activity is destroyed.
 */
package com.beldavel.LLNetworkReachability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.example.GameCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLNetworkReachabilityTest {

    /**
     * Builds a connected NetworkInfo of the given type to set as the active network.
     */
    private static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void reportsStatusAndDefaultNetworkChanges() {
        ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class).setup();
        LLActivity activity = controller.get();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        GameCallback game = new GameCallback("network");
        LLNetworkReachability.LLNetworkReachabilityInit(game);

        // Wi-Fi reads as 2, mobile as 1 and no active network as 0.
        connectivity.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        assertEquals(2, LLNetworkReachability.LLNetworkReachabilityNetworkStatus());
        connectivity.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
        assertEquals(1, LLNetworkReachability.LLNetworkReachabilityNetworkStatus());
        // Calling onAvailable on each registered callback by hand simulates a default network
        // appearing, which should reach the game as OnCallback(1).
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        connectivity.setActiveNetworkInfo(null);
        assertEquals(0, LLNetworkReachability.LLNetworkReachabilityNetworkStatus());
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            // Calling onLost likewise should reach the game as OnCallback(0).
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        // Idling runs anything posted to the main looper before the received list is compared.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("OnCallback(1)", "OnCallback(0)"), game.received);

        // Destroying the activity should unregister every network callback that
        // LLNetworkReachabilityInit registered.
        controller.destroy();
        assertTrue("released with the activity", connectivity.getNetworkCallbacks().isEmpty());
    }
}
