/*
 * Stand-in for the AppsFlyer SDK's conversion listener (com.appsflyer): an attribution service
 * that can't run here. The project only passes null for it, so it declares nothing.
 */
package com.appsflyer;

/**
 * Empty, unlike the SDK's listener, which declares its callbacks.
 */
public interface AppsFlyerConversionListener {
}
