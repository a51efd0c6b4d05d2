// Stand-in for Cast's com.google.android.gms.cast.framework.SessionManager (served only in AndroidX builds, which the support library 28 line cannot take): holds the
// session on the stand-in device, which the route button starts and ends, and tells the listeners so.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    private final CastContext castContext;
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private CastSession currentSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    /** Connects to the stand-in device; the session has started a moment later. */
    void startSession() {
        final CastSession session = new CastSession();
        castContext.setCastState(CastState.CONNECTING);
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            currentSession = session;
            castContext.setCastState(CastState.CONNECTED);
            for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
                listener.onSessionStarted(session, "stand-in");
            }
        });
    }

    void endCurrentSession() {
        CastSession session = currentSession;
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        castContext.setCastState(CastState.NOT_CONNECTED);
        for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
    }
}
