package com.beldavel.LLStoreManager.util;

/**
 * The outcome of a billing operation: Play's response code (0 is success, negative codes are the
 * helper's own) and a message.
 */
public class LLIabResult {
    private final int response;
    private final String message;

    public LLIabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    /**
     * Only response 0 counts. ITEM_ALREADY_OWNED and all negative helper codes are failures.
     */
    public boolean isSuccess() {
        return response == LLIabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
