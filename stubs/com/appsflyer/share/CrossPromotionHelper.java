/*
 * Stand-in for the AppsFlyer SDK's cross-promotion helper (com.appsflyer.share): logs the
 * impression or click and, for a click, opens the promoted app's store page.
 */
package com.appsflyer.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class CrossPromotionHelper {
    private static final String TAG = "AppsFlyerLib";

    public static void trackCrossPromoteImpression(Context context, String promotedAppId, String campaign) {
        Log.d(TAG, "trackCrossPromoteImpression " + promotedAppId + " " + campaign);
    }

    public static void trackAndOpenStore(Context context, String promotedAppId, String campaign) {
        Log.d(TAG, "trackAndOpenStore " + promotedAppId + " " + campaign);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + promotedAppId));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
