// Stand-in for Cast's com.google.android.gms.cast.framework.SessionManager (no registry serves it): there is never
// a cast session.
package com.google.android.gms.cast.framework;

public class SessionManager {

    public CastSession getCurrentCastSession() {
        return null;
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
    }
}
