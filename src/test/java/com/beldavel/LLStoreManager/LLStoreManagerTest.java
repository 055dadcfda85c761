/*
 * Drives LLStoreManager's static calls against PlayStoreBillingService, an in-process billing
 * service that Robolectric connects when the app binds to the Play Store's billing intent, and
 * checks what reaches the GameCallback objects. start runs before each test: it builds an
 * LLActivity, binds the service, registers the callbacks and the "vip" subscription, then waits
 * for the history callback. Results arrive through the main looper, so every step expecting one
 * goes through waitFor. Purchase screens are answered by hand, always with RESULT_CANCELED.
 */
package com.beldavel.LLStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLStoreManager.util.LLIabHelper;
import com.beldavel.example.GameCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LLStoreManagerTest {
    /**
     * SKU details in Play's JSON form, handed to the service. Only "vip" is a subscription, and
     * only it has a freeTrialPeriod, which the trial assertion relies on. price_amount_micros
     * counts millionths, so 990000 for gems gives the expected real price of 0.99.
     */
    private static final List<String> PRODUCTS = List.of(
            "{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\",\"description\":\"A bag of gems\"}",
            "{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"Coins\",\"description\":\"A chest of coins\"}",
            "{\"productId\":\"no_ads\",\"type\":\"inapp\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\",\"title\":\"No ads\",\"description\":\"Removes ads\"}",
            "{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"title\":\"VIP\",\"description\":\"Monthly VIP\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P1W\"}");
    /**
     * Created on the first start and reused by every later test method, so purchases recorded in
     * it with addPurchase stay in its lists afterwards.
     */
    private static PlayStoreBillingService billing;
    private static final GameCallback history = new GameCallback("history loaded");

    private LLActivity activity;
    private final GameCallback products = new GameCallback("product");
    private final GameCallback purchased = new GameCallback("purchase success");
    private final GameCallback failed = new GameCallback("purchase failed");
    private final GameCallback restored = new GameCallback("restore complete");

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (billing == null) {
            billing = new PlayStoreBillingService(RuntimeEnvironment.getApplication(), PRODUCTS);
        }
        // Robolectric answers a bindService call made with exactly this intent by connecting to
        // billing under this component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        LLStoreManager.LLStoreManagerRegisterCallbacks(products, purchased, failed, restored, history);
        LLStoreManager.LLStoreManagerSetSubscriptions(new String[]{"vip"}, 1);
        waitFor(() -> !history.received.isEmpty());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds, each with a sleep of at least 5 ms, so the wait gives up after roughly ten
        // seconds or more.
        waitFor(done, 2000);
    }

    /**
     * A timeout never fails here; the method just returns, and the caller's assertions decide.
     * Each round runs the main looper's due tasks, where callbacks are delivered, then sleeps so
     * that background threads can progress.
     */
    private static void waitFor(BooleanSupplier done, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // After the condition holds, one more sleep and idle let callbacks posted just after it
        // run before the assertions.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void requestProducts(String... ids) throws InterruptedException {
        LLStoreManager.LLStoreManagerRequestProducts(ids, ids.length);
        // An earlier test method may have got a product already: it is not asked for again.
        waitFor(() -> Arrays.stream(ids).allMatch(id -> LLStoreManager.LLStoreManagerIsAvailableProduct(id)
                || products.received.contains("OnCallback(" + id + ", false)")));
    }

    @Test
    public void billingIsSetUpAndTheHistoryLoaded() {
        assertEquals(List.of("OnCallback(true)"), history.received);
        assertTrue(LLStoreManager.LLStoreManagerCanMakePurchase());
        assertTrue(LLStoreManager.LLStoreManagerIsPurchaseHistorySupported());
    }

    @Test
    public void productsAreRequestedAndDescribed() throws Exception {
        // "unknown" is not in PRODUCTS, so the service's SKU details leave it out and it is
        // reported with false.
        requestProducts("gems", "unknown");
        assertTrue(products.received.containsAll(List.of("OnCallback(gems, true)", "OnCallback(unknown, false)")));
        assertTrue(LLStoreManager.LLStoreManagerIsAvailableProduct("gems"));
        assertFalse(LLStoreManager.LLStoreManagerIsAvailableProduct("unknown"));
        assertEquals("$0.99", LLStoreManager.LLStoreManagerLocalizedPriceProduct("gems"));
        assertEquals("USD", LLStoreManager.LLStoreManagerPriceCurrencyCodeProduct("gems"));
        assertEquals("Gems", LLStoreManager.LLStoreManagerLocalizedTitleProduct("gems"));
        assertEquals("A bag of gems", LLStoreManager.LLStoreManagerLocalizedDescriptionProduct("gems"));
        assertEquals("0.99", LLStoreManager.LLStoreManagerRealPriceProduct("gems"));
        // A product without details gives an empty string, not null.
        assertEquals("", LLStoreManager.LLStoreManagerLocalizedPriceProduct("unknown"));
    }

    /** The host shows the purchase screen that the library started, and the player cancels it. */
    private Intent cancelScreen() throws Exception {
        // Holds the buy intent's PendingIntent, which the library started for a result. send()
        // starts it, so getNextStartedActivity returns the screen intent with its extras. The
        // cancellation then comes back under that same request code with null data.
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        screen.send();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        return shown;
    }

    @Test
    public void cancelledOrUnknownPurchasesFail() throws Exception {
        requestProducts("no_ads", "coins");
        LLStoreManager.LLStoreManagerSetDeveloperPayload("payload-7");
        LLStoreManager.LLStoreManagerPurchaseProduct("no_ads", "reward-1");
        assertEquals("payload-7", cancelScreen().getStringExtra("developerPayload"));
        LLStoreManager.LLStoreManagerSetDeveloperPayload("payload-8");
        LLStoreManager.LLStoreManagerPurchaseProduct("coins", "reward-2");
        Intent second = cancelScreen();
        // Both checks show that the second screen is the coins intent with its own payload, not a
        // repeat of the first. The service gives each buy intent its own request code for this.
        assertEquals("coins", second.getStringExtra("productId"));
        assertEquals("payload-8", second.getStringExtra("developerPayload"));
        LLStoreManager.LLStoreManagerPurchaseProduct("not_listed", "reward-3");
        waitFor(() -> failed.received.size() >= 3);
        // Failures arrive in purchase order, each with its product id and the reward string given
        // to the purchase call, including "not_listed", which had no screen at all.
        assertEquals(List.of("OnCallback(no_ads, reward-1)", "OnCallback(coins, reward-2)", "OnCallback(not_listed, reward-3)"), failed.received);
        assertTrue(purchased.received.isEmpty());
    }

    @Test
    public void withNothingOwnedRestoreCompletesAndSubscriptionsAreEmpty() throws Exception {
        requestProducts("vip");
        LLStoreManager.LLStoreManagerLoadOwnedSubs();
        LLStoreManager.LLStoreManagerRestorePurchases();
        waitFor(() -> !restored.received.isEmpty());
        assertEquals(List.of("OnCallback(true)"), restored.received);
        assertEquals("", LLStoreManager.LLStoreManagerSubscriptionForID("GPA.1"));
        assertEquals("", LLStoreManager.LLStoreManagerSubscriptionForDate(System.currentTimeMillis() / 1000.0));
        assertEquals("", LLStoreManager.LLStoreManagerLastSubscription());
        assertTrue("free trial, never bought", LLStoreManager.LLStoreManagerIsSubscriptionTrial("vip"));
        assertFalse(LLStoreManager.LLStoreManagerIsSubscriptionTrial("gems"));
        assertEquals("", LLStoreManager.LLStoreManagerGetPurchaseSignature("vip"));
        assertEquals("", LLStoreManager.LLStoreManagerGetPurchaseData("vip"));
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsNotOwned() throws Exception {
        // The purchase added below carries a signature that does not verify against this key.
        // Restore still completes with true, but that purchase gives no purchase callback and no
        // stored data.
        LLStoreManager.LLStoreManagerSetPublicKey("bm90IGEga2V5");
        billing.addPurchase("inapp", "{\"orderId\":\"GPA.9\",\"productId\":\"gems\",\"purchaseTime\":1,\"purchaseToken\":\"t-9\"}", "Zm9yZ2Vk");
        LLStoreManager.LLStoreManagerRestorePurchases();
        waitFor(() -> !restored.received.isEmpty());
        assertEquals(List.of("OnCallback(true)"), restored.received);
        assertTrue(purchased.received.isEmpty());
        assertEquals("", LLStoreManager.LLStoreManagerGetPurchaseData("gems"));
    }

    @Test
    public void aSecondAsyncOperationThrowsAndTheStoreQueuesIt() throws Exception {
        // A helper of its own, apart from LLStoreManager's, used to check directly the rule that
        // only one operation runs at a time.
        LLIabHelper helper = new LLIabHelper(activity);
        boolean[] setUp = new boolean[1];
        helper.startSetup(result -> setUp[0] = result.isSuccess());
        waitFor(() -> setUp[0]);
        // A purchase runs until its screen answers.
        helper.launchPurchase(activity, "coins", "inapp", 77, (result, purchase) -> { }, "");
        try {
            // A second async call while the purchase waits for its screen throws
            // IabAsyncInProgressException instead of starting.
            helper.queryInventoryAsync(false, null, null, (result, inventory) -> { });
            fail("a second operation while one runs");
        } catch (LLIabHelper.IabAsyncInProgressException expected) {
        }
        // Unbinding is deferred while an operation runs. No connection is unbound before the
        // result arrives, and exactly one is unbound after it.
        helper.disposeWhenFinished();
        assertTrue("not while the purchase runs", shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        helper.handleActivityResult(77, Activity.RESULT_CANCELED, null);
        assertEquals("once it has finished", 1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

        requestProducts("coins");
        // At store level the same conflict doesn't throw: a restore asked for during a purchase
        // waits behind it.
        LLStoreManager.LLStoreManagerPurchaseProduct("coins", "reward-3");
        LLStoreManager.LLStoreManagerRestorePurchases();
        // 200 rounds, at least a second, to show that the restore has not run while the purchase
        // screen is open.
        waitFor(() -> !restored.received.isEmpty(), 200);
        assertTrue("queued behind the purchase", restored.received.isEmpty());
        // Cancelling the screen ends the purchase, which lets the queued restore run.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        waitFor(() -> !restored.received.isEmpty());
        assertEquals(List.of("OnCallback(true)"), restored.received);
        assertEquals(List.of("OnCallback(coins, reward-3)"), failed.received);
    }
}
