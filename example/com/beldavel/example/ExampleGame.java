/*
 * Drives each LL module in turn from one Robolectric test on the main thread: network
 * reachability, local notifications, attribution, Play Games sign-in and achievements, saved
 * games, then billing. Between steps, idle() runs the main looper's queued work so asynchronous
 * answers reach the GameCallback objects, whose printouts and received lists show what each module
 * reported. Where a module waits on the system or on another screen, the test acts through
 * Robolectric shadows. It sets the active network, fires alarms, sets the process list, delivers
 * activity results and registers the billing binder. The order matters where a step uses state an
 * earlier one left, such as the signed-in account behind the consent screen.
 */
package com.beldavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLAppsflyerManager.LLAppsflyerManager;
import com.beldavel.LLNetworkReachability.LLNetworkReachability;
import com.beldavel.LLNotificationManager.LLNotificationManager;
import com.beldavel.LLSocialGPGS.LLLocalUserGPGS;
import com.beldavel.LLSocialGPGS.LLSavedGamesGPGS;
import com.beldavel.LLStoreManager.LLStoreManager;
import com.beldavel.LLSocialGPGS.LLSocialGPGS;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The start: Android (Robolectric) launches LLActivity, then this plays the game, calling the
 * static LL* entry points and printing what comes back. Where another app or the system would
 * answer (networks, alarms, screens), it plays the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Robolectric keeps main-thread work queued until asked, so without this call handler posts
     * and task listeners would not have run when the next statement reads their results.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // stored it as selfInstance before any module looks it up.
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        System.out.println("Started " + LLActivity.getSelfInstance().getClass().getSimpleName());

        // Network reachability
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        GameCallback network = new GameCallback("network changed");
        LLNetworkReachability.LLNetworkReachabilityInit(network);
        // The active network is set before the registered callbacks are invoked, so anything that
        // reads it during onAvailable finds a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Walks whichever network callbacks are registered with the connectivity manager at this
        // point and reports a network to each one by hand.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // The status is read only after the looper has run anything the callbacks posted.
        idle();
        System.out.println("Network status (0 none, 1 mobile, 2 Wi-Fi): " + LLNetworkReachability.LLNetworkReachabilityNetworkStatus());

        // Local notifications: one for five seconds from now, fired by the host with the game in the background
        LLNotificationManager.LLNotificationInit();
        // The time is 5000 ms past now, written month/day/year with 24-hour time in the default
        // locale; the pattern drops milliseconds, so the due time can land up to one second early.
        String inFiveSeconds = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 5000));
        // The key "daily_reward" given here is the one the cancel call further down passes.
        LLNotificationManager.LLNotificationScheduleLocalNotification("daily_reward", "reward", "notification_placeholder",
                null, null, "Your reward is ready", 0xFF000000, "Come back and collect it", 0xFF333333, inFiveSeconds, 2, null);
        // Shadow of the same system alarm service, used to count scheduled alarms and to fire one
        // early.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        System.out.println("Alarms scheduled: " + alarms.getScheduledAlarms().size());
        // The process list gets a single entry for this package with cached importance, so code
        // that asks the activity manager about this app sees it as not in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        // fireAlarm delivers the earliest scheduled alarm at once instead of waiting for its time;
        // the idle that follows runs the work it posts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        // Every notification posted through the notification manager is listed, with its title and
        // text read from the extras.
        for (Notification shown : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification posted: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        }
        // The alarm count is read again after this call to show what the cancel removed.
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
        // getNextStartedActivity takes the oldest activity intent that was started and not yet
        // read, so it is the one opened by the click call just above.
        System.out.println("Cross-promotion opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
        System.out.println("AppsFlyer user id: " + LLAppsflyerManager.LLAppsflyerGetUserID());

        // Google Play Games: the host answers Google's sign-in and consent screens
        LLSocialGPGS.LLSocialGPGSInit("web-client-id.apps.googleusercontent.com");
        // The sign-in screen is not answered inside this call; the idle that follows lets a failed
        // silent sign-in start it, and the result is delivered below.
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(new GameCallback("authenticated"));
        idle();
        ShadowActivity.IntentForResult signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult finds the request code under which that intent was started and calls
        // LLActivity.onActivityResult, which offers the result to each registered handler, such as
        // the connector's listener for its sign-in code.
        shadowOf(activity).receiveResult(signInScreen.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));
        idle();
        System.out.println("Authenticated: " + LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated() + ", player: " + LLLocalUserGPGS.LLLocalUserGPGSGetCurrentPlayerJSON());
        PlayersClient.makeFriends("ann@example.com", new Player("101", "bob"), new Player("102", "cat"));
        LLLocalUserGPGS.LLLocalUserGPGSLoadFriends(new GameCallback("friends loaded"));
        idle();
        System.out.println("Friends: " + LLLocalUserGPGS.LLLocalUserGPGSGetFriends());
        // One callback is shared by the five calls below, so its received list holds all their
        // answers in arrival order.
        GameCallback games = new GameCallback("play games");
        LLSocialGPGS.LLSocialGPGSUnlockAchievement("first_win", games);
        LLSocialGPGS.LLSocialGPGSIncrementAchievement("collector", 3, games);
        LLSocialGPGS.LLSocialGPGSLoadAchievements(games);
        LLSocialGPGS.LLSocialGPGSSubmitScore(1200, "high_scores", games);
        LLSocialGPGS.LLSocialGPGSLoadScores("high_scores", 2, 2, 10, games);
        // A single idle after the five calls lets all their answers arrive together.
        idle();
        LLSocialGPGS.LLSocialGPGSShowLeaderboardUI();
        idle();
        // The request code is read from the screen started for result, which shows which code a
        // later result would come back with.
        System.out.println("Leaderboard screen started for result " + shadowOf(activity).getNextStartedActivityForResult().requestCode);
        System.out.println("Server auth code: " + LLSocialGPGS.LLSocialGPGSGetServerAuthCode());
        // 0 is the ordinal of Email in LLGooglePermission.
        System.out.println("Has email permission: " + LLSocialGPGS.LLSocialGPGSHasPermission(0));
        LLSocialGPGS.LLSocialGPGSRequestPermission(0, new GameCallback("email permission granted"));
        // The consent screen must already have been started for result here, or this lookup has
        // nothing to return.
        ShadowActivity.IntentForResult consentScreen = shadowOf(activity).getNextStartedActivityForResult();
        // The request intent itself is sent back as the result data; the connector only checks the
        // result code and then rereads the account's permissions.
        shadowOf(activity).receiveResult(consentScreen.intent, Activity.RESULT_OK, consentScreen.intent);
        idle();
        // Saved games
        LLSavedGamesGPGS.LLSavedGamesGPGSInit();
        // Both callbacks are registered before any save or load, so their answers have somewhere
        // to go.
        LLSavedGamesGPGS.LLSavedGamesGPGSSetCallbacks(new GameCallback("progress saved"), new GameCallback("progress loaded"));
        // Each save, load and delete is followed by idle(), so one operation's answer arrives
        // before the next starts.
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":3,\"coins\":120}");
        idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();
        // The second load below runs after this delete, so it shows what a load reports once the
        // progress is gone.
        LLSavedGamesGPGS.LLSavedGamesGPGSDeleteGameProgress();
        idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        idle();

        // The status is read straight after sign-out, with no idle in between.
        LLSocialGPGS.LLSocialGPGSSignOut();
        System.out.println("Authenticated after sign-out: " + LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());

        // In-app billing: the host registers the Play Store's billing service stand-in (it answers unpaid)
        PlayStoreBillingService billing = new PlayStoreBillingService(RuntimeEnvironment.getApplication(), List.of(
                "{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\",\"description\":\"A bag of gems\"}",
                "{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"title\":\"VIP\",\"description\":\"Monthly VIP\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P1W\"}"));
        // Any bindService for this action and package is connected to the billing object, under
        // the given component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        GameCallback products = new GameCallback("product");
        GameCallback restored = new GameCallback("restore complete");
        // The first callback gets one answer per requested product; waitForStore below counts
        // them.
        LLStoreManager.LLStoreManagerRegisterCallbacks(products, new GameCallback("purchase success"),
                new GameCallback("purchase failed"), restored, new GameCallback("history loaded"));
        LLStoreManager.LLStoreManagerSetPublicKey("the game's base64 public key from the Play Console");
        LLStoreManager.LLStoreManagerSetConsumableProducts(new String[]{"gems"}, 1);
        LLStoreManager.LLStoreManagerSetSubscriptions(new String[]{"vip"}, 1);
        LLStoreManager.LLStoreManagerSetDeveloperPayload("player-42");
        LLStoreManager.LLStoreManagerRequestProducts(new String[]{"gems", "vip", "sword"}, 3);
        // Three ids were requested, so the wait ends once three product answers have arrived, or
        // when the time runs out.
        waitForStore(() -> products.received.size() >= 3);
        System.out.println("Can make purchase: " + LLStoreManager.LLStoreManagerCanMakePurchase()
                + ", gems: " + LLStoreManager.LLStoreManagerLocalizedTitleProduct("gems") + " " + LLStoreManager.LLStoreManagerLocalizedPriceProduct("gems")
                + " (" + LLStoreManager.LLStoreManagerRealPriceProduct("gems") + " " + LLStoreManager.LLStoreManagerPriceCurrencyCodeProduct("gems") + ")"
                + ", vip trial: " + LLStoreManager.LLStoreManagerIsSubscriptionTrial("vip"));
        LLStoreManager.LLStoreManagerPurchaseProduct("gems", "reward_gems");
        // The purchase screen is not started directly; the activity records the intent sender
        // request, and send() launches it on the application.
        ShadowActivity.IntentSenderRequest purchaseScreen = shadowOf(activity).getLastIntentSenderRequest();
        purchaseScreen.send();
        System.out.println("Purchase screen for: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("productId")
                + ", the player cancels");
        // The cancel result goes through LLActivity's handler list under the request code recorded
        // for the purchase screen.
        shadowOf(activity).callOnActivityResult(purchaseScreen.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        LLStoreManager.LLStoreManagerRestorePurchases();
        // Restoring answers through the restore callback, so the wait ends at its first answer.
        waitForStore(() -> !restored.received.isEmpty());
        System.out.println("Last subscription: '" + LLStoreManager.LLStoreManagerLastSubscription() + "', gems purchase data: '"
                + LLStoreManager.LLStoreManagerGetPurchaseData("gems") + "'");
    }

    /** Billing work runs on helper threads, its answers on the main looper. */
    static void waitForStore(BooleanSupplier done) throws InterruptedException {
        // Up to 2000 rounds of idle plus 5 ms of sleep, at least 10 seconds in all; when the
        // condition is still false at the end, the method returns without error and the caller
        // prints whatever state there is.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(5);
        }
    }
}
