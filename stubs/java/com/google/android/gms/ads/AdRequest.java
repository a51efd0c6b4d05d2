// Stand-in for AdMob's com.google.android.gms.ads.AdRequest (served only in AndroidX builds, which the support library 28 line cannot take).
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
