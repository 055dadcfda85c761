/*
 * Binds to the Play Store billing service, records which item types it supports, and then runs
 * purchases, consumes and inventory or history queries against it. startSetup must finish
 * successfully before any operation, since each one first calls checkSetupDone and then
 * flagStartAsync, which lets only one operation run at a time. Queries and consumes run on a new
 * thread and post their listener call through _mainHandler. A purchase starts the Play screen and
 * ends only when the activity forwards its result to handleActivityResult. flagEndAsync releases
 * the lock and carries out a dispose that was requested while an operation was running.
 */
package com.beldavel.LLStoreManager.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.beldavel.LLActivity.util.LLCustomDebug;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to Google Play's billing service (In-app Billing API 3, purchase history API 6). One
 * asynchronous operation runs at a time; its result comes back on the main thread. Every purchase
 * must verify against the public key (SHA1withRSA over its JSON) to count as owned.
 */
public class LLIabHelper {
    private static final String TAG = "LLIabHelper";

    /**
     * Codes 0, 3 and 7 are compared against Play's answers; the negative codes are produced by
     * this class for failures on the device side, such as a RemoteException, an unparseable reply
     * or a failed signature.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Every call uses version 3 except getPurchaseHistory and its support check, which need
     * version 6.
     */
    private static final int API_VERSION = 3;
    private static final int HISTORY_API_VERSION = 6;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Keys of the Bundles that the billing service returns or expects.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    /**
     * getSkuDetails is asked for at most this many SKUs per call; 45 SKUs go out as three calls
     * covering indexes 0–19, 20–39 and 40–44.
     */
    private static final int SKU_DETAILS_BATCH = 20;

    /**
     * Thrown when another asynchronous operation is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * One query's work, run on the worker thread: it fills the inventory it is given and returns a
     * result, and runQueryAsync turns a thrown RemoteException or JSONException into an error
     * code.
     */
    private interface Query {
        LLIabResult run(LLInventory inventory) throws RemoteException, JSONException;
    }

    /**
     * Application context, so the helper does not keep the activity; it is used to bind and unbind
     * and to supply the package name on every call.
     */
    private final Context _context;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects and cleared on disconnect or dispose; operations assume it is
     * non-null once _setupDone is true.
     */
    private IInAppBillingService _service;
    private ServiceConnection _serviceConnection;
    private String _publicKey;
    /**
     * True only after the in-app v3 support check has returned OK.
     */
    private boolean _setupDone;
    private boolean _subscriptionsSupported;
    private boolean _purchaseHistorySupported;
    /**
     * _asyncInProgress and _asyncOperation make up the one-operation lock; they are read and
     * written only inside synchronized methods.
     */
    private boolean _asyncInProgress;
    /**
     * Set when a dispose is asked for while an operation runs; flagEndAsync then calls
     * disposeWhenFinished again.
     */
    private boolean _disposeAfterAsync;
    private String _asyncOperation = "";
    /**
     * _requestCode, _purchasingItemType and _purchaseListener are stored by launchPurchase so that
     * handleActivityResult can recognise the result and build the purchase.
     */
    private int _requestCode;
    private String _purchasingItemType;
    private LLInterfaces.ILLIabPurchaseFinishedListener _purchaseListener;

    public LLIabHelper(Activity activity) {
        _context = activity.getApplicationContext();
    }

    /**
     * Until this is set, verifyPurchase returns false, so queries put no purchases in the
     * inventory and every purchase result is VERIFICATION_FAILED.
     */
    public void setPublicKey(String publicKey) {
        _publicKey = publicKey;
    }

    /**
     * The listener is called once: from onServiceConnected, or right away on the caller's thread
     * if bindService fails. Before then, no operation may be started.
     */
    public void startSetup(final LLInterfaces.ILLIabSetupFinishedListener listener) {
        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder, which is reported as billing
                // unavailable.
                _service = IInAppBillingService.Stub.asInterface(binder);
                if (_service == null) {
                    listener.onIabSetupFinished(new LLIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                String packageName = _context.getPackageName();
                try {
                    int response = _service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new LLIabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription and history support are optional; a non-OK answer only clears
                    // the flag, and setup still succeeds.
                    _subscriptionsSupported = _service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    _purchaseHistorySupported = _service.isBillingSupported(HISTORY_API_VERSION, packageName, ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
                    // Reached only when all three checks returned without a RemoteException.
                    _setupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new LLIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With BIND_AUTO_CREATE the framework may reconnect later, which runs
                // onServiceConnected and the listener again.
                _service = null;
            }
        };
        // The explicit package is required, because bindService rejects implicit intents on
        // Android 5.0 and later.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means no connection will arrive, so failure is reported at once.
        if (!_context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new LLIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Disposes once the running operation has finished, or at once when none runs.
     */
    public synchronized void disposeWhenFinished() {
        // The unbind is deferred so the running operation keeps its service; flagEndAsync finishes
        // the job.
        if (_asyncInProgress) {
            _disposeAfterAsync = true;
            return;
        }
        // Only unbinds when startSetup created a connection.
        if (_serviceConnection != null && _context != null) {
            _context.unbindService(_serviceConnection);
        }
        // After this, checkSetupDone throws for every operation until setup runs again.
        _setupDone = false;
        _serviceConnection = null;
        _service = null;
        _purchaseListener = null;
    }

    public boolean isPurchaseHistorySupported() {
        return _purchaseHistorySupported;
    }

    /**
     * Steps run in this order: in-app purchases, in-app details, subscription purchases,
     * subscription details; the first failure skips the rest. The extra SKU lists add unowned
     * products to the details query, so owned ["a"] with moreItemSkus ["b","a"] asks for
     * ["a","b"].
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    LLInterfaces.ILLIabQueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        runQueryAsync("refresh inventory", listener, inventory -> {
            LLIabResult result = queryPurchases(inventory, ITEM_TYPE_INAPP, false);
            if (result.isSuccess() && querySkuDetails) {
                result = querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
            }
            // When subscriptions are unsupported, both subscription steps are skipped and the
            // in-app result stands.
            if (result.isSuccess() && _subscriptionsSupported) {
                result = queryPurchases(inventory, ITEM_TYPE_SUBS, false);
                if (result.isSuccess() && querySkuDetails) {
                    result = querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                }
            }
            return result;
        });
    }

    public void queryPurchaseHistoryAsync(LLInterfaces.ILLIabQueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Only the subscription step is gated here; history support itself is reported by
        // isPurchaseHistorySupported.
        runQueryAsync("purchase history", listener, inventory -> {
            LLIabResult result = queryPurchases(inventory, ITEM_TYPE_INAPP, true);
            if (result.isSuccess() && _subscriptionsSupported) {
                result = queryPurchases(inventory, ITEM_TYPE_SUBS, true);
            }
            return result;
        });
    }

    public void launchPurchase(Activity activity, String sku, String itemType, int requestCode,
                               final LLInterfaces.ILLIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
        // Throws IllegalStateException before the lock is taken, so a failed check leaves the lock
        // state unchanged.
        checkSetupDone("launchPurchase");
        flagStartAsync("launchPurchase");
        // This check runs after the lock is taken, so finishPurchase must release it.
        if (itemType.equals(ITEM_TYPE_SUBS) && !_subscriptionsSupported) {
            finishPurchase(listener, new LLIabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, itemType, developerPayload);
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // An item already owned comes back as an invalid purchase that names its SKU.
                LLPurchase owned = response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                        ? new LLPurchase(itemType, new JSONObject().put("productId", sku).toString(), "") : null;
                // The placeholder has an empty signature and no token, so its isInvalid is true.
                finishPurchase(listener, new LLIabResult(response, "Unable to buy item"), owned);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the screen starts so that handleActivityResult can match the request
            // code; the lock stays held until then.
            _requestCode = requestCode;
            _purchaseListener = listener;
            _purchasingItemType = itemType;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            finishPurchase(listener, new LLIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException | JSONException e) {
            finishPurchase(listener, new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * The purchase screen's result; true when it was for the purchase this helper started.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false, leaving the lock held, for results of other requests or when no purchase
        // is pending, so the activity can handle its own results; it should be called from the
        // activity's onActivityResult. From here on the listener is called directly, not posted.
        if (requestCode != _requestCode || _purchaseListener == null) {
            return false;
        }
        LLInterfaces.ILLIabPurchaseFinishedListener listener = _purchaseListener;
        // Clearing the listener first makes a second delivery of the same result return false.
        _purchaseListener = null;
        flagEndAsync();
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new LLIabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new LLIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // When the extras or the code are missing, getResponseCode(null) yields OK, so only an
        // explicit code counts as an error.
        int response = getResponseCode(data.getExtras() != null ? data.getExtras().get(RESPONSE_CODE) : null);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // RESULT_OK with code 6 reports 6; any other non-cancel resultCode with code 0 reports
        // BAD_RESPONSE.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new LLIabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Problem purchasing item."), null);
            return true;
        }
        try {
            // The purchase is built before verifying so that a failed check can still hand over
            // its SKU; missing or malformed data throws and is reported as BAD_RESPONSE below.
            LLPurchase purchase = new LLPurchase(_purchasingItemType, purchaseData, signature);
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new LLIabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new LLIabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException | NullPointerException e) {
            listener.onIabPurchaseFinished(new LLIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * Only in-app purchases that have a token are sent to consumePurchase, which runs off the main
     * thread; rejected purchases still come back through the listener.
     */
    public void consumeAsync(final LLPurchase purchase, final LLInterfaces.ILLIabConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(() -> {
            LLIabResult result;
            if (!purchase.getItemType().equals(ITEM_TYPE_INAPP)) {
                result = new LLIabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
            } else if (purchase.getToken().isEmpty()) {
                result = new LLIabResult(IABHELPER_MISSING_TOKEN, "Can't consume " + purchase.getSku() + ". No token.");
            } else {
                try {
                    int response = _service.consumePurchase(API_VERSION, _context.getPackageName(), purchase.getToken());
                    result = new LLIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
            }
            final LLIabResult finished = result;
            // The lock is released before the callback is posted, so the listener may start the
            // next operation.
            flagEndAsync();
            _mainHandler.post(() -> listener.onConsumeFinished(purchase, finished));
        }).start();
    }

    /**
     * Both queries share this path. Each run gets a fresh inventory, and on failure the listener
     * receives null instead of a partly filled inventory.
     */
    private void runQueryAsync(String operation, final LLInterfaces.ILLIabQueryInventoryFinishedListener listener, final Query query) throws IabAsyncInProgressException {
        checkSetupDone(operation);
        flagStartAsync(operation);
        new Thread(() -> {
            LLInventory inventory = new LLInventory();
            LLIabResult result;
            try {
                result = query.run(inventory);
            } catch (RemoteException e) {
                result = new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new LLIabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            final LLIabResult finished = result;
            flagEndAsync();
            _mainHandler.post(() -> listener.onIabQueryInventoryFinished(finished, finished.isSuccess() ? inventory : null));
        }).start();
    }

    /**
     * Follows continuation tokens page by page until Play returns none. A page with a non-OK code
     * or missing lists ends with an error. Purchases whose signature does not verify are logged
     * and left out, and the result is still success. putPurchase keys by SKU, so a later history
     * record for a SKU replaces an earlier one.
     */
    private LLIabResult queryPurchases(LLInventory inventory, String itemType, boolean history) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            // The history call needs version 6 and an extra Bundle; the plain call returns only
            // what is currently owned.
            Bundle owned = history
                    ? _service.getPurchaseHistory(HISTORY_API_VERSION, _context.getPackageName(), itemType, continuationToken, new Bundle())
                    : _service.getPurchases(API_VERSION, _context.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new LLIabResult(response, "Error querying owned items");
            }
            // The item list must be present but is not read; purchase data and signatures are
            // paired by index.
            if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || !owned.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !owned.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return new LLIabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            List<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            List<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < purchaseDataList.size(); i++) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inventory.putPurchase(new LLPurchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    LLCustomDebug.logDebug(TAG, "Purchase signature verification FAILED, not owned: " + purchaseDataList.get(i));
                }
            }
            // A null or empty token ends the loop.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return new LLIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
    }

    /**
     * Asks for owned SKUs of this type first, then the extra ones, without duplicates and in that
     * order. Every SKU is recorded as queried before any call, so getAllSkus also lists products
     * Play returned no details for. With no SKUs at all, no call is made and the result is
     * success.
     */
    private LLIabResult querySkuDetails(LLInventory inventory, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        Set<String> skus = new LinkedHashSet<>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        List<String> skuList = new ArrayList<>(skus);
        inventory.addQueriedSkus(skuList);
        for (int from = 0; from < skuList.size(); from += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skuList.subList(from, Math.min(skuList.size(), from + SKU_DETAILS_BATCH))));
            Bundle details = _service.getSkuDetails(API_VERSION, _context.getPackageName(), itemType, query);
            // Failure is detected by the missing list; if the code still says OK, BAD_RESPONSE is
            // reported instead.
            if (!details.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                int response = getResponseCode(details.get(RESPONSE_CODE));
                return new LLIabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error querying SKU details");
            }
            for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                inventory.putSkuDetails(new LLSkuDetails(itemType, json));
            }
        }
        return new LLIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
    }

    /**
     * The lock is released before posting, as with the other operations.
     */
    private void finishPurchase(final LLInterfaces.ILLIabPurchaseFinishedListener listener, final LLIabResult result, final LLPurchase purchase) {
        flagEndAsync();
        _mainHandler.post(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    /**
     * Google Play signs each purchase's JSON with the app's key; without a key nothing verifies.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (TextUtils.isEmpty(_publicKey) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(_publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * Play may send the code as an Integer or a Long; a Long 7L becomes 7, a missing code counts
     * as OK, and any other type becomes BAD_RESPONSE.
     */
    private static int getResponseCode(Object code) {
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Long ? (int) ((Long) code).longValue() : code instanceof Integer ? (Integer) code : IABHELPER_BAD_RESPONSE;
    }

    private void checkSetupDone(String operation) {
        if (!_setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized so that two threads cannot both pass the check; the checked exception names the
     * operation that holds the lock.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (_asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + _asyncOperation + ") is in progress.");
        }
        _asyncOperation = operation;
        _asyncInProgress = true;
    }

    /**
     * Called from worker threads and the main thread. The nested call to synchronized
     * disposeWhenFinished re-enters the same monitor, and because _asyncInProgress is now false
     * the dispose runs at once.
     */
    private synchronized void flagEndAsync() {
        _asyncOperation = "";
        _asyncInProgress = false;
        if (_disposeAfterAsync) {
            disposeWhenFinished();
        }
    }
}
