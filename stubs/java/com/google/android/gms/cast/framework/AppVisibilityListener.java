// Stand-in for Cast's com.google.android.gms.cast.framework.AppVisibilityListener (no registry serves it).
package com.google.android.gms.cast.framework;

public interface AppVisibilityListener {

    void onAppEnteredForeground();

    void onAppEnteredBackground();
}
