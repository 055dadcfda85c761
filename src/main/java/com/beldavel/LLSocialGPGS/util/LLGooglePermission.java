package com.beldavel.LLSocialGPGS.util;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

/**
 * The Google permissions a game may ask for; the game sends the ordinal, so the order stays.
 */
public enum LLGooglePermission {
    /**
     * Email is ordinal 0 and Profile 1; a value added anywhere but the end changes what the game's
     * numbers mean.
     */
    Email(Scopes.EMAIL),
    Profile(Scopes.PROFILE);

    private final Scope scope;

    LLGooglePermission(String scopeUri) {
        this.scope = new Scope(scopeUri);
    }

    public Scope getScope() {
        return scope;
    }
}
