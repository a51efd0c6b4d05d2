// Stand-in for com.google.android.gms.gcm.GcmPubSub (served only in AndroidX builds, which the support library 28 line cannot take): subscribe keeps the topic with its
// token in SharedPreferences; nothing is ever pushed.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        prefs.edit().putString(topic, registrationToken).apply();
    }
}
