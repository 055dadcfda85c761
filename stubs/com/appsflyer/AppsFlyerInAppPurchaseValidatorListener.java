/*
 * Stand-in for the AppsFlyer SDK's purchase validator listener (com.appsflyer).
 */
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
