// Stand-in for Cast's com.google.android.gms.cast.framework.AppVisibilityListener (served only in AndroidX builds, which the support library 28 line cannot take).
package com.google.android.gms.cast.framework;

public interface AppVisibilityListener {

    void onAppEnteredForeground();

    void onAppEnteredBackground();
}
