// Stand-in for Cast's com.google.android.gms.cast.framework.CastState (served only in AndroidX builds, which the support library 28 line cannot take).
package com.google.android.gms.cast.framework;

public final class CastState {

    public static final int NO_DEVICES_AVAILABLE = 1;
}
