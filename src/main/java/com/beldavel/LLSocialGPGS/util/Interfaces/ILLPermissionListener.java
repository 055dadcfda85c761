package com.beldavel.LLSocialGPGS.util.Interfaces;

/**
 * Told whether a requested Google permission is granted.
 */
public interface ILLPermissionListener {
    /**
     * Called once per request; true also when the permission was already granted.
     */
    void onComplete(boolean isGranted);
}
