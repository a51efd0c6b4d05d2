// Stand-in for Cast's com.google.android.gms.cast.framework.media.RemoteMediaClient (served only in AndroidX builds, which the support library 28 line cannot take):
// never created, as no cast session exists.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public abstract class RemoteMediaClient {

    public abstract void load(MediaInfo mediaInfo, boolean autoplay, long playPosition);
}
