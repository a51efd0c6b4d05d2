/*
 * When the Firebase token is refreshed, reads the new token and the device's ANDROID_ID, fetches a
 * GCM token, stores it in AppController.GCM_Token and subscribes it to the "/topics/the_plug"
 * topic. The model, device ID and both tokens then go to AppController.sendRegistrationToken.
 */
package com.dradelia.theplug.app;

import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

public class FCMTokenRefreshService extends FirebaseInstanceIdService {

    public FCMTokenRefreshService() {
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String fcm_token = FirebaseInstanceId.getInstance().getToken();
        ThePlugLog.d("ContentValues", "Refreshed Token received");
        String device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);


        InstanceID instanceID = InstanceID.getInstance(this);

        try {
            AppController.GCM_Token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);


            ThePlugLog.d("GoogleCloudMessaging Token", "Token received");
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(AppController.GCM_Token, "/topics/the_plug", null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This runs even after an IOException above, in which case GCM_Token keeps whatever value
        // it held before.
        AppController.sendRegistrationToken(Build.MODEL,device_id, fcm_token, AppController.GCM_Token);
    }
}
