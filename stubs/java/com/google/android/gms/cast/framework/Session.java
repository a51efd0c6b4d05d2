// Stand-in for Cast's com.google.android.gms.cast.framework.Session (served only in AndroidX builds, which the support library 28 line cannot take).
package com.google.android.gms.cast.framework;

public abstract class Session {
}
