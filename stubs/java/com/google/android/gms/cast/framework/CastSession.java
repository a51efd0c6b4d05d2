// Stand-in for Cast's com.google.android.gms.cast.framework.CastSession (served only in AndroidX builds, which the support library 28 line cannot take): a session on the
// stand-in device, with its media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {

    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession() {
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
