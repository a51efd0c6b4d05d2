// Stand-in for com.google.firebase.iid.FirebaseInstanceId (served only in AndroidX builds, which the support library 28 line cannot take): the token is a random UUID kept
// in SharedPreferences, so it stays the same for one install. It is known once the app's start or a
// FirebaseInstanceIdService has handed over the Context; before that getToken() returns null, as while no token exists.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    static Context context;

    /** At the app's start: on the first start after install it makes the token and tells the app's service. */
    public static void start(Context context) {
        FirebaseInstanceId.context = context.getApplicationContext();
        if (!context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE).contains("token")) {
            INSTANCE.getToken();
            context.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName()));
        }
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
