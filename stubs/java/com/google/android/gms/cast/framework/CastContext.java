// Stand-in for Cast's com.google.android.gms.cast.framework.CastContext (served only in AndroidX builds, which the support library 28 line cannot take): one stand-in
// device, found a moment after a screen first listens for cast states; the route button that CastButtonFactory sets up connects
// the SessionManager to it, and ends that session again.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class CastContext {

    private static final CastContext INSTANCE = new CastContext();
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    public static CastContext getSharedInstance(Context context) {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
        if (castState == CastState.NO_DEVICES_AVAILABLE) {
            new Handler(Looper.getMainLooper()).post(() -> setCastState(CastState.NOT_CONNECTED));
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    /** The stand-in device tells no app visibility. */
    public void addAppVisibilityListener(AppVisibilityListener listener) {
    }

    public void removeAppVisibilityListener(AppVisibilityListener listener) {
    }

    void setCastState(int state) {
        if (state != castState) {
            castState = state;
            for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
                listener.onCastStateChanged(state);
            }
        }
    }
}
