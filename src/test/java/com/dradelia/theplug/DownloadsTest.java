/*
 * Tests the three downloads started from the album screen, each gated by the storage permission: a
 * song from its swiped row, the album cover from its dialog, and the whole album from the toolbar
 * menu. The tests play the phone's part by hand. answerPermission replies to the app's permission
 * request. download finds the request the app queued on AppController.downloadManager, fetches its
 * URL from the server to decide success or failure, marks the request and broadcasts
 * ACTION_DOWNLOAD_COMPLETE. The app's toast is then checked. The request codes Type_SONG,
 * Type_IMAGE and Type_ALBUM tell the three kinds apart.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

public class DownloadsTest extends AppTestCase {

    /**
     * answerPermission passes this array back in the result and grants it when the answer is
     * allow.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Opens an album from the albums tab, as a user taps it. */
    private static AlbumSongsActivity openAlbum(Activity main, String name, String firstSong) {
        // Waits until the album's name is on screen before searching the rows for it.
        assertTrue(waitFor(() -> shows(main, name)));
        RecyclerView albums = main.findViewById(R.id.album_recycler_view);
        for (int i = 0; i < albums.getChildCount(); i++) {
            if (texts(albums.getChildAt(i)).contains(name)) {
                // Every row whose texts contain the name is clicked, through the row's inner item
                // layout.
                albums.getChildAt(i).findViewById(R.id.album_list_layout_item).performClick();
            }
        }
        // The started intent is launched by hand, and the short idle lets the new screen's first
        // posted work run.
        AlbumSongsActivity album = launch(AlbumSongsActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertTrue(waitFor(() -> shows(album, firstSong)));
        return album;
    }

    /** Swipes the song's row open to the left and taps its download button. */
    private static void swipeAndDownload(AlbumSongsActivity album, int row) {
        View swipe = ((ListView) album.findViewById(R.id.song_list_lv)).getChildAt(row)
                .findViewById(R.id.song_list_swipe_layout);
        long t = SystemClock.uptimeMillis();
        // The touch starts 10 px inside the right edge. Ten moves of 30 px, 10 ms apart, travel
        // 300 px left, and the UP lands there at 110 ms; on a 400 px row that is x=390 down to
        // x=90.
        float x = swipe.getWidth() - 10, y = swipe.getHeight() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - 300, y, 0));
        // Half a second lets the swipe layout finish opening, so the download button is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View download = swipe.findViewById(R.id.song_img_download);
        assertTrue(download.isShown());
        download.performClick();
    }

    private static void tapDownloadAlbum(AlbumSongsActivity album) {
        Menu menu = ((Toolbar) album.findViewById(R.id.toolbar)).getMenu();
        // The item must be visible here; albumDownloadNeedsTheAlbumsFile relies on it being hidden
        // for an album without a file.
        assertTrue(menu.findItem(R.id.menu_download).isVisible());
        menu.performIdentifierAction(R.id.menu_download, 0);
    }

    /** The user answers the storage permission request that the app made with this code. */
    private static void answerPermission(Activity activity, int code, boolean allow) {
        // A request made with the wrong code, meaning the wrong download kind, fails here before
        // any answer is given.
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (allow) {
            // Granting first makes the app's own later permission checks pass. On denial nothing
            // is granted, so the permission stays denied.
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        }
        activity.onRequestPermissionsResult(code, STORAGE,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The statics of a fresh app process, which earlier tests in this JVM have changed. */
    @Before
    public void freshProcess() {
        AppController.userStopDownload = false;
        AppController.receiverDownloadCompleteIsRegistered = false;
    }

    private static int downloads() {
        // Counts requests enqueued on the app's DownloadManager; 0 means the app never started a
        // download.
        return shadowOf(AppController.downloadManager).getRequestCount();
    }

    /** Plays the phone's DownloadManager: fetches the last download from its URL, then reports how it ended. */
    private static String download(Activity activity) throws Exception {
        // myDownloadReference is the id the app stored for its last enqueued download.
        DownloadManager.Request request = shadowOf(AppController.downloadManager).getRequest(AppController.myDownloadReference);
        String url = shadowOf(request).getUri().toString();
        // This is a real HTTP request to the server. Code 200 marks the download successful; any
        // other code, such as a missing album zip, marks it failed.
        int code = ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        shadowOf(request).setStatus(code == 200 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        // The broadcast carries the same id so the app's completion handling can match it to its
        // download; the idle lets that handling and its toast run.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, AppController.myDownloadReference));
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    @Test
    public void songDownloadAsksForStorageThenFetchesTheSong() throws Exception {
        AlbumSongsActivity album = openAlbum(launchMain(), "Late Trains", "Platform Nine");

        swipeAndDownload(album, 1);
        answerPermission(album, AppController.Type_SONG, false);
        // With permission denied, nothing was enqueued.
        assertEquals(0, downloads());

        // The swipe is repeated to make a fresh request, which is allowed this time.
        swipeAndDownload(album, 1);
        answerPermission(album, AppController.Type_SONG, true);
        assertEquals(server.baseUrl() + "songs/Night%20Owl%20Collective/Late%20Trains%20(2019)/"
                + "02-night_owl_collective-platform_nine.wav", download(album));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumFileAndCoverDownloadFromTheAlbumScreen() throws Exception {
        AlbumSongsActivity album = openAlbum(launchMain(), "Late Trains", "Platform Nine");

        // Tapping the cover opens a confirm dialog, and its positive button leads to a Type_IMAGE
        // permission request.
        album.findViewById(R.id.song_list_cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerPermission(album, AppController.Type_IMAGE, true);
        assertEquals(server.baseUrl() + "covers/late_trains.png", download(album));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());

        // storage access is held now: the download starts at once
        tapDownloadAlbum(album);
        // The album zip's URL is built from the artist folder and the album folder, with the year
        // in parentheses.
        assertEquals(server.baseUrl() + "download/Night%20Owl%20Collective/Late%20Trains%20(2019).zip", download(album));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }

    /** An album without a file offers none; one whose file the server lacks ends in the failure toast. */
    @Test
    public void albumDownloadNeedsTheAlbumsFile() throws Exception {
        // Adds an album whose album_file names a zip that the server does not have, plus one song
        // so the album can be opened.
        server.add("albums", "{\"id\": 6, \"album_name\": \"Demo Tapes\", \"artist_id\": 2, \"year\": \"2025\","
                + " \"image\": \"\", \"added\": \"2025-01-01 10:00:00\", \"album_file\": \"Mara Vale/Demo Tapes (2025).zip\"}");
        server.add("songs", "{\"id\": 15, \"album_id\": 6, \"num\": 1, \"name\": \"Sketch\", \"length\": 1000, \"filename\": \"\"}");
        MainActivity main = launchMain();
        AlbumSongsActivity neonHours = openAlbum(main, "Neon Hours", "Afterglow");
        // Neon Hours has no album file, so its download item stays hidden.
        assertFalse(((Toolbar) neonHours.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_download).isVisible());

        AlbumSongsActivity album = openAlbum(main, "Demo Tapes", "Sketch");
        tapDownloadAlbum(album);
        answerPermission(album, AppController.Type_ALBUM, true);
        assertEquals(server.baseUrl() + "download/Mara%20Vale/Demo%20Tapes%20(2025).zip", download(album));
        // The server answers something other than 200 for this zip, so download marks it failed
        // and the app shows its failure toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("#ThePlug Download FAILED"));
    }

    @Test
    public void userWithDownloadsStoppedIsRefused() throws Exception {
        // Flags this user's downloads as stopped on the server; after login the app reflects it in
        // AppController.userStopDownload, which the wait below checks.
        server.user(EMAIL).addProperty("stop_download", "1");
        logIn(launchMain(), EMAIL, PASSWORD);
        AlbumSongsActivity album = openAlbum(resumed(), "Late Trains", "Platform Nine");
        assertTrue(waitFor(() -> AppController.userStopDownload));

        swipeAndDownload(album, 1);
        answerPermission(album, AppController.Type_SONG, true);
        // Even with storage granted, no request is enqueued, and the refusal toast shows instead.
        assertEquals(0, downloads());
        assertEquals(album.getString(R.string.download_stopped), ShadowToast.getTextOfLatestToast());
    }
}
