/*
 * Stand-in for the Play Store's billing service behind IInAppBillingService: plain, in memory.
 * Billing is supported for inapp and subs; SKU details come from the product list (Play's SKU
 * details JSON) that whoever registers it gives; a buy intent opens its purchase screen (action
 * PURCHASE_SCREEN, extras productId, type and developerPayload), which the host answers. It
 * answers unpaid: nothing is owned and the history is empty until a test's own addPurchase call.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static class Owned {
        final String type;
        final String data;
        final String signature;
        final String sku;
        final String token;

        Owned(String type, String data, String signature) throws JSONException {
            JSONObject json = new JSONObject(data);
            this.type = type;
            this.data = data;
            this.signature = signature;
            this.sku = json.getString("productId");
            this.token = json.optString("purchaseToken");
        }
    }

    private final Context context;
    private final List<JSONObject> products = new ArrayList<>();
    private final List<Owned> owned = new ArrayList<>();
    private final List<Owned> history = new ArrayList<>();
    private int buyIntents; // each buy intent's own request code, so that it keeps its own extras

    public PlayStoreBillingService(Context context, List<String> skuDetailsJson) throws JSONException {
        this.context = context;
        for (String json : skuDetailsJson) {
            products.add(new JSONObject(json));
        }
    }

    /** A test's own call: the account owns this purchase, as Play reports it. */
    public synchronized void addPurchase(String type, String purchaseJson, String signature) throws JSONException {
        Owned purchase = new Owned(type, purchaseJson, signature);
        owned.add(purchase);
        history.add(purchase);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && apiVersion <= 6 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        List<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (JSONObject product : products) {
            if (type.equals(product.optString("type")) && asked != null && asked.contains(product.optString("productId"))) {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (find(owned, sku) != null) {
            return response(ITEM_ALREADY_OWNED);
        }
        for (JSONObject product : products) {
            if (sku.equals(product.optString("productId")) && type.equals(product.optString("type"))) {
                // Play's real purchase screen returns RESPONSE_CODE, INAPP_PURCHASE_DATA and
                // INAPP_DATA_SIGNATURE in its result. This screen is only an intent with
                // productId, type and developerPayload extras, and whoever answers it supplies the
                // result.
                Intent screen = new Intent(PURCHASE_SCREEN).putExtra("productId", sku).putExtra("type", type)
                        .putExtra("developerPayload", developerPayload);
                Bundle bundle = response(OK);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, buyIntents++, screen, PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }
        }
        return response(ITEM_UNAVAILABLE);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Every owned purchase of the type comes back in one bundle, and continuationToken is
        // ignored. Play pages long lists and returns INAPP_CONTINUATION_TOKEN for the next call.
        // getPurchaseHistory below behaves the same way here.
        return purchases(owned, type);
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Owned purchase : owned) {
            if ("inapp".equals(purchase.type) && purchase.token.equals(purchaseToken)) {
                owned.remove(purchase);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public synchronized Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return purchases(history, type);
    }

    private static Owned find(List<Owned> purchases, String sku) {
        for (Owned purchase : purchases) {
            if (purchase.sku.equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private static Bundle purchases(List<Owned> purchases, String type) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Owned purchase : purchases) {
            if (purchase.type.equals(type)) {
                skus.add(purchase.sku);
                data.add(purchase.data);
                signatures.add(purchase.signature);
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
