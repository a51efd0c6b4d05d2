// Stand-in for Cast's com.google.android.gms.cast.framework.CastStateListener (no registry serves it).
package com.google.android.gms.cast.framework;

public interface CastStateListener {

    void onCastStateChanged(int newState);
}
