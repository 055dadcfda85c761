/*
 * Reports network reachability to a host app as the int ordinal of NetworkStatus, both on request
 * and by pushing changes to a caller-supplied callback. In initialize, a lazily created singleton
 * registers a default-network callback on Android N and later, or a CONNECTIVITY_ACTION broadcast
 * receiver from KitKat up to but not including N; below KitKat nothing is registered and only
 * polling works. Every change source funnels into getNetworkStatus, which reads the
 * ConnectivityManager stored by initialize, so LLNetworkReachabilityInit must run before
 * LLNetworkReachabilityNetworkStatus. Registrations are removed when the activity is destroyed or
 * replaced by the next init.
 */
package com.beldavel.LLNetworkReachability;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

public class LLNetworkReachability {
    private final static String TAG = LLNetworkReachability.class.getSimpleName();

    private ConnectivityManager manager;
	private BeldaVelCallbackProxy callbackNetworkReachabilityChanged;
	private BroadcastReceiver networkChangeReceiver;
	/**
	 * Set only on the N-and-later path, so unregisterListeners removes the callback only when it
	 * was registered; the receiver path is tracked by networkChangeReceiver being non-null
	 * instead.
	 */
	private boolean networkCallbackRegistered;

	private LLNetworkReachability() {
        LLCustomDebug.logDebug(TAG, "Create LLNetworkReachability");

        // What initialize registers is unregistered when the activity is destroyed; LLActivity
        // hands every instance's destruction to this handler.
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
            @Override
            public void onDestroy() {
                unregisterListeners();
            }
        });
		// Created once here and reused, so initialize only swaps the callback it forwards to, and
		// the listeners' null checks always find an object.
		callbackNetworkReachabilityChanged = new BeldaVelCallbackProxy();
    }

    /**
     * Holder class: the instance, and with it the onDestroy handler, is created on the first
     * getInstance call, using the activity returned by LLActivity.getSelfInstance at that moment.
     */
    private static class Singleton {

        private final static LLNetworkReachability instance = new LLNetworkReachability();

        private static LLNetworkReachability getInstance() {
            return instance;
        }

    }

    private static LLNetworkReachability getInstance() {
        return (LLNetworkReachability.Singleton.getInstance());
    }

    /**
     * Callers receive ordinals: NotReachable 0, ReachableViaWWAN 1, ReachableViaWiFi 2.
     */
    public enum NetworkStatus {
        NotReachable,
        ReachableViaWWAN,
        ReachableViaWiFi
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Both availability and loss re-query the active network instead of using the Network
            // argument, so the callback gets the current overall status, which can still be
            // reachable after one network is lost.
            if (callbackNetworkReachabilityChanged != null) {
                callbackNetworkReachabilityChanged.OnCallback(getNetworkStatus());
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            if (callbackNetworkReachabilityChanged != null) {
                callbackNetworkReachabilityChanged.OnCallback(getNetworkStatus());
            }
        }
    };

	private void initialize(ILLLibSetCallback callback) {
		LLCustomDebug.logDebug(TAG, "Initialize");

        callbackNetworkReachabilityChanged.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        // A second init replaces the first one's registration instead of adding another.
        unregisterListeners();
        // manager is assigned before either branch, so getNetworkStatus also works on versions
        // where no listener is registered.
        manager = (ConnectivityManager)getCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            manager.registerDefaultNetworkCallback(networkCallback);
            networkCallbackRegistered = true;
        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            networkChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (callbackNetworkReachabilityChanged != null) {
                        callbackNetworkReachabilityChanged.OnCallback(getNetworkStatus());
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getCurrentActivity().registerReceiver(networkChangeReceiver, intentFilter);
        }
    }

    private void unregisterListeners() {
        if (networkCallbackRegistered) {
            // manager is non-null here because the flag is set only after initialize assigned it.
            manager.unregisterNetworkCallback(networkCallback);
            networkCallbackRegistered = false;
        }
        if (networkChangeReceiver != null) {
            getCurrentActivity().unregisterReceiver(networkChangeReceiver);
            // Cleared so a second call, such as onDestroy after a re-init, does nothing.
            networkChangeReceiver = null;
        }
    }

	private Activity getCurrentActivity() {
		return (LLActivity.getSelfInstance());
	}

    private int getNetworkStatus() {
        NetworkStatus status = NetworkStatus.NotReachable;
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        // A null active network, or one not connected, leaves NotReachable.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if(isConnected){
            // Only Wi-Fi and mobile types are mapped; a connected network of any other type, such
            // as Ethernet, also reports NotReachable (0).
            switch (activeNetwork.getType()){
                case ConnectivityManager.TYPE_WIFI:
                    status = NetworkStatus.ReachableViaWiFi;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    status = NetworkStatus.ReachableViaWWAN;
                    break;
            }
        }
        return status.ordinal();
    }

    public static void LLNetworkReachabilityInit(ILLLibSetCallback callback) {
        // Turns on debug logging for the whole library as a side effect of init.
        LLCustomDebug.setEnable(true);
        LLNetworkReachability.getInstance()
                .initialize(
                        callback
                );
    }

    public static int LLNetworkReachabilityNetworkStatus() {
        return LLNetworkReachability.getInstance().getNetworkStatus();
    }
}
