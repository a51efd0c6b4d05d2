/*
 * Tests the app's self-update path. After start, the main screen offers a download when the server
 * reports version 2.0, but not with its default version. Accepting the offer and granting storage
 * access enqueues the file with the DownloadManager held in AppController, and the
 * finished-download broadcast then opens the package installer. The helpers keep the order this
 * needs: wait for the download base URL, let the 2 s delay pass, find the offer, accept it, then
 * grant the permission.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class UpdateTest extends AppTestCase {

    /**
     * The permission the offer asks for, used both to grant it and to answer the request.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The start, and the 2 s the main screen waits before checking. */
    private static MainActivity start() {
        MainActivity main = launchMain();
        // Waits until the app has set its download base URL before moving the clock on to the
        // check.
        assertTrue(waitFor(() -> AppController.BaseURLForFileDownload != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    /** The update offer on screen, if the app shows one within 10 s. */
    private static AlertDialog offer() {
        // The polling result is ignored, so this returns null when no offer shows in time, which
        // the first test asserts.
        waitFor(() -> offered() != null);
        return offered();
    }

    private static AlertDialog offered() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog with the offer's text counts, so an older or dismissed dialog is
        // not taken for the offer.
        return dialog != null && dialog.isShowing()
                && texts(dialog.getWindow().getDecorView()).contains("ThePlug update available: allow storage access to download it")
                ? (AlertDialog) dialog : null;
    }

    /** Accepts the offer and allows storage access: the phone's DownloadManager gets the update file. */
    private static String install(Activity activity, AlertDialog offer) {
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the permission request but neither grants it nor calls back, so the
        // test grants it and calls onRequestPermissionsResult with code 100 itself.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        // The enqueued request is found by the reference the app kept in AppController.
        DownloadManager.Request request = shadowOf(AppController.downloadManager).getRequest(AppController.myDownloadReference);
        return shadowOf(request).getUri().toString();
    }

    @Test
    public void startOffersOnlyANewerVersionAndInstallingFetchesIt() {
        start();
        assertNull(offer());

        server.set("app_version", "2.0");
        MainActivity main = start();
        assertEquals(server.baseUrl() + "download/ThePlug.apk", install(main, offer()));

        // the phone's DownloadManager ends the download: the package installer opens on the file
        DownloadManager.Request request = shadowOf(AppController.downloadManager).getRequest(AppController.myDownloadReference);
        // Marking the request successful before the broadcast lets the app's receiver find a
        // completed download for that id.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, AppController.myDownloadReference));
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer is given the same URI that the DownloadManager reports for the finished
        // file.
        assertEquals(AppController.downloadManager.getUriForDownloadedFile(AppController.myDownloadReference), installer.getData());
    }
}
