package com.beldavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLNetworkReachability.LLNetworkReachability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: Android (Robolectric) launches LLActivity, then this plays the game, calling the
 * static LL* entry points and printing what comes back. Where another app or the system would
 * answer (networks, alarms, screens), it plays the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        System.out.println("Started " + LLActivity.getSelfInstance().getClass().getSimpleName());

        // Network reachability
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        GameCallback network = new GameCallback("network changed");
        LLNetworkReachability.LLNetworkReachabilityInit(network);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle();
        System.out.println("Network status (0 none, 1 mobile, 2 Wi-Fi): " + LLNetworkReachability.LLNetworkReachabilityNetworkStatus());
    }
}
