/*
 * Bridges a host app to the AppsFlyer SDK through static entry points, each forwarding to a lazily
 * created singleton whose private methods call AppsFlyerLib or CrossPromotionHelper against the
 * activity returned by LLActivity.getSelfInstance. Consent is kept in a static flag that
 * initialize reads once, so LLAppsflyerSetUserConsent must run before LLAppsflyerInit to affect
 * tracking. Initialization reports its outcome to the caller's callback as an int ordinal of
 * AppsFlyerInitializationStatus, at most once per process. The remaining entry points track
 * events, purchases, cross-promotion clicks and impressions, and read the AppsFlyer user ID.
 */
package com.beldavel.LLAppsflyerManager;

import android.app.Activity;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerTrackingRequestListener;
import com.appsflyer.share.CrossPromotionHelper;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.HashMap;
import java.util.Map;

public class LLAppsflyerManager {
	private final static String TAG = LLAppsflyerManager.class.getSimpleName();

	/**
	 * Static, so once either tracking listener has fired a callback, later tracking results,
	 * including those of any later LLAppsflyerInit call, are only logged.
	 */
	private static boolean isAppsflyerInitCallbackSended = false;
	private static boolean userConsent = false;

	/**
	 * Only ordinals cross to the caller: Success sends 1 and Failed sends 2; None (0) is never
	 * sent by this class.
	 */
	private enum AppsFlyerInitializationStatus {
		None,
		Success,
		Failed
    }

	private LLAppsflyerManager() {
		LLCustomDebug.logDebug(TAG, "Create LLAppsflyerManager");
	}

	/**
	 * Holder class: the JVM builds instance once, the first time getInstance runs, without
	 * explicit locking.
	 */
	private static class Singleton {

		private final static LLAppsflyerManager instance = new LLAppsflyerManager();

		private static LLAppsflyerManager getInstance() {
			return instance;
		}

	}
	private static LLAppsflyerManager getInstance() {
		return (LLAppsflyerManager.Singleton.getInstance());
	}

    private void initialize(final String devKey, final boolean debug, final ILLLibSetCallback callback) {
		LLCustomDebug.logDebug(TAG, "Initialize : Debug " + debug);

        final BeldaVelCallbackProxy completionCallback = new BeldaVelCallbackProxy();
        completionCallback.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        AppsFlyerLib.getInstance().setDebugLog(debug);
        // Consent is read here, not when setConsent runs: with userConsent false, device tracking
        // is disabled and the Android ID is not collected.
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!userConsent);
        AppsFlyerLib.getInstance().setCollectAndroidID(userConsent);
        // The SDK is configured, the session reported and the validator registered before
        // startTracking, whose listener is the only path that completes the caller's callback.
        AppsFlyerLib.getInstance().init(devKey, null, getCurrentActivity());
		AppsFlyerLib.getInstance().reportTrackSession(getCurrentActivity());
        // Results of validateAndTrackInAppPurchase arrive here and are only logged, so
        // logPurchase's callers get no result.
        AppsFlyerLib.getInstance().registerValidatorListener(getCurrentActivity().getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener() {
			public void onValidateInApp() {
				LLCustomDebug.logDebug(TAG, "onValidateInApp");
			}
			public void onValidateInAppFailure(String error) {
				LLCustomDebug.logDebug(TAG, "onValidateInAppFailure " + error);
			}
		});
        AppsFlyerLib.getInstance().startTracking(getCurrentActivity().getApplication(), devKey, new AppsFlyerTrackingRequestListener() {
			@Override
			public void onTrackingRequestSuccess() {
                // The check and set use a static flag shared by every listener created by repeated
                // init calls, so only the first success or failure among them reaches a callback.
                if (!isAppsflyerInitCallbackSended) {
                    completionCallback.OnCallback(AppsFlyerInitializationStatus.Success.ordinal());
                    isAppsflyerInitCallbackSended = true;
                }
                LLCustomDebug.logDebug(TAG, "onTrackingRequestSuccess");
			}

			@Override
			public void onTrackingRequestFailure(String error) {
                if (!isAppsflyerInitCallbackSended) {
                    completionCallback.OnCallback(AppsFlyerInitializationStatus.Failed.ordinal());
                    isAppsflyerInitCallbackSended = true;
                }
                LLCustomDebug.logDebug(TAG, "onTrackingRequestFailure, error: " + error);
			}
		});
    }

    /**
     * numParameters is only logged; the number of pairs comes from keys.length.
     */
    private void logRichEvent(String eventName, int numParameters, String[] keys, String[] values) {
		LLCustomDebug.logDebug(TAG, "logEvent " + eventName + ", numParameters " + numParameters);

		Map<String, Object> eventValue = new HashMap<>();

		// If either array is null the event is still tracked with an empty map. values must be at
		// least as long as keys, or indexing throws; with keys {"level","score"} and values
		// {"3","120"} the map holds level=3 and score=120, and a repeated key keeps its last
		// value.
		if (keys != null && values != null)
		{
			for (int i = 0; i < keys.length; i++) {
				eventValue.put(keys[i], values[i]);
				LLCustomDebug.logDebug(TAG, "Key: " + keys[i] + "; value: " + values[i]);
			}
		}
		AppsFlyerLib.getInstance().trackEvent(getCurrentActivity(), eventName, eventValue);
    }

    private void logPurchase(String publicKey, String dataSignature, String purchaseData, String currency, String price) {
		LLCustomDebug.logDebug(TAG, "logPurchase " + price + " " + currency +
				"\npublicKey: " + publicKey + "\ndataSignature: " + dataSignature + "\npurchaseData: " + purchaseData);
		// The library call takes price before currency, the reverse of this method's parameter
		// order.
		AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(getCurrentActivity().getApplicationContext(), publicKey,
				dataSignature, purchaseData, price, currency, null);
    }

    private void trackCrossPromoClick(String bundleId, String campaignName) {
		LLCustomDebug.logDebug(TAG, "CrossPromo clicked. BundleID: " + bundleId + ", campaignName: " + campaignName);
		CrossPromotionHelper.trackAndOpenStore(getCurrentActivity(), bundleId, campaignName);
    }

    private void trackCrossPromoShow(String bundleId, String campaignName) {
		LLCustomDebug.logDebug(TAG, "CrossPromo showed. BundleID: " + bundleId + ", campaignName: " + campaignName);
		CrossPromotionHelper.trackCrossPromoteImpression(getCurrentActivity(), bundleId, campaignName);
    }

    private String getUserID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(getCurrentActivity());
	}

	private Activity getCurrentActivity() {
		return (LLActivity.getSelfInstance());
	}

	private void setConsent(boolean userConsent) {
		LLCustomDebug.logDebug(TAG, "Set user consent : " + userConsent);
		// The field is static, so the value is shared by every caller.
		LLAppsflyerManager.userConsent = userConsent;
	}

    public static void LLAppsflyerInit(final String devKey, final boolean debug, final ILLLibSetCallback callback) {
		LLAppsflyerManager.getInstance().initialize(devKey, debug, callback);
    }

	public static void LLAppsflyerSetUserConsent(final boolean userConsent) {
		LLAppsflyerManager.getInstance().setConsent(userConsent);
	}

    public static void LLAppsflyerLogRichEvent(String eventName, int numParameters, String[] keys, String[] values) {
		LLAppsflyerManager.getInstance().logRichEvent(eventName, numParameters, keys, values);
    }

    public static void LLAppsflyerLogPurchase(final String publicKey, final String dataSignature,
                                final String purchaseData, final String currency, final String price) {
        LLAppsflyerManager.getInstance().logPurchase(publicKey, dataSignature, purchaseData, currency, price);
    }

    public static void LLAppsflyerTrackCrossPromoClick(final String bundleId, final String campaignName) {
		LLAppsflyerManager.getInstance().trackCrossPromoClick(bundleId, campaignName);
    }

    /**
     * Records a cross-promotion impression; unlike LLAppsflyerTrackCrossPromoClick it does not
     * open the store.
     */
    public static void LLApp(final String bundleId, final String campaignName) {
        LLAppsflyerManager.getInstance().trackCrossPromoShow(bundleId, campaignName);
    }

    public static String LLAppsflyerGetUserID() {
        return LLAppsflyerManager.getInstance().getUserID();
    }
}
