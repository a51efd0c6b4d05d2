// Stand-in for Cast's com.google.android.gms.cast.framework.SessionManager (served only in AndroidX builds, which the support library 28 line cannot take): there is never
// a cast session.
package com.google.android.gms.cast.framework;

public class SessionManager {

    public CastSession getCurrentCastSession() {
        return null;
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
    }
}
