// Stand-in for AdMob's com.google.android.gms.ads.AdListener (served only in AndroidX builds, which the support library 28 line cannot take): never called, no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
