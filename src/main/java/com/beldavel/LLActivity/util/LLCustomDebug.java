/*
 * Writes debug lines to the Android log only while the shared flag is set.
 */
package com.beldavel.LLActivity.util;

import android.util.Log;

/**
 * Debug logging to android.util.Log, off until setEnable(true).
 */
public final class LLCustomDebug {
    /**
     * Volatile, so a flag change on one thread is seen by log calls on others.
     */
    private static volatile boolean enable = false;

    public static void setEnable(boolean enable) {
        LLCustomDebug.enable = enable;
    }

    public static void logDebug(String tag, String message) {
        if (enable) {
            Log.d(tag, String.valueOf(message));
        }
    }
}
