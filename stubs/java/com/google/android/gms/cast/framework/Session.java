// Stand-in for Cast's com.google.android.gms.cast.framework.Session (no registry serves it): never created.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
