/*
 * Tests the app's support features: sharing the app, mailing support, sending a music request and
 * feedback to the test server, the once-per-version changelog, and server-set banner texts. Each
 * test launches screens, acts on views or dialogs, then idles the main looper or polls with
 * waitFor so the app's posted work can run. It then checks the started intents, toasts and
 * dialogs, or the server's recorded calls.
 */
package com.dradelia.theplug;

import static android.support.v7.app.AlertDialog.BUTTON_NEGATIVE;
import static android.support.v7.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.activities.SettingsPrefActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class SupportTest extends AppTestCase {

    /**
     * Runs everything queued on the main looper after the click, so the click's effects exist
     * before the caller checks them.
     */
    private static void tapDrawerItem(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.navList)).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app handed to the system's chooser. */
    private static Intent chosen(MainActivity main) {
        // Robolectric removes each started intent it returns, so a second call sees the next
        // launch; the app's real intent sits inside the chooser and is unwrapped here.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareAndEmailSupport() {
        MainActivity main = launchMain();
        main.findViewById(R.id.fb_share).performClick();
        Intent share = chosen(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listen to music on ThePlug", share.getStringExtra(Intent.EXTRA_TEXT));
        // Drawer position 5 starts the support email, whose chooser comes right after the share
        // one.
        tapDrawerItem(main, 5);
        Intent email = chosen(main);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@tunesstore.example", email.getDataString());
    }

    @Test
    public void askForMusicFromTheDrawer() {
        MainActivity main = launchMain();
        logIn(main, EMAIL, PASSWORD);
        // Logging in brings up a new main screen, and the test goes on in that instance.
        assertTrue(waitFor(() -> resumed() != main));
        MainActivity again = (MainActivity) resumed();
        tapDrawerItem(again, 3);
        type(R.id.edtRequest, "More Mara Vale");
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> !server.records("rqt").isEmpty()));
        Map<String, String> request = server.records("rqt").get(0);
        assertEquals("More Mara Vale", request.get("request"));
        assertEquals("u00001", request.get("user_id"));
        assertTrue(waitFor(() -> "Thank you, it has been sent".equals(ShadowToast.getTextOfLatestToast())));

        Dialog sent = dialog();
        // Offline, the same drawer entry opens no new dialog, since the latest dialog is still the
        // one already sent, and shows a message instead.
        setOnline(false);
        tapDrawerItem(again, 3);
        assertEquals(sent, dialog());
        assertTrue(waitFor(() -> shows(again, "An internet connection is needed")));
    }

    @Test
    public void feedbackFromSettings() {
        SettingsPrefActivity settings = launch(SettingsPrefActivity.class, null);
        tapPreference(settings, R.string.key_send_feedback);
        // Submitting the empty form keeps the dialog and puts an error text in it.
        press(BUTTON_POSITIVE);
        assertEquals("Please fill in every field", ((TextView) dialog().findViewById(R.id.tv_dialog_error)).getText().toString());
        type(R.id.edtFeedback, "Works well");
        press(BUTTON_POSITIVE);
        // The dialog closing shows the filled form was accepted before the server record is read.
        assertTrue(waitFor(() -> !dialog().isShowing()));
        assertEquals("Works well", server.records("fbk").get(0).get("feedback"));
    }

    @Test
    public void changelogShownOncePerVersion() {
        launchMain();
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertTrue(texts(changelog.getWindow().getDecorView()).contains("Changelog · Canning Town"));
        press(BUTTON_NEGATIVE);
        // A second start after dismissing it shows no new dialog, so the latest dialog is still
        // the first changelog.
        launchMain();
        assertEquals(changelog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerAndFooterMessages() {
        MainActivity main = launchMain();
        // Moves the main looper's clock on 2 s so that messages the main screen posts with a delay
        // get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(waitFor(() -> shows(main, "New albums every week")));

        // The album screen then shows the text that the server returns under
        // notification_controller, which is set here before launch.
        server.set("notification_controller", "Live set tonight");
        AlbumSongsActivity album = launch(AlbumSongsActivity.class, new Intent().putExtra("search_key", "search_key"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> shows(album, "Live set tonight")));
    }
}
