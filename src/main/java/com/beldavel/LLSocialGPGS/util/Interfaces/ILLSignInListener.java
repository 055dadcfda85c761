package com.beldavel.LLSocialGPGS.util.Interfaces;

/**
 * Told the outcome of each sign-in attempt of LLGoogleSignInConnector.
 */
public interface ILLSignInListener {
    /**
     * Also called with false when authenticating before initializeInstance.
     */
    void onComplete(boolean signedIn);
}
