/*
 * Checks that the first app start with a fixed Android ID starts the FCM token service and that
 * the service stores the device's model, ID and both tokens on the test server. It also checks
 * that a second start starts no service. startApp creates the Firebase init provider and returns
 * the next service start that the shadow application recorded, or null if there was none.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.FCMTokenRefreshService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class PushTokenTest extends AppTestCase {

    /** The phone at the app's start: it creates the manifest's providers (left to tests by Robolectric). */
    private static Intent startApp(Application app) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // A null result here means nothing was started since the last read, which the final
        // assertion relies on.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void firstStartSendsTheTokensToTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        // The ID is set before the provider runs so that the service reads it, and device_id must
        // echo this exact string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Intent event = startApp(app);
        // The intent is resolved through the package manager, so the check proves it targets the
        // service the manifest declares.
        assertEquals(FCMTokenRefreshService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // Robolectric only records service starts, so the test builds the service from the same
        // intent and runs onCreate and onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(FCMTokenRefreshService.class, event).create().startCommand(0, 1);

        // The upload happens off the test thread, so the test waits for at least one storetoken
        // record and reads only the first.
        assertTrue(waitFor(() -> !server.records("storetoken").isEmpty()));
        Map<String, String> stored = server.records("storetoken").get(0);
        assertEquals(Build.MODEL, stored.get("model"));
        assertEquals("9774d56d682e549c", stored.get("device_id"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stored.get("fcm_token"));
        assertEquals(AppController.GCM_Token, stored.get("gcm_token"));
        // A null token on both sides would pass the equalities above, and length() here would
        // throw on null, so this line requires both tokens to be real and nonempty.
        assertTrue(stored.get("fcm_token").length() > 0 && stored.get("gcm_token").length() > 0);

        assertNull(startApp(app));
    }
}
