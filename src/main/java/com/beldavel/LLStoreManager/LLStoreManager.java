/*
 * Manages in-app billing for the host activity through one lazily created instance that a static
 * facade of LLStoreManager* methods drives. Every billing call goes through tryRunRequest: it runs
 * at once when the queue is empty and is queued otherwise, and each async finish listener calls
 * runNextRequest to start the next one. Product, owned-subscription and restore queries all share
 * one inventory listener, which tells them apart by the flags _isLoadingOwnedSubs and
 * _isRestoringProducts. Purchase results are posted to an HTTP validation endpoint before the
 * success callbacks fire. Requests made before billing setup finishes are deferred by "awaiting"
 * flags and replayed by the setup listener.
 */
package com.beldavel.LLStoreManager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.HttpRequest;
import com.beldavel.LLActivity.util.HttpTask;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLStoreManager.util.LLIabHelper;
import com.beldavel.LLStoreManager.util.LLIabResult;
import com.beldavel.LLStoreManager.util.LLInterfaces;
import com.beldavel.LLStoreManager.util.LLInventory;
import com.beldavel.LLStoreManager.util.LLPurchase;
import com.beldavel.LLStoreManager.util.LLSkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LLStoreManager
{
    private static final String TAG = LLStoreManager.class.getSimpleName();
    private static final boolean TEST = false;
    private static LLStoreManager _instanceTest = null;

    private Object _activity;
    /**
     * Attempts made for the current product batch; makeProductsRequest resets it and
     * productsRefreshUpdate caps it at MAX_ATTEMTS_TO_PRODUCTS_REQUEST.
     */
    private int _productsRequestNumber;

    private LLIabHelper _iabHelper;
    /**
     * Set only by a successful setup result and cleared in onDestroy; together with a non-null
     * helper it gates every request through canMakeRequest.
     */
    private boolean _isIabConnected;
    /**
     * Set when products are requested before setup completes; the setup listener clears it and
     * runs productsRefreshUpdate.
     */
    private boolean _isRequestProductsAwaiting;
    private boolean _isLoadOwnedSubsAwaiting;
    /**
     * While true, the shared inventory listener skips non-subscription SKUs, fires no product
     * callbacks and caches owned subscriptions; it is cleared when that query finishes, on success
     * or failure.
     */
    private boolean _isLoadingOwnedSubs;

    /**
     * Union of every ID ever asked for; compared with _receivedIDs and _invalidIDs to find what
     * still needs a query.
     */
    private Set<String> _productsToRequest;
    /**
     * IDs whose details arrived; the inventory listener skips any SKU already in this set, so each
     * product is reported once.
     */
    private Set<String> _receivedIDs;
    /**
     * IDs returned without details; they are excluded from later retries and reported invalid only
     * the first time.
     */
    private Set<String> _invalidIDs;
    /**
     * Cache of SKU details and owned purchases that the getters, purchase, consume and
     * subscription lookups read from.
     */
    private LLInventory _receivedProducts;
    /**
     * Billing calls waiting for the helper; FIFO, one is started per finished async operation.
     */
    private Queue<IBillingRequest> _requestQueue;
    private Set<String> _consumableProducts;
    private Set<String> _subscriptions;
    /**
     * Product and reward of the purchase flow in progress; set after launchPurchase and always
     * cleared at the end of the purchase listener.
     */
    private CurrentPurchaseInfo _currentPurchaseInfo;

    /**
     * Replaced wholesale by a successful history query and extended by each successful purchase;
     * isSubscriptionTrial reads it.
     */
    private LLInventory _purchaseHistory;

    private BeldaVelCallbackProxy _callbackProductRequest;
    private BeldaVelCallbackProxy _callbackPurchaseSuccess;
    private BeldaVelCallbackProxy _callbackPurchaseFailed;
    private BeldaVelCallbackProxy _callbackRestoreComplete;
    private BeldaVelCallbackProxy _callbackHistoryLoaded;

    /**
     * Volatile because the HTTP completion, the timeout runnable and the inventory listener can
     * read it; compound updates happen under _restoreInProgressLock.
     */
    private volatile boolean _isRestoringProducts;
    /**
     * Guards the restore-finished transition so exactly one of the validation countdown or the
     * timeout fires _callbackRestoreComplete.
     */
    private final Object _restoreInProgressLock = new Object();
    /**
     * Owned purchases still awaiting validation during a restore; set from the inventory result
     * and counted down per validated restore.
     */
    private volatile int _countProductsToRestore;

    private String _purchaseDeveloperPayload;

    private static final int MAX_ATTEMTS_TO_PRODUCTS_REQUEST = 3;
    
    /**
     * Preference key suffixes; the full keys are prefixed with TAG and a dot, giving
     * "LLStoreManager.CACHED_SUBS" and "LLStoreManager.CACHED_SUBS_DETAILS".
     */
    private static final String CACHED_SUBS_KEY = "CACHED_SUBS";
    private static final String CACHED_SUBS_DETAILS_KEY = "CACHED_SUBS_DETAILS";

    /**
     * JSON keys of the subscription description returned by getJSONSubscriptionResult.
     */
    private static final String SUBS_PRODUCT_ID = "productID";
    private static final String SUBS_ORDER_ID = "orderID";
    private static final String SUBS_PURCHASE_DATE = "purchaseDate";
    private static final String SUBS_EXPIRATION_DATE = "expirationDate";

    /**
     * A deferred billing call; Run returns false when it could not start now and should stay
     * queued for a later retry.
     */
    @FunctionalInterface
    interface IBillingRequest
    {
        boolean Run();
    }

    /**
     * Remembers the product and reward a purchase was launched for, so the async purchase result
     * can report them back.
     */
    private class CurrentPurchaseInfo
    {
        CurrentPurchaseInfo(String productId, String rewardId)
        {
            ProductId = productId;
            RewardId = rewardId;
        }

        String ProductId;
        String RewardId;
    }

    /**
     * Registers activity hooks before initialize so purchase results and destruction are routed
     * here; requires LLActivity.getSelfInstance() to exist when the singleton is first touched.
     */
    private LLStoreManager()
    {
        LLCustomDebug.logDebug(TAG, "Start LLStoreManager");

        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data)
            {
                // 5000 is the request code passed to launchPurchase; only that result goes to the
                // helper, and only while billing is connected.
                return canMakeRequest() && requestCode == 5000
                        && _iabHelper.handleActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onDestroy()
            {
                // Disposing and nulling the helper makes canMakeRequest false, so later facade
                // calls become no-ops or fail callbacks.
                if (_iabHelper != null)
                {
                    _iabHelper.disposeWhenFinished();
                    _iabHelper = null;
                    _isIabConnected = false;
                }
            }
        });

        initialize(getCurrentActivity());
    }

    public LLStoreManager(Activity activity)
    {
    }

    /**
     * All facade methods route through here; the first call constructs the instance via the
     * Singleton holder.
     */
    private static LLStoreManager getInstance()
    {
        return Singleton.getInstance();
    }

    /**
     * Allocates all collections before starting setup, because the setup listener can immediately
     * call into methods that use them.
     */
    private void initialize(Activity activity)
    {
        _productsToRequest = new HashSet<>();
        _receivedIDs = new HashSet<>();
        _invalidIDs = new HashSet<>();
        _receivedProducts = new LLInventory();
        _requestQueue = new LinkedList<>();
        _consumableProducts = new HashSet<>();
        _subscriptions = new HashSet<>();
        _purchaseHistory = new LLInventory();

        _iabHelper = new LLIabHelper(activity);
        _iabHelper.startSetup(_iabSetupFinishedListener);
    }

    /**
     * Each callback is wrapped in a proxy created with HandlerMode.SaveThread; callbacks must be
     * registered before any billing result arrives, since listeners call the proxies without null
     * checks.
     */
    private void setCallbacks(ILLLibSetCallback productRequestCallback,
                              ILLLibSetCallback purchaseSuccessCallback,
                              ILLLibSetCallback purchaseFailedCallback,
                              ILLLibSetCallback restoreCompleteCallback,
                              ILLLibSetCallback historyLoadedCallback)
    {
        _callbackProductRequest = new BeldaVelCallbackProxy(
                productRequestCallback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        _callbackPurchaseSuccess = new BeldaVelCallbackProxy(
                purchaseSuccessCallback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        _callbackPurchaseFailed = new BeldaVelCallbackProxy(
                purchaseFailedCallback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        _callbackRestoreComplete = new BeldaVelCallbackProxy(
                restoreCompleteCallback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);

        _callbackHistoryLoaded = new BeldaVelCallbackProxy(
                historyLoadedCallback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    /**
     * Adds IDs to the wanted set and starts a fresh round of at most three attempts, or defers it
     * until setup succeeds.
     */
    private void makeProductsRequest(final List<String> productIds)
    {
        _productsToRequest.addAll(productIds);
        _productsRequestNumber = 0;
        if (_isIabConnected)
        {
            productsRefreshUpdate();
        }
        else
        {
            LLCustomDebug.logDebug(TAG, "makeProductsRequest Waiting connect");
            _isRequestProductsAwaiting = true;
        }
    }

    /**
     * Queries only IDs that are neither received nor known invalid. Example: wanted {a,b,c},
     * received {a}, invalid {b} gives a query for {c}; after three rounds with IDs still missing,
     * the counter resets and querying stops until the next makeProductsRequest.
     */
    private void productsRefreshUpdate()
    {
        if (!_receivedIDs.equals(_productsToRequest))
        {
            Set<String> newProductsIDs = new HashSet<>(_productsToRequest);
            newProductsIDs.removeAll(_receivedIDs);
            newProductsIDs.removeAll(_invalidIDs);

            if (newProductsIDs.size() > 0 && _productsRequestNumber < MAX_ATTEMTS_TO_PRODUCTS_REQUEST)
            {
                ++_productsRequestNumber;
                requestProducts(new ArrayList<>(newProductsIDs));
            }
            else
            {
                _productsRequestNumber = 0;
            }
        }
    }

    private void setPublicKey(String key)
    {
        _iabHelper.setPublicKey(key);
    }

    private void setConsumableProducts(List<String> consumableProducts)
    {
        _consumableProducts.clear();
        _consumableProducts.addAll(consumableProducts);
        LLCustomDebug.logDebug(TAG, "Consumable products:\n" + _consumableProducts.toString());
    }

    private void setSubscriptions(List<String> subscriptions)
    {
        _subscriptions.clear();
        _subscriptions.addAll(subscriptions);
        LLCustomDebug.logDebug(TAG, "Subscriptions:\n" + _subscriptions.toString());
    }

    /**
     * True only when the helper exists and setup reported success; the public CanMakePurchase uses
     * the same test.
     */
    private boolean canMakeRequest()
    {
        return _iabHelper != null && _isIabConnected;
    }

    private Activity getCurrentActivity()
    {
        return LLActivity.getSelfInstance();
    }

    /**
     * Called at the end of every async listener to start the oldest queued request, one at a time.
     */
    private void runNextRequest()
    {
        if (canMakeRequest() && !_requestQueue.isEmpty())
        {
            LLCustomDebug.logDebug(TAG, "Run query from queue");
            _requestQueue.poll().Run();
        }
    }

    /**
     * A non-empty queue means an earlier request is waiting, so new ones queue behind it to keep
     * FIFO order; only an empty queue lets a request try to run immediately.
     */
    private void tryRunRequest(IBillingRequest request)
    {
        if (_requestQueue.isEmpty())
        {
            LLCustomDebug.logDebug(TAG, "Try run request");
            if (!request.Run())
            {
                LLCustomDebug.logDebug(TAG, "Run unsuccessfully, add request to queue");
                _requestQueue.add(request);
            }
            else
                LLCustomDebug.logDebug(TAG, "...successful");
        }
        else
        {
            LLCustomDebug.logDebug(TAG, "Add request to queue");
            _requestQueue.add(request);
        }
    }

    /**
     * Queries purchase history if the helper supports it; otherwise reports a failed load at once
     * so listeners are not left waiting.
     */
    private void requestPurchaseHistory()
    {
        if (canMakeRequest() && _iabHelper.isPurchaseHistorySupported()) {
            LLCustomDebug.logDebug(TAG, "Start request PurchaseHistory");
            tryRunRequest(() -> {
                try {
                    _iabHelper.queryPurchaseHistoryAsync(_iabQueryPurchaseHistoryFinishedListener);
                    return true;
                } catch (Exception e) {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                }
                return false;
            });
        } else {
            _callbackHistoryLoaded.OnCallback(false);
        }
    }

    /**
     * The lambda captures productIds; if it is queued and retried, the same list is reused.
     */
    private void requestProducts(final List<String> productIds)
    {
        if (canMakeRequest())
        {
            LLCustomDebug.logDebug(TAG, "Start request products: \n" + productIds);
            tryRunRequest(() -> {
                try
                {
                    if (productIds != null)
                    {
                        // Subscriptions are removed from the in-app list and passed as a separate
                        // subscription list to the inventory query.
                        productIds.removeAll(_subscriptions);
                    }
                    _iabHelper.queryInventoryAsync(true, productIds, new ArrayList<>(_subscriptions), _iabQueryInventoryFinishedListener);
                    return true;
                }
                catch (Exception e)
                {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                }
                return false;
            });
        }
    }

    /**
     * Null SKU lists ask the helper for owned items only; the flag is set after the call so it
     * stays false when the call throws.
     */
    private void requestOwnedSubs()
    {
        if (canMakeRequest())
        {
            LLCustomDebug.logDebug(TAG, "Start request OwnedSubs");
            tryRunRequest(() -> {
                try
                {
                    _iabHelper.queryInventoryAsync(true, null, null, _iabQueryInventoryFinishedListener);
                    _isLoadingOwnedSubs = true;
                    return true;
                }
                catch (Exception e)
                {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                }
                return false;
            });
        }
    }

    /**
     * Restore reuses the owned-items inventory query; the listener then validates each owned
     * purchase and reports restore completion.
     */
    private void restorePurchases()
    {
        if (canMakeRequest())
        {
            LLCustomDebug.logDebug(TAG, "Start restore");
            tryRunRequest(() -> {
                try
                {
                    _iabHelper.queryInventoryAsync(true, null, null, _iabQueryInventoryFinishedListener);

                    // Owned SKUs are removed from _receivedIDs because the inventory listener
                    // skips received IDs, and they must be processed again for restore.
                    _receivedIDs.removeAll(_receivedProducts.getAllOwnedSkus());
                    _isRestoringProducts = true;
                    _countProductsToRestore = 0;
                    return true;
                }
                catch (Exception e)
                {
                    LLCustomDebug.logDebug(TAG, e.getMessage());
                }
                return false;
            });
        }
        else
        {
            _callbackRestoreComplete.OnCallback(false);
        }
    }

    /**
     * A product can be bought only after its details were loaded; otherwise the failed callback
     * fires at once with the same IDs.
     */
    private void purchaseProduct(String productId, String rewardId)
    {
        if (canMakeRequest())
        {
            LLCustomDebug.logDebug(TAG, "Start purchase for id =" + productId + " and reward = " + rewardId);

            if (_receivedProducts.hasDetails(productId))
            {
                tryRunRequest(() -> {
                    try
                    {
                        // The item type is chosen from the configured subscription set; "subs" and
                        // "inapp" are the helper's type strings.
                        String itemType = _subscriptions.contains(productId) ? "subs" : "inapp";

                        if(_purchaseDeveloperPayload == null) _purchaseDeveloperPayload = "";

                        _iabHelper.launchPurchase(getCurrentActivity(), productId, itemType, 5000, _iabPurchaseFinishedListener, _purchaseDeveloperPayload);
                        // Set after the launch call returns, so a throwing launch leaves the
                        // previous info untouched.
                        _currentPurchaseInfo = new CurrentPurchaseInfo(productId, rewardId);

                        return true;
                    }
                    catch (Exception e)
                    {
                        LLCustomDebug.logDebug(TAG, "Purchase error: " + e.getMessage());
                        // Only an in-progress exception returns false and keeps the purchase
                        // queued; any other exception counts as handled and drops the request
                        // without a failed callback.
                        return e.getClass() != LLIabHelper.IabAsyncInProgressException.class;
                    }
                });
            }
            else
            {
                LLCustomDebug.logDebug(TAG, "Purchase failed");
                _callbackPurchaseFailed.OnCallback(productId, rewardId);
            }
        }
        else
        {
            _callbackPurchaseFailed.OnCallback(productId, rewardId);
        }
    }

    /**
     * Consumes only purchases that are both cached as owned and listed as consumable; the consume
     * listener then removes the purchase from the cache.
     */
    private void consumeProduct(final LLPurchase purchase)
    {
        if (canMakeRequest() && purchase != null) {
            if (_receivedProducts.hasPurchase(purchase.getSku()) && _consumableProducts.contains(purchase.getSku())) {
                LLCustomDebug.logDebug(TAG, "Start consume for id =" + purchase.getSku());
                tryRunRequest(() -> {
                    try {
                        _iabHelper.consumeAsync(purchase, _iabConsumeFinishedListener);
                        return true;
                    } catch (Exception ignored) {
                    }
                    return false;
                });
            }
            else
                LLCustomDebug.logDebug(TAG, "Consume not started");
        }
    }

    private boolean isAvailableProduct(String productId)
    {
        return _receivedProducts.hasDetails(productId);
    }

    private String localizedPriceProduct(String productId)
    {
        LLSkuDetails skuDetails = _receivedProducts.getSkuDetails(productId);
        return skuDetails != null ? skuDetails.getPrice() : "";
    }

    private String priceCurrencyCodeProduct(String productId)
    {
        LLSkuDetails skuDetails = _receivedProducts.getSkuDetails(productId);
        return skuDetails != null ? skuDetails.getPriceCurrencyCode() : "";
    }

    private String localizedTitleProduct(String productId)
    {
        LLSkuDetails skuDetails = _receivedProducts.getSkuDetails(productId);
        return skuDetails != null ? skuDetails.getTitle() : "";
    }

    private String localizedDescriptionProduct(String productId)
    {
        LLSkuDetails skuDetails = _receivedProducts.getSkuDetails(productId);
        return skuDetails != null ? skuDetails.getDescription() : "";
    }

    private String realPriceProduct(String productId)
    {
        LLSkuDetails skuDetails = _receivedProducts.getSkuDetails(productId);
        // Converts micro-units to a decimal string; for example 990000 micros gives "0.99".
        return skuDetails != null ? String.valueOf(skuDetails.getPriceAmountMicros() / 1000000f) : "";
    }

    /**
     * Returns empty strings when no purchase for the ID is cached.
     */
    private String getPurchaseSignature(String productId)
    {
        LLPurchase purchase = _receivedProducts.getPurchase(productId);
        return purchase != null ? purchase.getSignature() : "";
    }

    private String getPurchaseData(String productId)
    {
        LLPurchase purchase = _receivedProducts.getPurchase(productId);
        return purchase != null ? purchase.getOriginalJson() : "";
    }

    private void loadOwnedSubs()
    {
        if (_isIabConnected)
            requestOwnedSubs();
        else
        {
            _isLoadOwnedSubsAwaiting = true;
            LLCustomDebug.logDebug(TAG, "loadOwnedSubs Waiting connect");
        }
    }

    /**
     * Stores one subscription in preferences; each call overwrites the previous one, so only the
     * latest cached subscription survives.
     */
    private void cacheOwnedSubs(LLPurchase purchase, LLSkuDetails skuDetails)
    {
        if (purchase != null && skuDetails != null &&
                purchase.getItemType().equals("subs") &&
                skuDetails.getType().equals("subs")) {
            LLCustomPreferences.putString(getCurrentActivity(), TAG + "." + CACHED_SUBS_KEY, purchase.getOriginalJson());
            LLCustomPreferences.putString(getCurrentActivity(), TAG + "." + CACHED_SUBS_DETAILS_KEY, skuDetails.getOriginalJson());
            LLCustomDebug.logDebug(TAG, "Subscription has been cached. Id: " + purchase.getSku());
        }
    }

    /**
     * Rebuilds the cached subscription purchase with an empty signature; returns null when nothing
     * is stored or the JSON cannot be parsed.
     */
    private LLPurchase getCachedSubs()
    {
        String jsonPurchase = LLCustomPreferences.getString(getCurrentActivity(), TAG + "." + CACHED_SUBS_KEY, "");
        if (!jsonPurchase.isEmpty()) {
            try {
                return new LLPurchase("subs", jsonPurchase, "");
            } catch (JSONException e) {
                LLCustomDebug.logDebug(TAG, "Error creating subs " + e);
            }
        }
        return null;
    }

    private LLSkuDetails getCachedSubsDetails()
    {
        String jsonSkuDetails = LLCustomPreferences.getString(getCurrentActivity(), TAG + "." + CACHED_SUBS_DETAILS_KEY, "");
        if (!jsonSkuDetails.isEmpty()) {
            try {
                return new LLSkuDetails("subs", jsonSkuDetails);
            } catch (JSONException e) {
                LLCustomDebug.logDebug(TAG, "Error creating subsDetails " + e);
            }
        }
        return null;
    }

    /**
     * Returns the first owned subscription whose order ID starts with orderID, or "" if none
     * match; a prefix match lets "A1" match a renewal order "A1..2".
     */
    private String subscriptionForID(String orderID)
    {
        String jsonSub = "";
        List<String> subscriptions = _receivedProducts.getAllOwnedSkus("subs");
        for (String it: subscriptions) {
            LLPurchase purchase = _receivedProducts.getPurchase(it);
            if (purchase.getOrderId().startsWith(orderID)) {
                jsonSub = getJSONSubscriptionResult(purchase, _receivedProducts.getSkuDetails(it));
                break;
            }
        }
        return jsonSub;
    }

    /**
     * The date is in seconds since the epoch, compared with the purchase time and computed expiry
     * converted from milliseconds; returns "" when no subscription window matches.
     */
    private String subscriptionForDate(double date)
    {
        String jsonSub = "";
        List<String> subscriptions = _receivedProducts.getAllOwnedSkus("subs");
        for (String it: subscriptions) {
            LLPurchase purchase = _receivedProducts.getPurchase(it);
            LLSkuDetails skuDetails = _receivedProducts.getSkuDetails(it);
            date += 3;
            if ((purchase.getPurchaseTime() / 1000.0) <= date &&
                    date <= (calculateExpirationDateInMillis(purchase, skuDetails) / 1000.0)) {
                jsonSub = getJSONSubscriptionResult(purchase, skuDetails);
                break;
            }
        }
        return jsonSub;
    }

    /**
     * Picks the lexicographically greatest owned subscription SKU, e.g. ["sub_month", "sub_year"]
     * gives "sub_year"; returns "" when none are owned.
     */
    private String lastSubscription()
    {
        String jsonSub = "";
        List<String> subscriptions = _receivedProducts.getAllOwnedSkus("subs");
        if (subscriptions.size() > 0) {
            Collections.sort(subscriptions);
            String productID = subscriptions.get(subscriptions.size() - 1);
            LLPurchase purchase = _receivedProducts.getPurchase(productID);
            LLSkuDetails skuDetails = _receivedProducts.getSkuDetails(productID);
            jsonSub = getJSONSubscriptionResult(purchase, skuDetails);
        }
        return jsonSub;
    }

    /**
     * Returns false when history is unsupported. With details, trial means a non-zero free-trial
     * period and no earlier purchase; with no details at all loaded, only the history decides.
     */
    private boolean isSubscriptionTrial(String productId)
    {
        // Триал возможен, только если продукта нет в истории покупок
        boolean isTrialSub = false;
        if (_iabHelper.isPurchaseHistorySupported())
        {
            boolean notPurchasedBefore = !_purchaseHistory.hasPurchase(productId);
            LLSkuDetails skuDetails = _receivedProducts.getSkuDetails(productId);
            if (skuDetails != null)
            {
                isTrialSub = skuDetails.getFreeTrialPeriodInMillis() != 0;
                isTrialSub &= notPurchasedBefore;
            }
            else if (_receivedProducts.SkusSize() == 0)
            {
                isTrialSub = notPurchasedBefore;
            }
        }
        return isTrialSub;
    }

    /**
     * Dates are written in seconds since the epoch as fractional numbers; a JSON error leaves any
     * keys that were already put.
     */
    private String getJSONSubscriptionResult(LLPurchase purchase, LLSkuDetails skuDetails)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(SUBS_PRODUCT_ID, purchase.getSku());
            json.put(SUBS_ORDER_ID, purchase.getOrderId());
            json.put(SUBS_PURCHASE_DATE, purchase.getPurchaseTime() / 1000.0);
            json.put(SUBS_EXPIRATION_DATE, (float)calculateExpirationDateInMillis(purchase, skuDetails) / 1000.0);
        }
        catch (JSONException e)
        {
        }

        String result = json.toString();
        return result==null ?  "" : result;
    }

    /**
     * Expiry is the purchase time plus one period, plus one more period per renewal counted from
     * the order ID suffix after "..".
     */
    private long calculateExpirationDateInMillis(LLPurchase purchase, LLSkuDetails skuDetails)
    {
        long startDate = purchase.getPurchaseTime();
        LLCustomDebug.logDebug(TAG, "Start date subscription "+skuDetails.getSku() + ": " + new Date(startDate));
        long expDate = skuDetails.getFreeTrialPeriodInMillis() != 0 ?
                startDate + skuDetails.getSubscriptionPeriodInMillis() :
                startDate + skuDetails.getSubscriptionPeriodInMillis();

        int prolongations = 0;
        // Example: order "A1..2" parses 2, giving prolongations 3, so expiry is start plus four
        // periods; no ".." gives 0 extra, and an unparsable suffix gives 1.
        int index = purchase.getOrderId().lastIndexOf("..");
        if (index != -1) {
            try {
                prolongations = Integer.parseInt(purchase.getOrderId().substring(index + 2)) + 1;
            } catch (Exception e) { prolongations = 1; }
        }

        expDate += skuDetails.getSubscriptionPeriodInMillis() * prolongations;
        LLCustomDebug.logDebug(TAG, "Expiration date subscription: " + new Date(expDate));
        return expDate;
    }

    private void setPurchaseDeveloperPayload(String developerPayload)
    {
        _purchaseDeveloperPayload = developerPayload;
        LLCustomDebug.logDebug(TAG, "Purchase Developer Payload : " + _purchaseDeveloperPayload);
    }

    /**
     * Sends type, package, product and token as JSON; an HTTP 200 marks the purchase Valid, and
     * any other response code marks it Invalid.
     */
    private void validatePurchaseAndCallback(LLPurchase purchase, String rewardId, LLTransactionState transactionState)
    {
        HttpRequest request = new HttpRequest(PurchaseValidationConsts.REQUEST_URL);
        request.setPostBody(getPurchaseValidationPostBody(purchase).getBytes());
        request.setContentType("application/json");
        request.setConnectTimeout(5000);
        request.setReadTimeout(4000);

        // The HTTP task is created and started on the UI thread; its completion listener then
        // reports success or restore progress.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override public void run()
            {
                new HttpTask()
                    .setCompleteListener(new HttpTask.OnCompleteListener()
                {
                    @Override
                    public void onComplete(int responseCode, String response)
                    {
                        LLPurchaseValidationState validationResult = LLPurchaseValidationState.Invalid;
                        if (responseCode == 200)
                        {
                            validationResult = LLPurchaseValidationState.Valid;
                        }

                        LLCustomDebug.logDebug(TAG, "Purchase " + purchase.getSku() + ", state: " + transactionState + ", validation: " + validationResult);

                        // Non-restore results go straight to the success callback. Restore results
                        // are counted under the lock, and results arriving after the timeout
                        // finished the restore are dropped.
                        if (!_isRestoringProducts &&  transactionState != LLTransactionState.Restored) //Обычная покупка
                        {
                            _callbackPurchaseSuccess.OnCallback(purchase.getSku(), rewardId, transactionState.ordinal(), validationResult.ordinal());
                        }
                        else
                        {
                            synchronized (_restoreInProgressLock)
                            {
                                if (_isRestoringProducts && transactionState == LLTransactionState.Restored)
                                {
                                    _callbackPurchaseSuccess.OnCallback(purchase.getSku(), rewardId, LLTransactionState.Restored.ordinal(), validationResult.ordinal());

                                    // The last validated restore ends the restore with true; the
                                    // timeout runnable checks the same flag under the same lock,
                                    // so only one of them reports.
                                    --_countProductsToRestore;
                                    if (_countProductsToRestore <= 0)
                                    {
                                        LLCustomDebug.logDebug(TAG, "Restore complete with true");

                                        _isRestoringProducts = false;
                                        _callbackRestoreComplete.OnCallback(true);
                                    }
                                }
                            }
                        }

                        // Consumables are consumed after validation so the item can be bought
                        // again.
                        if (_consumableProducts.contains(purchase.getSku()))
                        {
                            consumeProduct(purchase);
                        }
                    }
                })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
        });
    }

    private String getPurchaseValidationPostBody(LLPurchase purchase)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put(PurchaseValidationConsts.POST_BODY_FIELD_TYPE, purchase.getItemType().toUpperCase());
            json.put(PurchaseValidationConsts.POST_BODY_FIELD_PACKAGE_NAME, purchase.getPackageName());
            json.put(PurchaseValidationConsts.POST_BODY_FIELD_PRODUCT_ID, purchase.getSku());
            json.put(PurchaseValidationConsts.POST_BODY_FIELD_TOKEN, purchase.getToken());
        }
        catch (JSONException e)
        {
        }

        String result = json.toString();
        return result==null ?  "" : result;
    }


    /**
     * Ordinals are passed to callbacks as ints: Failed 0, Purchased 1, RePurchased 2, Restored 3;
     * reordering changes what receivers get.
     */
    private enum LLTransactionState
    {
        Failed,
        Purchased,
        RePurchased,
        Restored
    }

    /**
     * Ordinals are passed as ints: Undefined 0, Valid 1, Invalid 2, EmptyInApp 3.
     */
    private enum LLPurchaseValidationState
    {
        Undefined,
        Valid,
        Invalid,
        EmptyInApp
    }

    /**
     * On success, replays deferred work in order: owned subscriptions, then purchase history, then
     * products. A second async query that the helper rejects is queued and runs later through
     * runNextRequest.
     */
    private LLInterfaces.ILLIabSetupFinishedListener _iabSetupFinishedListener = new LLInterfaces.ILLIabSetupFinishedListener()
    {
        @Override
        public void onIabSetupFinished(LLIabResult result)
        {
            if (result.isSuccess())
            {
                LLCustomDebug.logDebug(TAG, "Success setup billing");
                _isIabConnected = true;

                if (_isLoadOwnedSubsAwaiting)
                {
                    _isLoadOwnedSubsAwaiting = false;
                    loadOwnedSubs();
                }

                requestPurchaseHistory();

                if (_isRequestProductsAwaiting)
                {
                    _isRequestProductsAwaiting = false;
                    productsRefreshUpdate();
                }
            }
            else
            {
                LLCustomDebug.logDebug(TAG, "Problem setting up In-app Billing: " + result);
            }
        }
    };

    private LLInterfaces.ILLIabQueryInventoryFinishedListener _iabQueryPurchaseHistoryFinishedListener = new LLInterfaces.ILLIabQueryInventoryFinishedListener() {
        @Override
        public void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory)
        {
            if (result.isSuccess())
            {
                LLCustomDebug.logDebug(TAG, "Query PurchaseHistory successful");
                // A failed query keeps the previous history, so trial checks use older data.
                _purchaseHistory = inventory;
            } else {
                LLCustomDebug.logDebug(TAG, "Failed to query purchase history: " + result);
            }
            _callbackHistoryLoaded.OnCallback(result.isSuccess());
            // Each finished async operation starts the next queued request.
            runNextRequest();
        }
    };

    /**
     * Shared result handler for product, owned-subscription and restore queries; the flags set by
     * the request decide what is reported and cached.
     */
    private LLInterfaces.ILLIabQueryInventoryFinishedListener _iabQueryInventoryFinishedListener = new LLInterfaces.ILLIabQueryInventoryFinishedListener()
    {
        @Override public void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory)
        {
            if (result.isSuccess())
            {
                LLCustomDebug.logDebug(TAG, "Query inventory successful");

                List<String> rawSkus = inventory.getAllSkus();
                LLCustomDebug.logDebug(TAG, String.valueOf(rawSkus.size()) + " SKUs received: " + rawSkus.toString());

                {
                    // Taken from the owned-SKU count before the loop; each validated restore
                    // decrements it later.
                    if (_isRestoringProducts)
                    {
                        _countProductsToRestore = inventory.getAllOwnedSkus().size();
                    }

                    // Skips SKUs already reported and, during an owned-subscription load, SKUs
                    // whose type is not "subs".
                    for (int i = 0; i < rawSkus.size(); i++)
                    {
                        //Если уже есть такой продукт или загружаем только подписки (но он не подписка), то не выполняем код
                        if (_receivedIDs.contains(rawSkus.get(i)) || _isLoadingOwnedSubs && !inventory.getSkuDetails(rawSkus.get(i)).getType().equals("subs")) {
                            continue;
                        }

                        if (inventory.hasDetails(rawSkus.get(i)))
                        {
                            LLCustomDebug.logDebug(TAG, "valid ID: " + rawSkus.get(i));
                            _receivedIDs.add(rawSkus.get(i));
                            _receivedProducts.putSkuDetails(inventory.getSkuDetails(rawSkus.get(i)));
                            // During a restore, owned items are validated and reported as Restored
                            // instead of through the product callback.
                            if (_isRestoringProducts && inventory.hasPurchase(rawSkus.get(i)))
                            {
                                LLCustomDebug.logDebug(TAG, "start restore " + rawSkus.get(i));
                                validatePurchaseAndCallback(inventory.getPurchase(rawSkus.get(i)), "", LLTransactionState.Restored);
                            }
                            else
                            {
                                if (!_isLoadingOwnedSubs)
                                {
                                    _callbackProductRequest.OnCallback(rawSkus.get(i), true);
                                }
                            }

                            // Owned purchases are cached so the purchase getters and
                            // consumeProduct can find them.
                            if (inventory.hasPurchase(rawSkus.get(i)))
                            {
                                LLCustomDebug.logDebug(TAG, "Add purchase to owned SKUs");
                                _receivedProducts.putPurchase(inventory.getPurchase(rawSkus.get(i)));
                                if (_isLoadingOwnedSubs)
                                {
                                    cacheOwnedSubs(inventory.getPurchase(rawSkus.get(i)), inventory.getSkuDetails(rawSkus.get(i)));
                                }

                                if (_consumableProducts.contains(rawSkus.get(i)))
                                {
                                    LLCustomDebug.logDebug(TAG, "This purchase is consumable!");
                                    consumeProduct(inventory.getPurchase(rawSkus.get(i)));
                                }
                            }
                        }
                        else
                        {
                            // Invalid IDs are recorded once so later retries skip them and the
                            // false callback fires only once.
                            if (!_invalidIDs.contains(rawSkus.get(i)))
                            {
                                LLCustomDebug.logDebug(TAG, "invalid ID: " + rawSkus.get(i));
                                _invalidIDs.add(rawSkus.get(i));
                                if (!_isLoadingOwnedSubs)
                                {
                                    _callbackProductRequest.OnCallback(rawSkus.get(i), false);
                                }
                            }
                        }
                    }

                    if (_isRestoringProducts)
                    {
                        // Handler binds to the looper of the thread running this listener;
                        // completion or timeout runs on that thread.
                        final Handler handler = new Handler();
                        // With nothing owned, restore completes with true on the next loop turn.
                        if (_countProductsToRestore <= 0)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    synchronized (_restoreInProgressLock)
                                    {
                                        if (_isRestoringProducts)
                                        {
                                            LLCustomDebug.logDebug(TAG, "Restore complete with true (nothing to restore)");

                                            _isRestoringProducts = false;
                                            _callbackRestoreComplete.OnCallback(true);
                                        }
                                    }
                                }
                            });
                        }
                        else
                        {
                            int capsulatingDelay = 5000;
                            // The timeout grows with the work, e.g. 3 owned products give 3*1000 +
                            // 5000 = 8000 ms before the restore is reported as false.
                            int restoreTimerDelay = _countProductsToRestore * 1000 + capsulatingDelay;
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    LLCustomDebug.logDebug(TAG, "Restore in progress: " + _isRestoringProducts);
                                    synchronized (_restoreInProgressLock)
                                    {
                                        if (_isRestoringProducts)
                                        {
                                            LLCustomDebug.logDebug(TAG, "Restore complete with false");

                                            _countProductsToRestore = 0;
                                            _isRestoringProducts = false;
                                            _callbackRestoreComplete.OnCallback(false);
                                        }
                                    }
                                }
                            }, restoreTimerDelay);
                        }
                    }
                    else if (_isLoadingOwnedSubs)
                    {
                        // Owned-subscription loads do not start product retries.
                        _isLoadingOwnedSubs = false;
                    }
                    else
                    {
                        // Plain product queries retry any still-missing IDs, up to the attempt
                        // limit.
                        productsRefreshUpdate();
                    }
                }
            }
            else
            {
                LLCustomDebug.logDebug(TAG, "Failed to query inventory: " + result);
                // A failed query ends any restore immediately with false.
                if (_isRestoringProducts)
                {
                    _isRestoringProducts = false;
                    _countProductsToRestore = 0;
                    _callbackRestoreComplete.OnCallback(false);
                }
                // A failed owned-subscription load falls back to the subscription cached in
                // preferences, if both the purchase and details JSON are stored.
                if (_isLoadingOwnedSubs)
                {
                    _isLoadingOwnedSubs = false;
                    LLPurchase subs = getCachedSubs();
                    LLSkuDetails subsDetails = getCachedSubsDetails();
                    if (subs != null && subsDetails != null) {
                        _receivedProducts.putPurchase(subs);
                        _receivedProducts.putSkuDetails(subsDetails);
                        LLCustomDebug.logDebug(TAG, "Received subscription from cache.");
                    }
                    else
                    {
                        LLCustomDebug.logDebug(TAG, "Do not have a cache of subscription.");
                    }
                }
            }

            runNextRequest();
        }
    };

    /**
     * Reports the purchase flow result; success validates the purchase, "already owned" becomes
     * RePurchased, and anything else fires the failed callback.
     */
    private LLInterfaces.ILLIabPurchaseFinishedListener _iabPurchaseFinishedListener = new LLInterfaces.ILLIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(LLIabResult result, LLPurchase purchase)
        {
            LLCustomDebug.logDebug(TAG, "LLPurchase finished: " + result + ", purchase: " + purchase);
            // Guards against results arriving without a recorded launch, so the reporting below
            // can read empty IDs.
            if (_currentPurchaseInfo == null)
                _currentPurchaseInfo = new CurrentPurchaseInfo("", "");

            if (result.isSuccess())
            {
                LLCustomDebug.logDebug(TAG, "LLPurchase successful");
                _receivedProducts.putPurchase(purchase);
                _purchaseHistory.putPurchase(purchase);

                if (purchase.getItemType().equals("subs"))
                    cacheOwnedSubs(purchase, _receivedProducts.getSkuDetails(purchase.getSku()));

                // The reward is attached only when the purchased SKU matches the launched one;
                // otherwise an empty reward is sent.
                if (purchase.getSku().equals(_currentPurchaseInfo.ProductId))
                {
                    validatePurchaseAndCallback(purchase, _currentPurchaseInfo.RewardId, LLTransactionState.Purchased);
                }
                else
                {
                    validatePurchaseAndCallback(purchase, "", LLTransactionState.Purchased);
                }
            }
            else
            {
                LLCustomDebug.logDebug(TAG, "Error purchasing: " + result);
                LLCustomDebug.logDebug(TAG, "Id: " + _currentPurchaseInfo.ProductId + ", reward: " + _currentPurchaseInfo.RewardId);
                // An already-owned item is reported as a repurchase, not a failure.
                if (result.getResponse() == LLIabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
                {
                    if (purchase != null && purchase.isInvalid())
                    {
                        _currentPurchaseInfo.ProductId = purchase.getSku();
                    }
                    LLCustomDebug.logDebug(TAG, "Repurchasing with id: " + _currentPurchaseInfo.ProductId);
                    // With a cached purchase it is validated; without one the success callback
                    // fires with validation Undefined.
                    if (_receivedProducts.hasPurchase(_currentPurchaseInfo.ProductId))
                    {
                        purchase = _receivedProducts.getPurchase(_currentPurchaseInfo.ProductId);
                        validatePurchaseAndCallback(purchase, _currentPurchaseInfo.RewardId, LLTransactionState.RePurchased);
                    }
                    else
                    {
                        _callbackPurchaseSuccess.OnCallback(
                                _currentPurchaseInfo.ProductId,
                                _currentPurchaseInfo.RewardId,
                                LLTransactionState.RePurchased.ordinal(),
                                LLPurchaseValidationState.Undefined.ordinal());
                    }
                }
                else
                {
                    _callbackPurchaseFailed.OnCallback(_currentPurchaseInfo.ProductId, _currentPurchaseInfo.RewardId);
                }
            }

            // Cleared before starting the next request so a queued purchase records its own info.
            _currentPurchaseInfo = null;
            runNextRequest();
        }
    };

    private LLInterfaces.ILLIabConsumeFinishedListener _iabConsumeFinishedListener = new LLInterfaces.ILLIabConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(LLPurchase purchase, LLIabResult result)
        {
            LLCustomDebug.logDebug(TAG, "Consume finished: " + result + ", purchase: " + purchase);

            if (result.isSuccess())
            {
                // Removing the consumed purchase lets the item be bought and consumed again.
                _receivedProducts.removePurchase(purchase.getSku());
            }

            runNextRequest();
        }
    };

    /**
     * Endpoint and JSON field names used by getPurchaseValidationPostBody.
     */
    private class PurchaseValidationConsts
    {
        static final String REQUEST_URL = "https://purchase-validation.example/stable/android-inapp-validation";
        static final String POST_BODY_FIELD_TYPE = "type";
        static final String POST_BODY_FIELD_PACKAGE_NAME = "packageName";
        static final String POST_BODY_FIELD_PRODUCT_ID = "productId";
        static final String POST_BODY_FIELD_TOKEN = "token";
    }

    /**
     * Holder class: the instance is built on first access to getInstance, and the JVM's class
     * initialization ensures it is built once.
     */
    private static class Singleton
    {
        private static final LLStoreManager instance = new LLStoreManager();

        private static LLStoreManager getInstance()
        {
            return instance;
        }
    }

    /**
     * Registers the five result callbacks; call before any request so listeners have proxies to
     * invoke.
     */
    public static void LLStoreManagerRegisterCallbacks(ILLLibSetCallback productRequestCallback,
                                                       ILLLibSetCallback purchaseSuccessCallback,
                                                       ILLLibSetCallback purchaseFailedCallback,
                                                       ILLLibSetCallback restoreCompleteCallback,
                                                       ILLLibSetCallback historyLoadedCallback)
    {
        getInstance().setCallbacks(productRequestCallback, purchaseSuccessCallback, purchaseFailedCallback, restoreCompleteCallback, historyLoadedCallback);
    }

    /**
     * Copies the first count entries; a count larger than the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void LLStoreManagerRequestProducts(String[] ids, int count)
    {
        List<String> productsId = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            productsId.add(ids[i]);
        }
        getInstance().makeProductsRequest(productsId);
    }

    public static void LLStoreManagerSetPublicKey(String key)
    {
        getInstance().setPublicKey(key);
    }

    /**
     * The whole array is copied and replaces the previous consumable set.
     */
    public static void LLStoreManagerSetConsumableProducts(String[] products, int count)
    {
        List<String> consumableProducts = new ArrayList<>(Arrays.asList(products));
        getInstance().setConsumableProducts(consumableProducts);
    }

    public static void LLStoreManagerSetSubscriptions(String[] products, int count)
    {
        List<String> subscriptions = new ArrayList<>(Arrays.asList(products));
        getInstance().setSubscriptions(subscriptions);
    }

    public static void LLStoreManagerPurchaseProduct(String productId, String rewardId)
    {
        // A null reward becomes "" so the callbacks always receive a string.
        if (rewardId == null) rewardId = "";
        getInstance().purchaseProduct(productId, rewardId);
    }

    public static boolean LLStoreManagerIsAvailableProduct(String productId)
    {
        return getInstance().isAvailableProduct(productId);
    }

    public static String LLStoreManagerLocalizedPriceProduct(String productId)
    {
        return getInstance().localizedPriceProduct(productId);
    }

    public static String LLStoreManagerPriceCurrencyCodeProduct(String productId)
    {
        return getInstance().priceCurrencyCodeProduct(productId);
    }

    public static String LLStoreManagerLocalizedTitleProduct(String productId)
    {
        return getInstance().localizedTitleProduct(productId);
    }

    public static String LLStoreManagerLocalizedDescriptionProduct(String productId)
    {
        return getInstance().localizedDescriptionProduct(productId);
    }

    public static String LLStoreManagerRealPriceProduct(String productId)
    {
        return getInstance().realPriceProduct(productId);
    }

    public static void LLStoreManagerRestorePurchases()
    {
        getInstance().restorePurchases();
    }

    /**
     * Reports whether billing setup succeeded and the helper has not been disposed.
     */
    public static boolean LLStoreManagerCanMakePurchase()
    {
        return getInstance().canMakeRequest();
    }

    public static String LLStoreManagerGetPurchaseSignature(String productId)
    {
        return getInstance().getPurchaseSignature(productId);
    }

    public static String LLStoreManagerGetPurchaseData(String productId)
    {
        return getInstance().getPurchaseData(productId);
    }

    public static void LLStoreManagerLoadOwnedSubs()
    {
        getInstance().loadOwnedSubs();
    }

    public static String LLStoreManagerSubscriptionForID(String orderID) { return getInstance().subscriptionForID(orderID); }

    public static String LLStoreManagerSubscriptionForDate(double date)
    {
        return getInstance().subscriptionForDate(date);
    }

    public static String LLStoreManagerLastSubscription() { return getInstance().lastSubscription(); }

    public static boolean LLStoreManagerIsSubscriptionTrial(String productId)
    {
        return getInstance().isSubscriptionTrial(productId);
    }

    /**
     * Reads the helper directly, so it throws NullPointerException after onDestroy has nulled it.
     */
    public static boolean LLStoreManagerIsPurchaseHistorySupported() { return getInstance()._iabHelper.isPurchaseHistorySupported(); }

    public static void LLStoreManagerSetDeveloperPayload(String developerPayload)
    {
        getInstance().setPurchaseDeveloperPayload(developerPayload);
    }
}
