// Stand-in for AdMob's com.google.android.gms.ads.AdListener (no registry serves it): never called, no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
