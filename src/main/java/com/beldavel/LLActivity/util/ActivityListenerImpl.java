package com.beldavel.LLActivity.util;

import android.content.Intent;

/**
 * Handler that LLActivity hands its activity results and its destruction to; callers override
 * what they need.
 */
public class ActivityListenerImpl {
    /**
     * Returns true when the result was taken, which ends LLActivity's search.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Does nothing by default; every registered handler gets this call.
     */
    public void onDestroy() {
    }
}
