/*
 * Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib), an attribution service that can't
 * run here: plain and in memory, no network. It logs what it receives to android.util.Log under
 * its tag, answers tracking (success with a dev key, failure without one) and purchase validation
 * (the purchase data's SHA1withRSA signature checked against the base64 X.509 public key), and
 * keeps one user id per install.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    public static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(boolean debug) {
        Log.d(TAG, "setDebugLog " + debug);
    }

    public void setDeviceTrackingDisabled(boolean disabled) {
        Log.d(TAG, "setDeviceTrackingDisabled " + disabled);
    }

    public void setCollectAndroidID(boolean collect) {
        Log.d(TAG, "setCollectAndroidID " + collect);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        Log.d(TAG, "init " + devKey);
        return this;
    }

    public void reportTrackSession(Context context) {
        Log.d(TAG, "reportTrackSession");
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    /**
     * The outcome here depends only on whether a dev key is present. The real SDK reports the
     * outcome of a network request instead.
     */
    public void startTracking(Application application, String key, AppsFlyerTrackingRequestListener listener) {
        String used = key != null ? key : devKey;
        Log.d(TAG, "startTracking " + used);
        if (used == null || used.isEmpty()) {
            listener.onTrackingRequestFailure("no dev key");
        } else {
            listener.onTrackingRequestSuccess();
        }
    }

    /**
     * Events are only logged, never sent anywhere.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
    }

    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                              String price, String currency, HashMap<String, String> additionalParameters) {
        Log.d(TAG, "validateAndTrackInAppPurchase price=" + price + " currency=" + currency + " data=" + purchaseData);
        if (validatorListener == null) {
            return;
        }
        try {
            // The signature is checked locally against the given key, whereas the real SDK sends
            // the purchase to its service for validation.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                validatorListener.onValidateInApp();
                return;
            }
            validatorListener.onValidateInAppFailure("signature does not match");
        } catch (Exception e) {
            validatorListener.onValidateInAppFailure(String.valueOf(e));
        }
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID();
            preferences.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
