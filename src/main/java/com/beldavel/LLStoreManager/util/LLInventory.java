/*
 * Collects one query's results: product details and owned purchases, each in a map keyed by SKU
 * that keeps insertion order, so putting a second entry for a SKU replaces the first. LLIabHelper
 * fills it on its worker thread and then hands it to the query listener.
 */
package com.beldavel.LLStoreManager.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a query found: the details of each product and the purchases owned. getAllSkus also lists
 * the SKUs that were asked for but have no details, so that callers can tell them invalid.
 */
public class LLInventory {
    private final Map<String, LLSkuDetails> skuMap = new LinkedHashMap<>();
    private final Map<String, LLPurchase> purchaseMap = new LinkedHashMap<>();
    /**
     * Filled through the package-private addQueriedSkus, so it includes SKUs that returned no
     * details.
     */
    private final Set<String> queriedSkus = new LinkedHashSet<>();

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public LLSkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public void putSkuDetails(LLSkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public LLPurchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public void putPurchase(LLPurchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public void removePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    void addQueriedSkus(List<String> skus) {
        queriedSkus.addAll(skus);
    }

    /**
     * Queried SKUs come first, followed by any with details that were not queried; with queried
     * [a,b] and details for b and c, the result is [a,b,c].
     */
    public List<String> getAllSkus() {
        Set<String> all = new LinkedHashSet<>(queriedSkus);
        all.addAll(skuMap.keySet());
        return new ArrayList<>(all);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchaseMap.keySet());
    }

    /**
     * Filters by the type each purchase was stored with, which lets querySkuDetails ask per item
     * type.
     */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (LLPurchase purchase : purchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                result.add(purchase.getSku());
            }
        }
        return result;
    }

    /**
     * Counts only SKUs that have details, not those that were merely queried.
     */
    public int SkusSize() {
        return skuMap.size();
    }
}
