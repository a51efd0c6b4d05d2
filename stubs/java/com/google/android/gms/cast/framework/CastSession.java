// Stand-in for Cast's com.google.android.gms.cast.framework.CastSession (served only in AndroidX builds, which the support library 28 line cannot take): never created.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class CastSession extends Session {

    public abstract RemoteMediaClient getRemoteMediaClient();
}
