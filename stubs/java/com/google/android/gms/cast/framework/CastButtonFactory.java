// Stand-in for Cast's com.google.android.gms.cast.framework.CastButtonFactory (served only in AndroidX builds, which the support library 28 line cannot take): the route
// button connects to the stand-in device, or ends the session on it.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        final SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        MenuItem item = menu.findItem(menuResourceId);
        item.setOnMenuItemClickListener(clicked -> {
            if (sessionManager.getCurrentCastSession() == null) {
                sessionManager.startSession();
            } else {
                sessionManager.endCurrentSession();
            }
            return true;
        });
        return item;
    }
}
