/*
 * Robolectric tests that drive the account flows through the real screens and dialogs: log-in,
 * registration, forgotten and changed passwords, editing, log-out, server-side bans, ad-free
 * expiry and the profile picture. Each test types into dialog fields and presses dialog buttons,
 * then checks three things: the shown text, the local user table in SQLite_Users, and the record
 * the test server holds, read through server.user. Checks that involve a server round trip poll
 * with waitFor, while checks the app makes before sending anything are asserted at once.
 */
package com.dradelia.theplug;

import static android.support.v7.app.AlertDialog.BUTTON_NEGATIVE;
import static android.support.v7.app.AlertDialog.BUTTON_NEUTRAL;
import static android.support.v7.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.activities.SettingsPrefActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.databases.SQLite_Users;
import com.dradelia.theplug.fragments.ProfileImageDialogFragment;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AccountTest extends AppTestCase {

    /**
     * Reads the shown text of the TextView with this id in the given activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the error line of whatever dialog dialog() currently returns, so it follows the dialog
     * as it switches between forms.
     */
    private static String error() {
        return ((TextView) dialog().findViewById(R.id.tv_dialog_error)).getText().toString();
    }

    /**
     * Reads one field of the server's record for that email as a string. Flags such as
     * temp_password and adfree are therefore compared with "0" and "1".
     */
    private String user(String email, String field) {
        return server.user(email).get(field).getAsString();
    }

    /** The main screen that the app asked to start (after a log-out), started. */
    private static MainActivity startedMain() {
        // Each call consumes one start request from the application shadow, so two log-outs need
        // two calls. The request must target MainActivity before it is launched with that same
        // intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return launch(MainActivity.class, started);
    }

    @Test
    public void logInFromDrawerHeader() {
        MainActivity main = launchMain();
        assertEquals("Tap to log in", text(main, R.id.desc));
        main.findViewById(R.id.profileBox).performClick();
        type(R.id.et_login_email, EMAIL, R.id.et_login_password, PASSWORD);
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> resumed() != main && shows(resumed(), "Playlists")));
        assertEquals("tester", text(resumed(), R.id.userName));
        assertEquals(EMAIL, new SQLite_Users().getUserDetails().get("email"));
    }

    @Test
    public void logInRefusesEmptyFieldsOfflineAndWrongPassword() {
        SettingsPrefActivity settings = launch(SettingsPrefActivity.class, null);
        shadowOf(settings).clickMenuItem(R.id.menu_login);
        type(R.id.et_login_email, EMAIL);
        press(BUTTON_POSITIVE);
        assertEquals("Please fill in every field", error());
        type(R.id.et_login_password, "wrong");
        setOnline(false);
        press(BUTTON_POSITIVE);
        assertEquals("An internet connection is needed", error());
        setOnline(true);
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> error().equals("Incorrect email or password")));
        assertFalse(AppController.session.isLoggedIn());
    }

    @Test
    public void registerFromSettings() {
        SettingsPrefActivity settings = launch(SettingsPrefActivity.class, null);
        tapPreference(settings, R.string.key_logout);
        press(BUTTON_NEUTRAL);
        type(R.id.et_register_name, "Nia", R.id.et_register_email, EMAIL, R.id.et_register_password, "pw1");
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> error().startsWith("User already exists")));
        type(R.id.et_register_email, "nia@example.com");
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> AppController.session.isLoggedIn()));
        assertEquals("pw1", user("nia@example.com", "password"));
        assertEquals("Nia", new SQLite_Users().getUserDetails().get("uname"));
        assertTrue(waitFor(() -> resumed() != settings && preference(resumed(), R.string.key_logout).getTitle().equals("Edit account")));
    }

    @Test
    public void forgottenPasswordLeadsToAForcedChange() {
        MainActivity main = launchMain();
        main.findViewById(R.id.profileBox).performClick();
        press(BUTTON_NEGATIVE);
        type(R.id.et_forgot_password_email, "nobody@example.com");
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> error().equals("User not found")));
        type(R.id.et_forgot_password_email, EMAIL);
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> !dialog().isShowing()));
        assertEquals("1", user(EMAIL, "temp_password"));

        logIn(main, EMAIL, user(EMAIL, "password"));
        assertTrue(waitFor(() -> dialog().findViewById(R.id.et_new_password) != null));
        type(R.id.et_new_password, "fresh", R.id.et_confirm_new_password, "fresh!");
        press(BUTTON_POSITIVE);
        assertEquals("The new passwords do not match", error());
        type(R.id.et_confirm_new_password, "fresh");
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> user(EMAIL, "temp_password").equals("0")));
        assertEquals("fresh", user(EMAIL, "password"));
    }

    @Test
    public void editAccountFromSettings() {
        logIn(launchMain(), EMAIL, PASSWORD);
        SettingsPrefActivity settings = launch(SettingsPrefActivity.class, null);
        tapPreference(settings, R.string.key_logout);
        assertEquals("tester", ((TextView) dialog().findViewById(R.id.et_edit_name)).getText().toString());
        type(R.id.et_edit_name, "Tess", R.id.et_edit_email, "banned@example.com");
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> error().equals("Email already in use")));
        type(R.id.et_edit_email, "tess@example.com");
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "tess@example.com".equals(new SQLite_Users().getUserDetails().get("email"))));
        assertEquals("Tess", user("tess@example.com", "uname"));
    }

    @Test
    public void changePasswordChecksTheOldOne() {
        logIn(launchMain(), EMAIL, PASSWORD);
        SettingsPrefActivity settings = launch(SettingsPrefActivity.class, null);
        tapPreference(settings, R.string.key_logout);
        press(BUTTON_NEUTRAL);
        type(R.id.et_cp_old_password, "wrong", R.id.et_cp_new_password, "next", R.id.et_confirm_new_password, "next");
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> error().equals("Incorrect email or password")));
        type(R.id.et_cp_old_password, PASSWORD);
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> user(EMAIL, "password").equals("next")));
    }

    @Test
    public void logOutFromSettingsAndFavouritesMenus() {
        logIn(launchMain(), EMAIL, PASSWORD);
        shadowOf(launch(SettingsPrefActivity.class, null)).clickMenuItem(R.id.menu_logout);
        assertFalse(AppController.session.isLoggedIn());
        assertTrue(new SQLite_Users().getUserDetails().isEmpty());
        MainActivity main = startedMain();
        assertEquals("Tap to log in", text(main, R.id.desc));
        assertFalse(shows(main, "Playlists"));

        logIn(main, EMAIL, PASSWORD);
        Intent favourites = new Intent().putExtra("playlist_key", "playlist_key");
        shadowOf(launch(AlbumSongsActivity.class, favourites)).clickMenuItem(R.id.menu_logout);
        assertFalse(AppController.session.isLoggedIn());
        assertEquals("Tap to log in", text(startedMain(), R.id.desc));
    }

    @Test
    public void serverLogsOutBannedAndDroppedUsers() {
        logIn(launchMain(), "banned@example.com", "secret");
        assertTrue(waitFor(() -> "You have been banned from ThePlug!!!".equals(ShadowToast.getTextOfLatestToast())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AppController.session.isLoggedIn());

        logIn(startedMain(), "dropped@example.com", "secret");
        assertTrue(waitFor(() -> "Your account was moved".equals(ShadowToast.getTextOfLatestToast())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AppController.session.isLoggedIn());
    }

    private ActivityLifecycleCallback created; // the monitor holds it weakly

    @Test
    public void expiredAdFreeEditionIsRemoved() {
        List<Boolean> adFreeScreens = new ArrayList<>();
        created = (activity, stage) -> {
            if (stage == Stage.CREATED) {
                adFreeScreens.add(activity.findViewById(R.id.mControlView) != null);
            }
        };
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(created);
        logIn(launchMain(), "lapsed@example.com", "secret");
        // The log-in reopens the main screen, and the expiry found there reopens it once more.
        assertTrue(waitFor(() -> adFreeScreens.size() == 3));
        assertEquals(List.of(false, false, false), adFreeScreens);
        assertEquals("0", user("lapsed@example.com", "adfree"));
        assertFalse(AppController.defaultSharedPrefs.getBoolean("key_adfree", true));
    }

    @Test
    public void drawerShowsTheUsersPicture() {
        MainActivity main = launchMain();
        ImageView avatar = (ImageView) main.findViewById(R.id.avatar_background);
        assertTrue(waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.month_avatar));
        logIn(main, EMAIL, PASSWORD);
        // The server's picture: a bitmap made from the download, not from a resource.
        assertTrue(waitFor(() -> resumed() != main && ((ImageView) resumed().findViewById(R.id.avatar_background))
                .getDrawable() instanceof BitmapDrawable && shadowOf(((ImageView) resumed()
                .findViewById(R.id.avatar_background)).getDrawable()).getCreatedFromResId() == -1));
        MainActivity again = (MainActivity) resumed();
        again.findViewById(R.id.avatar_background).performClick();
        assertTrue(waitFor(() -> again.getSupportFragmentManager().findFragmentByTag(
                ProfileImageDialogFragment.PROFILE_IMAGE_DIALOG_FRAGMENT_TAG) != null));
    }

    /** In a short window (half of a split screen, say) the picture's box keeps its size when the download replaces the placeholder. */
    @Test
    @Config(qualifiers = "w480dp-h230dp")
    public void downloadedProfilePictureFitsItsBox() throws Exception {
        MainActivity main = launchMain();
        logIn(main, EMAIL, PASSWORD);
        assertTrue(waitFor(() -> resumed() != main));
        resumed().findViewById(R.id.avatar_background).performClick();
        // Runs pending main-looper work so the dialog fragment is added before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView picture = ((DialogFragment) ((MainActivity) resumed()).getSupportFragmentManager().findFragmentByTag(
                ProfileImageDialogFragment.PROFILE_IMAGE_DIALOG_FRAGMENT_TAG)).getDialog().findViewById(R.id.popup_profile_image);
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Picasso hands results on in batches
            return shadowOf(picture.getDrawable()).getCreatedFromResId() == -1;
        }));
        // Maps the drawable's bounds through the image matrix to get the rectangle actually drawn.
        // It must be centred in the view and as tall as the view, each within one pixel.
        RectF shown = new RectF(picture.getDrawable().getBounds());
        picture.getImageMatrix().mapRect(shown);
        assertEquals(picture.getWidth() / 2f, shown.centerX(), 1);
        assertEquals(picture.getHeight() / 2f, shown.centerY(), 1);
        assertEquals(picture.getHeight(), shown.height(), 1);
    }
}
