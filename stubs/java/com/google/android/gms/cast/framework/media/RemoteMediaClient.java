// Stand-in for Cast's com.google.android.gms.cast.framework.media.RemoteMediaClient (served only in AndroidX builds, which the support library 28 line cannot take): the
// stand-in device keeps the media it was last given.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {

    private MediaInfo mediaInfo;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
