/*
 * Drives SettingsPrefActivity for logged-out, free and paid accounts, checking which preferences
 * are locked and where each tap ends up: shared preferences, SQLite_Settings, AppController flags,
 * a started service or the rebuilt MainActivity. For the main screen, the tests pause the
 * activity, change settings and resume it, then wait for a new instance that shows the chosen
 * album layout and order and the chosen controller, floating button and slide menu visibility. The
 * version, changelog and clear-data dialogs are covered, as is the update check, which goes from
 * the server's app_version through a storage permission request to one DownloadManager request.
 * havePlayed seeds now_playing.db so that the player views exist before they are toggled.
 */
package com.dradelia.theplug;

import static android.support.v7.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dradelia.theplug.activities.HashtagActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.activities.SettingsPrefActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugService;
import com.dradelia.theplug.databases.SQLite_Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SettingsTest extends AppTestCase {

    /**
     * These preferences need the paid edition: for a free account they are disabled and their
     * titles get a suffix, and once paid they are enabled.
     */
    private static final int[] AD_FREE_ONLY = {R.string.key_display_album_as_list, R.string.key_album_display_order,
            R.string.key_disable_adlib, R.string.key_controller_visibility};

    private static SettingsPrefActivity settings() {
        // Each call opens a fresh screen, so it reads the preferences and purchase state as they
        // are at that moment.
        return launch(SettingsPrefActivity.class, null);
    }

    /** Picks an entry of a list preference from the dialog its tap opens. */
    private static void pick(SettingsPrefActivity settings, int key, int entry) {
        tapPreference(settings, key);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, 0);
        // Idling runs the work that the click posted, so the choice is saved before the caller
        // reads the summary.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves a last played track in now_playing.db, as playback does, so the players show. */
    private static void havePlayed() {
        AppController.playingSQLiteDatabase.addPlaying("100", "500", "1000", "Taxi", "1000", "DJ Tarmac",
                "Runway Mixes", "11", "0", "album_adapter", "4", "songs/taxi.wav", "runway_mixes.png", "0", "5");
    }

    private static void loggedInAndPaid() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        payForAdFree();
    }

    @Test
    public void adFreeOnlyPreferencesAreLockedForOthers() throws Exception {
        SettingsPrefActivity loggedOut = settings();
        // When logged out, the edition preference is absent and the logout preference offers a
        // login.
        assertNull(preference(loggedOut, R.string.key_hashtag_edition));
        assertEquals("Log in", preference(loggedOut, R.string.key_logout).getTitle());

        logIn(launchMain(), EMAIL, PASSWORD);
        SettingsPrefActivity free = settings();
        for (int key : AD_FREE_ONLY) {
            assertFalse(preference(free, key).isEnabled());
            assertTrue(preference(free, key).getTitle().toString().endsWith(" · #ashtag edition"));
        }
        // A tap on a locked preference leaves its stored flag at false.
        tapPreference(free, R.string.key_disable_adlib);
        assertFalse(AppController.defaultSharedPrefs.getBoolean("key_disable_adlib", false));
        assertEquals("Get the #ashtag edition", preference(free, R.string.key_hashtag_edition).getTitle());
        tapPreference(free, R.string.key_hashtag_edition);
        assertEquals(HashtagActivity.class.getName(), shadowOf(free).getNextStartedActivity().getComponent().getClassName());

        payForAdFree();
        launchMain();
        // The expiry text is written to daysSincePurchase only after main starts again after the
        // payment, and it is written off the test thread, hence the wait.
        assertTrue(waitFor(() -> "Expires in 365 days".equals(
                AppController.defaultSharedPrefs.getString(AppController.daysSincePurchase, ""))));
        SettingsPrefActivity paid = settings();
        for (int key : AD_FREE_ONLY) {
            assertTrue(preference(paid, key).isEnabled());
        }
        Preference edition = preference(paid, R.string.key_hashtag_edition);
        // Once bought, the edition preference is disabled and shows the expiry as its summary
        // instead of the offer title.
        assertFalse(edition.isEnabled());
        assertEquals("Expires in 365 days", edition.getSummary());
    }

    @Test
    public void albumAndControllerPreferencesReshapeTheMainScreen() throws Exception {
        loggedInAndPaid();
        havePlayed();
        // The controller is kept so that the same activity can be paused and resumed, and after
        // the resume, main.get() is expected to return a new, rebuilt instance.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = main.get();
        assertEquals(View.VISIBLE, before.findViewById(R.id.mControlView).getVisibility());
        main.pause();
        SettingsPrefActivity settings = settings();
        tapPreference(settings, R.string.key_display_album_as_list);
        pick(settings, R.string.key_album_display_order, 2);
        assertEquals("Name Z to A", preference(settings, R.string.key_album_display_order).getSummary());
        // Entry 0 of controller visibility hides mControlView, which was visible before.
        pick(settings, R.string.key_controller_visibility, 0);
        main.resume();

        // Waiting for Neon Hours ensures the rebuilt screen has loaded its albums before their
        // layout and order are checked.
        assertTrue(waitFor(() -> main.get() != before && shows(main.get(), "Neon Hours")));
        MainActivity again = main.get();
        RecyclerView albums = (RecyclerView) again.findViewById(R.id.album_recycler_view);
        assertTrue(albums.getLayoutManager() instanceof LinearLayoutManager);
        // In Z to A order, Runway Mixes comes ahead of Neon Hours because R sorts after N.
        assertEquals("Runway Mixes", texts(albums).get(0)); // names from Z to A
        assertEquals(View.GONE, again.findViewById(R.id.mControlView).getVisibility());
    }

    @Test
    public void adlibAndNotificationPreferencesReachThePlayer() throws Exception {
        loggedInAndPaid();
        SettingsPrefActivity settings = settings();
        // The loop drains earlier service starts, so the next read returns only what the adlib tap
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services started so far
        }
        tapPreference(settings, R.string.key_disable_adlib);
        // The adlib toggle starts ThePlugService, which is how the change reaches the player.
        assertEquals(ThePlugService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        tapPreference(settings, R.string.key_remote_view_notification);
        // Both toggles are also mirrored into SQLite_Settings, where on is stored as "1".
        Map<String, String> stored = new SQLite_Settings().getSettings();
        assertEquals("1", stored.get(SQLite_Settings.KEY_DISABLE_ADLIB));
        assertEquals("1", stored.get(SQLite_Settings.KEY_REMOTE_VIEW));
    }

    @Test
    public void fabDrawerPlayerCacheAndAddDialogPreferences() {
        havePlayed();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = main.get();
        assertEquals(View.VISIBLE, before.findViewById(R.id.mainSlideControllerLayout).getVisibility());
        main.pause();
        SettingsPrefActivity settings = settings();
        // No login happens in this test, so none of these four preferences is locked.
        tapPreference(settings, R.string.key_remove_main_fab);
        tapPreference(settings, R.string.key_hide_slide_menu_media_controller);
        tapPreference(settings, R.string.key_cache_albums);
        tapPreference(settings, R.string.key_close_dialog_on_add);
        main.resume();
        // Resuming main leaves this static flag set, and the add-to-playlist dialog reads it.
        assertTrue(AppController.prefCloseAddDialog); // what the add-to-playlist dialog reads

        assertTrue(waitFor(() -> main.get() != before && shows(main.get(), "Late Trains")));
        MainActivity again = main.get();
        // In the rebuilt screen, the main floating button and the slide menu controller are both
        // gone.
        assertEquals(View.GONE, again.findViewById(R.id.fb_main_menu).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.mainSlideControllerLayout).getVisibility());
        launchMain();
        // With album caching on, launching main again leaves an albums.db database.
        assertTrue(AppController.databaseExist(RuntimeEnvironment.getApplication(), "albums.db"));
    }

    @Test
    public void versionChangelogAndClearData() {
        SettingsPrefActivity settings = settings();
        // The summary puts the version and the codename on two lines.
        assertEquals("1.0\nCodename · Canning Town", preference(settings, R.string.key_version).getSummary());
        tapPreference(settings, R.string.key_version);
        press(BUTTON_POSITIVE);
        // Confirming the version dialog stores a true flag under the app name plus version.
        assertTrue(AppController.defaultSharedPrefs.getBoolean("ThePlug 1.0", false));
        tapPreference(settings, R.string.key_change_log);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Changelog · Canning Town"));
        tapPreference(settings, R.string.key_clear_data);
        press(BUTTON_POSITIVE);
        // Confirming clear data calls ActivityManager's clearApplicationUserData, which the shadow
        // records.
        assertTrue(shadowOf((ActivityManager) settings.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void checkForUpdate() {
        launchMain();
        // Main fills in the download base URL, and the check waits until it is an http address
        // before asking for updates.
        assertTrue(waitFor(() -> AppController.BaseURLForFileDownload.startsWith("http")));
        SettingsPrefActivity settings = settings();
        tapPreference(settings, R.string.key_check_for_update);
        assertTrue(waitFor(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast())));
        // A server version of 1.1, above the installed 1.0, makes the next check offer the update.
        server.set("app_version", "1.1");
        tapPreference(settings, R.string.key_check_for_update);
        assertTrue(waitFor(() -> dialog() != null
                && texts(dialog().getWindow().getDecorView()).contains("ThePlug update available: allow storage access to download it")));
        press(BUTTON_POSITIVE);
        // Robolectric shows no permission dialog, so the test delivers the grant to the callback
        // itself, with the same request code 100.
        assertEquals(100, shadowOf(settings).getLastRequestedPermission().requestCode);
        settings.onRequestPermissionsResult(100, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE);
        // With the permission granted, exactly one download is queued.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        setOnline(false);
        tapPreference(settings, R.string.key_check_for_update);
        // When offline, the check only reports the missing connection with a toast.
        assertEquals("An internet connection is needed", ShadowToast.getTextOfLatestToast());
    }
}
