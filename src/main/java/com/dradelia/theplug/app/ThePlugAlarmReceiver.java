/*
 * When the broadcast's extra, stored under the key from the alarm_string resource, equals
 * "ThePlugService" ignoring case, this receiver stops the service in AppController.serviceIntent.
 * Any other value is ignored, and a failure to stop is only printed.
 */
package com.dradelia.theplug.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradelia.theplug.R;

public class ThePlugAlarmReceiver extends BroadcastReceiver {
    public static final int ALARM_CODE = 101;

    public ThePlugAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stops the service when its alarm fires
        Object o = intent.getExtras().get(context.getString(R.string.alarm_string));
        String alarm_string;
        if (o != null) {
            alarm_string = (String) o;
            if (alarm_string.equalsIgnoreCase("ThePlugService")) {
                try {
                    context.stopService(AppController.serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
