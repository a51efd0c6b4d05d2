// Stand-in for StartApp's com.startapp.android.publish.adsCommon.StartAppAd (no registry serves it): shows no ad.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public void showAd() {
    }

    public void onResume() {
    }
}
