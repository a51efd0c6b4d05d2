// Stand-in for Cast's com.google.android.gms.cast.framework.IntroductoryOverlay (served only in AndroidX builds, which the support library 28 line cannot take): the Cast
// library's own drawing over the route button, which the stand-in leaves out.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.MenuItem;

public class IntroductoryOverlay {

    public void show() {
    }

    public void remove() {
    }

    public interface OnOverlayDismissedListener {

        void onOverlayDismissed();
    }

    public static class Builder {

        public Builder(Activity activity, MenuItem menuItem) {
        }

        public Builder setTitleText(String titleText) {
            return this;
        }

        public Builder setOverlayColor(int colorRes) {
            return this;
        }

        public Builder setSingleTime() {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay();
        }
    }
}
