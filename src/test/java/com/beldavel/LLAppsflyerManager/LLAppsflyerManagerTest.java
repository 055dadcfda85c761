/*
 * Drives LLAppsflyerManager's static calls and checks them through the lines the SDK writes under
 * its log tag, as captured by ShadowLog. Each test starts with a fresh LLActivity and an emptied
 * log, so sdkLog only sees that test's own lines. The checks cover init answering once per
 * process, consent changes, event and purchase tracking, cross-promotion clicks and impressions,
 * and a stable user id.
 */
package com.beldavel.LLAppsflyerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.example.GameCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LLAppsflyerManagerTest {
    private LLActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        // Clearing here drops the lines written during activity setup, so later filters only match
        // this test's calls.
        ShadowLog.clear();
    }

    private static List<String> sdkLog() {
        return ShadowLog.getLogsForTag("AppsFlyerLib").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void initAnswersOncePerProcessAndAppliesConsent() {
        GameCallback first = new GameCallback("init");
        LLAppsflyerManager.LLAppsflyerSetUserConsent(true);
        // The first init answers OnCallback(1); the second, even with an empty key, is expected to
        // get nothing because an init answer was already given in this process.
        LLAppsflyerManager.LLAppsflyerInit("DEV_KEY", true, first);
        GameCallback second = new GameCallback("init again");
        LLAppsflyerManager.LLAppsflyerSetUserConsent(false);
        LLAppsflyerManager.LLAppsflyerInit("", false, second);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("OnCallback(1)"), first.received);
        assertTrue("a failure after the first answer is not reported", second.received.isEmpty());
        // Consent is applied on every call even though init answers once: true turns tracking on
        // and ID collection on, false the reverse, in call order.
        List<String> log = sdkLog();
        assertEquals(List.of("setDeviceTrackingDisabled false", "setDeviceTrackingDisabled true"),
                log.stream().filter(line -> line.startsWith("setDeviceTracking")).collect(Collectors.toList()));
        assertEquals(List.of("setCollectAndroidID true", "setCollectAndroidID false"),
                log.stream().filter(line -> line.startsWith("setCollectAndroidID")).collect(Collectors.toList()));
    }

    @Test
    public void richEventsCarryTheirKeysAndValues() {
        LLAppsflyerManager.LLAppsflyerLogRichEvent("level_up", 2, new String[]{"level", "coins"}, new String[]{"3", "40"});
        // A null value array still logs the event, but with an empty map, as the second check
        // expects.
        LLAppsflyerManager.LLAppsflyerLogRichEvent("opened", 1, new String[]{"a"}, null);
        List<String> log = sdkLog();
        assertTrue(log.contains("trackEvent level_up {level=3, coins=40}") || log.contains("trackEvent level_up {coins=40, level=3}"));
        assertTrue(log.contains("trackEvent opened {}"));
    }

    @Test
    public void purchaseGoesToValidationWithPriceThenCurrency() {
        LLAppsflyerManager.LLAppsflyerLogPurchase("KEY", "SIG", "{\"productId\":\"gems\"}", "USD", "0.99");
        // The SDK line shows price before currency, although LLAppsflyerLogPurchase takes currency
        // before price.
        assertTrue(sdkLog().contains("validateAndTrackInAppPurchase price=0.99 currency=USD data={\"productId\":\"gems\"}"));
    }

    @Test
    public void crossPromotionOpensTheStoreOnClickAndTracksImpressions() {
        LLAppsflyerManager.LLAppsflyerTrackCrossPromoClick("com.other.game", "spring");
        // A click starts a VIEW intent whose market link is built from the package name.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.other.game", store.getDataString());

        LLAppsflyerManager.LLApp("com.other.game", "spring");
        assertTrue(sdkLog().contains("trackCrossPromoteImpression com.other.game spring"));
        // An impression is only logged; no further activity is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void userIdStaysTheSame() {
        // The id must be non-empty and the same on a second call.
        String id = LLAppsflyerManager.LLAppsflyerGetUserID();
        assertFalse(id.isEmpty());
        assertEquals(id, LLAppsflyerManager.LLAppsflyerGetUserID());
    }
}
