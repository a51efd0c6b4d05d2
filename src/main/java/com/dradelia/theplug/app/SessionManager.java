/*
 * Keeps a single login flag in the private preference file THE_PLUG_USER_FAV. isLoggedIn returns
 * false until setLogin has stored a value.
 */
package com.dradelia.theplug.app;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    // LogCat tag
    private static final String TAG = SessionManager.class.getSimpleName();
    private static final String THE_PLUG_USER_FAV = "ThePlug_UserAccount";
    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";
    private final SharedPreferences pref;
    private final SharedPreferences.Editor editor;
    // Shared pref mode
    private final int PRIVATE_MODE = 0;
    public SessionManager(Context context) {
        pref = context.getSharedPreferences(THE_PLUG_USER_FAV, PRIVATE_MODE);
        // The constructor creates one editor, and every setLogin call reuses it; commit() writes
        // synchronously.
        editor = pref.edit();
    }

    public void setLogin(boolean isLoggedIn) {

        editor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);

        // commit changes
        editor.commit();
        ThePlugLog.d(TAG, "User login session modified!");
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }
}
