package com.dradelia.theplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dradelia.theplug.activities.HashtagActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.PlugServer;

/**
 * Runs the app on Robolectric against a fresh server replacement for each test. Surefire gives each
 * test class a JVM of its own, a new app process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The user that the server replacement's catalogue presets. */
    protected static final String EMAIL = "tester@example.com", PASSWORD = "secret";

    protected PlugServer server;

    @Before
    public void startServer() throws Exception {
        server = PlugServer.start(0);
        AppController.FunctionsURL = server.baseUrl() + "functions";
        // The phone's decoder: every stream the server sends is a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, which the network threads' replies reach, until done or 10 s pass. */
    protected static boolean waitFor(BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected static MainActivity launchMain() {
        return launch(MainActivity.class, null);
    }

    /** The texts shown under a view, top to bottom. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /**
     * Buys the ad-free edition as a paying user does: HashtagActivity starts PayPal's payment, and
     * the confirmation that PayPal hands back after a real payment is made here, by the test alone.
     */
    protected static void payForAdFree() throws Exception {
        HashtagActivity hashtag = launch(HashtagActivity.class, null);
        hashtag.findViewById(R.id.hashtag_card_view).performClick();
        Intent payment = shadowOf(hashtag).getNextStartedActivityForResult().intent;
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(
                String.class, PayPalPayment.class, ProofOfPayment.class);
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        confirmation.setAccessible(true);
        proof.setAccessible(true);
        Intent paid = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation.newInstance(
                PayPalConfiguration.ENVIRONMENT_SANDBOX, payment.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT),
                proof.newInstance("approved", "PAY-TEST", "2026-12-17T00:00:00Z", "sale", "TEST-TX")));
        shadowOf(hashtag).receiveResult(payment, Activity.RESULT_OK, paid);
        if (!waitFor(() -> AppController.defaultSharedPrefs.getBoolean("key_adfree", false))) {
            throw new AssertionError("payment not recorded");
        }
    }

    /** Logs in through the app's own login dialog, as a user does from the drawer header. */
    protected static void logIn(Activity activity, String email, String password) {
        AppController.loginDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.et_login_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        if (!waitFor(() -> AppController.session.isLoggedIn())) {
            throw new AssertionError("login failed: " + ((TextView) dialog.findViewById(R.id.tv_dialog_error)).getText());
        }
    }
}
