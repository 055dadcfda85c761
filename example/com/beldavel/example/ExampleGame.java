package com.beldavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLAppsflyerManager.LLAppsflyerManager;
import com.beldavel.LLNetworkReachability.LLNetworkReachability;
import com.beldavel.LLNotificationManager.LLNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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

        // Local notifications: one for five seconds from now, fired by the host with the game in the background
        LLNotificationManager.LLNotificationInit();
        String inFiveSeconds = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 5000));
        LLNotificationManager.LLNotificationScheduleLocalNotification("daily_reward", "reward", "notification_placeholder",
                null, null, "Your reward is ready", 0xFF000000, "Come back and collect it", 0xFF333333, inFiveSeconds, 2, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        System.out.println("Alarms scheduled: " + alarms.getScheduledAlarms().size());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        for (Notification shown : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification posted: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        }
        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("daily_reward");
        System.out.println("Alarms after cancel: " + alarms.getScheduledAlarms().size());

        // Attribution (AppsFlyer stand-in)
        LLAppsflyerManager.LLAppsflyerSetUserConsent(true);
        LLAppsflyerManager.LLAppsflyerInit("DEV_KEY", true, new GameCallback("appsflyer init (1 success, 2 failed)"));
        idle();
        LLAppsflyerManager.LLAppsflyerLogRichEvent("level_up", 1, new String[]{"level"}, new String[]{"2"});
        LLAppsflyerManager.LLAppsflyerLogPurchase("KEY", "SIGNATURE", "{\"productId\":\"gems\"}", "USD", "0.99");
        LLAppsflyerManager.LLApp("com.other.game", "spring");
        LLAppsflyerManager.LLAppsflyerTrackCrossPromoClick("com.other.game", "spring");
        System.out.println("Cross-promotion opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
        System.out.println("AppsFlyer user id: " + LLAppsflyerManager.LLAppsflyerGetUserID());
    }
}
