/*
 * Callback types for LLIabHelper's results; a failed query gets a null inventory, while a failed
 * purchase may still carry a purchase, for example when verification failed or the item was
 * already owned.
 */
package com.beldavel.LLStoreManager.util;

/**
 * Listeners of LLIabHelper's operations; each is called on the main thread.
 */
public class LLInterfaces {
    public interface ILLIabSetupFinishedListener {
        void onIabSetupFinished(LLIabResult result);
    }

    public interface ILLIabQueryInventoryFinishedListener {
        void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory);
    }

    public interface ILLIabPurchaseFinishedListener {
        void onIabPurchaseFinished(LLIabResult result, LLPurchase purchase);
    }

    public interface ILLIabConsumeFinishedListener {
        void onConsumeFinished(LLPurchase purchase, LLIabResult result);
    }
}
