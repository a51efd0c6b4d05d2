/*
 * Checks the paid ad-free edition against the server replacement. The offer screen starts a
 * payment of 5.99 GBP. Neither a cancelled result nor a result without a confirmation unlocks
 * anything. A confirmed payment sets the server's adfree flag and purchase date and reopens
 * MainActivity. A lifetime user_flag keeps the edition despite an old purchase date, and banners
 * and interstitials appear only while the edition is missing. The shared state is the local
 * "key_adfree" preference and the server's user record, and logIn must run before payForAdFree so
 * the purchase belongs to a user.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.dradelia.theplug.activities.HashtagActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.activities.NowPlayingActivity;
import com.dradelia.theplug.app.AppController;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.startapp.android.publish.adsCommon.StartAppAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.LocalDate;

public class AdFreeTest extends AppTestCase {

    /**
     * Reads false when the key was never written, as in a new process before any purchase or login
     * sync.
     */
    private static boolean adFree() {
        return AppController.defaultSharedPrefs.getBoolean("key_adfree", false);
    }

    /** Opens NowPlayingActivity and counts the StartApp interstitials it asks for. */
    private static int interstitials() throws Exception {
        // A one-element array, because the anonymous override below can only change a captured
        // local through an object.
        int[] shown = {0};
        ActivityController<NowPlayingActivity> controller = Robolectric.buildActivity(NowPlayingActivity.class);
        // The field is replaced on the built but not yet created activity, so showAd calls on this
        // instance during setup are counted instead of showing a real StartApp ad.
        Field ad = NowPlayingActivity.class.getDeclaredField("startAppAd");
        ad.setAccessible(true);
        ad.set(controller.get(), new StartAppAd(controller.get()) {
            @Override
            public void showAd() {
                shown[0]++;
            }
        });
        // setup() runs create, start and resume, so the count is what the activity asked for while
        // coming on screen.
        controller.setup();
        return shown[0];
    }

    @Test
    public void offerStartsPayPalAndOnlyAConfirmedPaymentUnlocks() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        Activity main = resumed();
        // Waits until the catalogue is on screen after login before using the toolbar menu.
        assertTrue(waitFor(() -> shows(main, "Late Trains")));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_hashtag, 0);
        HashtagActivity hashtag = launch(HashtagActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(texts(hashtag.findViewById(R.id.tvHashtag)).get(0).startsWith(
                "These features will be unlocked for the currently logged in user (tester)"));

        hashtag.findViewById(R.id.hashtag_card_view).performClick();
        Intent payment = shadowOf(hashtag).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        String paid = ((PayPalPayment) payment.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject().toString();
        assertTrue(paid.contains("\"amount\":\"5.99\"") && paid.contains("\"currency_code\":\"GBP\""));
        // A cancel with no data, then RESULT_OK with an Intent that holds no confirmation: neither
        // may close the screen or set the flag locally or on the server.
        shadowOf(hashtag).receiveResult(payment, Activity.RESULT_CANCELED, null);
        shadowOf(hashtag).receiveResult(payment, Activity.RESULT_OK, new Intent());
        assertFalse(hashtag.isFinishing());
        assertFalse(adFree());
        assertEquals("0", server.user(EMAIL).get("adfree").getAsString());

        payForAdFree();
        assertEquals("1", server.user(EMAIL).get("adfree").getAsString());
        assertEquals(LocalDate.now().toString(), server.user(EMAIL).get("purchase_date").getAsString());
        // After the purchase, the next activity is read from the application's shadow rather than
        // the activity's.
        Intent reopened = shadowOf(hashtag.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue(launch(MainActivity.class, reopened).findViewById(R.id.mControlView) != null);
    }

    @Test
    public void lifetimeFlagKeepsTheEditionPastAYear() {
        // The server record is set before login, so the login sync brings these values to the app.
        server.user(EMAIL).addProperty("adfree", "1");
        server.user(EMAIL).addProperty("purchase_date", "2020-01-01");
        server.user(EMAIL).addProperty("user_flag", "1");
        logIn(launchMain(), EMAIL, PASSWORD);
        // The app writes "Lifetime subscription" in place of a day count; waiting for it ensures
        // the check ran before the flag is asserted to have survived.
        assertTrue(waitFor(() -> "Lifetime subscription".equals(
                AppController.defaultSharedPrefs.getString(AppController.daysSincePurchase, ""))));
        assertTrue(adFree());
        assertEquals("1", server.user(EMAIL).get("adfree").getAsString());
    }

    @Test
    public void adsOnlyForUsersWithoutTheEdition() throws Exception {
        // Logged out, the banner is visible and exactly one interstitial is requested on start.
        MainActivity free = launchMain();
        assertEquals(View.VISIBLE, free.findViewById(R.id.adView).getVisibility());
        assertEquals(1, interstitials());

        logIn(free, EMAIL, PASSWORD);
        payForAdFree();
        MainActivity paid = launchMain();
        View banner = paid.findViewById(R.id.adView);
        // After paying, the banner is either left out of the layout or hidden with GONE.
        assertTrue(banner == null || banner.getVisibility() == View.GONE);
        assertEquals(0, interstitials());
    }
}
