// Stand-in for Cast's com.google.android.gms.cast.framework.CastState (no registry serves it).
package com.google.android.gms.cast.framework;

public final class CastState {

    public static final int NO_DEVICES_AVAILABLE = 1;
}
