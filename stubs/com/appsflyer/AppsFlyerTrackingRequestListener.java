/*
 * Stand-in for the AppsFlyer SDK's tracking request listener (com.appsflyer).
 */
package com.appsflyer;

public interface AppsFlyerTrackingRequestListener {
    void onTrackingRequestSuccess();

    void onTrackingRequestFailure(String error);
}
