// Stand-in for Cast's com.google.android.gms.cast.framework.CastContext (served only in AndroidX builds, which the support library 28 line cannot take): no device is
// ever found, so no listener is ever called.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {

    private static final CastContext INSTANCE = new CastContext();
    private final SessionManager sessionManager = new SessionManager();

    public static CastContext getSharedInstance(Context context) {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void removeAppVisibilityListener(AppVisibilityListener listener) {
    }

    public void removeCastStateListener(CastStateListener listener) {
    }
}
