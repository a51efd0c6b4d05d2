// Stand-in for StartApp's com.startapp.android.publish.adsCommon.StartAppSDK (no registry serves it): no ad service.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }
}
