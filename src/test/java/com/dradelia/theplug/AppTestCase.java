package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradelia.theplug.activities.HashtagActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.time.Duration;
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

    /** Starts the activity that from asked for, as the system does, and runs its first posted steps. */
    protected static <T extends Activity> T launchNext(Activity from, Class<T> activity) {
        T next = launch(activity, shadowOf(from).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        return next;
    }

    /** The phone's network goes off or on, and tells so by its sticky connectivity broadcast. */
    protected static void setOnline(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(online ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, online ? State.CONNECTED : State.DISCONNECTED));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The search box in the main screen's toolbar. */
    protected static SearchView searchBox() {
        return (SearchView) MainActivity.mainToolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** The activity on screen now, e.g. after the app recreated or started one. */
    protected static Activity resumed() {
        return ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    /** The activity of this class on screen now, e.g. after the app recreated it. */
    protected static <T extends Activity> T resumed(Class<T> type) {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (type.isInstance(activity)) {
                return type.cast(activity);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /** The dialog shown last. */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the fields of the last dialog, in pairs of field id and text. */
    protected static void type(Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) dialog().findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /** Taps a button of the last dialog. */
    protected static void press(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preference of this key in the settings screen. */
    protected static Preference preference(Activity settings, int key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(settings.getString(key));
    }

    /** Taps the preference of this key in the settings screen, as its list row is tapped. */
    protected static void tapPreference(Activity settings, int key) {
        ListView list = (ListView) settings.getFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference(settings, key)) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + settings.getString(key));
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
     * Taps shuffle on and off (it starts off) until the list's new order is an odd permutation of
     * the one before. One order applied twice is always even; a single shuffle misses 30 times
     * once in a billion.
     */
    protected static boolean shufflesOnce(View shuffle, ListView list) {
        for (int round = 0; round < 30; round++) {
            List<Object> before = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                before.add(list.getAdapter().getItem(i));
            }
            shuffle.performClick();
            boolean odd = false;
            for (int i = 0; i < before.size(); i++) {
                for (int j = i + 1; j < before.size(); j++) {
                    odd ^= before.indexOf(list.getAdapter().getItem(i)) > before.indexOf(list.getAdapter().getItem(j));
                }
            }
            shuffle.performClick();
            if (odd) {
                return true;
            }
        }
        return false;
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

    /**
     * Adds the list's first song once more at its end, then removes one copy: the list holds it once more, then once
     * less. Each time the list lays out all its rows, as a long screen shows them, and recycles the rows of before.
     */
    @SuppressWarnings("unchecked")
    protected static void addAndRemoveFirst(ListView list) {
        ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) list.getAdapter();
        int count = adapter.getCount();
        Object first = adapter.getItem(0);
        adapter.add(first);
        assertEquals(count + 1, adapter.getCount());
        layOutAllRows(list);
        assertEquals(count + 1, list.getChildCount());
        adapter.remove(first);
        assertEquals(count, adapter.getCount());
        assertEquals(first, adapter.getItem(count - 1));
        layOutAllRows(list);
    }

    private static void layOutAllRows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + 5000);
    }
}
