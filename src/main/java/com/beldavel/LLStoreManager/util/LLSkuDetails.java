/*
 * Parses Play's product details JSON once, in the constructor, and keeps the raw text. Missing
 * fields become "" or 0, and the type falls back to the item type the caller queried. Subscription
 * and free trial periods are turned into milliseconds by periodInMillis.
 */
package com.beldavel.LLStoreManager.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A product's details as Google Play's SKU details JSON gives them.
 */
public class LLSkuDetails {
    /**
     * Years, months, weeks and days, each optional and in that order; there is no time part, so a
     * value such as PT1H does not match and gives 0.
     */
    private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    private final String itemType;
    private final String json;
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;
    private final long subscriptionPeriodInMillis;
    private final long freeTrialPeriodInMillis;

    public LLSkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        JSONObject object = new JSONObject(json);
        sku = object.optString("productId");
        // Falls back to the item type passed in by querySkuDetails when the JSON has no type.
        type = object.optString("type", itemType);
        price = object.optString("price");
        priceAmountMicros = object.optLong("price_amount_micros");
        priceCurrencyCode = object.optString("price_currency_code");
        title = object.optString("title");
        description = object.optString("description");
        // A missing field gives "", which periodInMillis turns into 0.
        subscriptionPeriodInMillis = periodInMillis(object.optString("subscriptionPeriod"));
        freeTrialPeriodInMillis = periodInMillis(object.optString("freeTrialPeriod"));
    }

    /**
     * An ISO 8601 period such as P1W or P1M3D, counting a year as 365 days and a month as 30; 0
     * when absent or not a period.
     */
    private static long periodInMillis(String period) {
        Matcher matcher = PERIOD.matcher(period);
        // A lone "P" matches with every group empty, so it also yields 0.
        if (period.isEmpty() || !matcher.matches()) {
            return 0;
        }
        // P2W1D gives 7×2 + 1 = 15 days, which is 1,296,000,000 ms; a digit run too long for a
        // long makes parseLong throw NumberFormatException out of the constructor.
        long days = 365 * number(matcher.group(1)) + 30 * number(matcher.group(2)) + 7 * number(matcher.group(3)) + number(matcher.group(4));
        return TimeUnit.DAYS.toMillis(days);
    }

    private static long number(String group) {
        return group != null ? Long.parseLong(group) : 0;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getSubscriptionPeriodInMillis() {
        return subscriptionPeriodInMillis;
    }

    public long getFreeTrialPeriodInMillis() {
        return freeTrialPeriodInMillis;
    }

    public String getOriginalJson() {
        return json;
    }

    @Override
    public String toString() {
        return "SkuDetails(type:" + itemType + "):" + json;
    }
}
