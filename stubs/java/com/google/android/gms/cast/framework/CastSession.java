// Stand-in for Cast's com.google.android.gms.cast.framework.CastSession (no registry serves it): never created.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class CastSession extends Session {

    public abstract RemoteMediaClient getRemoteMediaClient();
}
