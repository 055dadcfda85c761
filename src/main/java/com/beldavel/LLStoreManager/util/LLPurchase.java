/*
 * Holds one purchase's JSON and signature and reads its fields once, in the constructor. optString
 * and optLong turn missing fields into "" or 0, so only JSON that cannot be parsed makes the
 * constructor throw. The item type comes from the caller, not from the JSON.
 */
package com.beldavel.LLStoreManager.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON and signature. One without a purchase token is
 * invalid; it still carries the SKU it was made for.
 */
public class LLPurchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final String token;

    public LLPurchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = json;
        this.signature = signature;
        JSONObject object = new JSONObject(json);
        orderId = object.optString("orderId");
        packageName = object.optString("packageName");
        sku = object.optString("productId");
        purchaseTime = object.optLong("purchaseTime");
        // Uses the "token" key if present, otherwise "purchaseToken", otherwise "".
        token = object.optString("token", object.optString("purchaseToken"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * True for an empty token, such as the placeholder launchPurchase builds from only a
     * productId; consumeAsync refuses such purchases.
     */
    public boolean isInvalid() {
        return token.isEmpty();
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
