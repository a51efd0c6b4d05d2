// Stand-in for Cast's com.google.android.gms.cast.framework.CastState (served only in AndroidX builds, which the support library 28 line cannot take).
package com.google.android.gms.cast.framework;

public final class CastState {

    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;
}
