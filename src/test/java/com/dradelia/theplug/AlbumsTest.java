/*
 * Drives the albums tab through MainActivity's static views. It covers the default newest-first
 * order, search filtering, and opening an album into AlbumSongsActivity. It also covers list mode
 * sorted by name with each album's length, albums.db serving a later start, and pull-to-refresh
 * that reloads only after an update is marked pending. Failed and offline loads are checked with
 * their retry layouts and snackbars, and a failed sync must end its message. Failures are caused
 * by pointing AppController.FunctionsURL at DOWN and undone by pointing it back at the server.
 * Replies arrive from network threads, so the checks poll the main looper with waitFor.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.databases.SQLite_Albums;
import com.dradelia.theplug.fragments.FragmentAlbums;
import com.dradelia.theplug.fragments.FragmentArtists;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlbumsTest extends AppTestCase {

    /**
     * Set as FunctionsURL so that requests cannot reach the server and the app's failure paths
     * run.
     */
    private static final String DOWN = "http://localhost:1/functions";
    /** An album whose songs are not on the server yet. */
    private static final String DEMO_TAPES = "{\"id\": 6, \"album_name\": \"Demo Tapes\", \"artist_id\": 2,"
            + " \"year\": \"2025\", \"genre_name\": \"R&B\", \"ndisc\": 1, \"image\": \"\","
            + " \"added\": \"2025-01-01 10:00:00\", \"album_file\": \"\"}";

    /** The texts of one view id in the rows on screen ("" where that view is hidden). */
    private static List<String> column(RecyclerView list, int id) {
        // Only the rows currently attached to the list are read, so the result can be shorter than
        // the adapter's item count.
        List<String> column = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            column.add(text.isShown() ? text.getText().toString() : "");
        }
        return column;
    }

    private static RecyclerView albums() {
        // mainLayout is static, so this finds the list of the MainActivity launched last.
        return MainActivity.mainLayout.findViewById(R.id.album_recycler_view);
    }

    /** The user pulls the album list down and lets go. */
    private static void pull() throws Exception {
        ViewGroup swipe = MainActivity.mainLayout.findViewById(R.id.album_fragment_SwipeRefresh);
        // One drag at the horizontal centre, all events with the same time: down at y 10, then 16
        // moves in 50 px steps from 60 to 810, then up at 810, 800 px in all.
        float x = swipe.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 810; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 810, 0));
        // The spinner's animation ends: Robolectric runs it but leaves out the view's end callback.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // onAnimationEnd is protected on View, hence reflection; it is called on the swipe
        // layout's child at index 1.
        end.invoke(swipe.getChildAt(1));
    }

    @Test
    public void albumsTabListsFiltersAndOpensAnAlbum() {
        MainActivity main = launchMain();
        // Five rows is the whole preset catalogue on screen.
        assertTrue(waitFor(() -> albums().getChildCount() == 5));
        // newest first, by default
        assertEquals(Arrays.asList("Runway Mixes", "Neon Hours", "Glass Harbour", "Late Trains", "Low Gear"),
                column(albums(), R.id.album_title));

        // "TARMAC" appears in no album title, only in the artist name DJ Tarmac, so the filter
        // matches more than titles and ignores case.
        searchBox().setQuery("TARMAC", false);
        assertTrue(waitFor(() -> column(albums(), R.id.album_title).equals(Arrays.asList("Runway Mixes"))));
        albums().getChildAt(0).performClick();

        AlbumSongsActivity album = launchNext(main, AlbumSongsActivity.class);
        assertTrue(waitFor(() -> texts(album.findViewById(R.id.song_list_lv)).contains("Touchdown")));
        // The list's texts come row by row as track number, length, title and artist; each length
        // is 0:01 because every stream is decoded as a one-second clip.
        assertEquals(Arrays.asList("1", "0:01", "Taxi", "DJ Tarmac", "2", "0:01", "Take Off", "DJ Tarmac",
                "3", "0:01", "Cruising Altitude", "DJ Tarmac", "4", "0:01", "Touchdown", "DJ Tarmac"),
                texts(album.findViewById(R.id.song_list_lv)));
        assertEquals("Runway Mixes", ((Toolbar) album.findViewById(R.id.toolbar)).getTitle());
        assertTrue(shufflesOnce(album.findViewById(R.id.song_list_shuffle), album.findViewById(R.id.song_list_lv)));
    }

    @Test
    public void listModeSortsByNameAndShowsEachLength() {
        // The extra album is added before launch so it is part of the first load; the order
        // preference "1" sorts list mode by name.
        server.add("albums", DEMO_TAPES);
        AppController.defaultSharedPrefs.edit().putBoolean("key_display_album_as_list", true)
                .putString("key_album_display_order", "1").apply();
        launchMain();
        // Only three rows are attached in list mode, so the columns show the first three of the
        // six albums by name.
        assertTrue(waitFor(() -> albums().getChildCount() == 3));
        assertEquals(Arrays.asList("Demo Tapes", "Glass Harbour", "Late Trains"), column(albums(), R.id.album_name));
        // The album without songs has its length view hidden, which column reads as "".
        assertEquals(Arrays.asList("", "0:03", "0:03"), column(albums(), R.id.album_length));

        // The filter binds the first row, which showed Demo Tapes, to another album.
        searchBox().setQuery("harbour", false);
        assertTrue(waitFor(() -> albums().getChildCount() == 1));
        assertEquals(Arrays.asList("Glass Harbour"), column(albums(), R.id.album_name));
        // The reused row must show this album's length, not stay hidden as it was for Demo Tapes.
        assertEquals(Arrays.asList("0:03"), column(albums(), R.id.album_length));
    }

    @Test
    public void cachedAlbumsServeTheNextStart() {
        // With caching on, the first load writes the albums to albums.db, and the sync message
        // marks that as done.
        AppController.defaultSharedPrefs.edit().putBoolean("key_cache_albums", true).apply();
        launchMain();
        assertTrue(waitFor(() -> texts(MainActivity.mainLayout).contains("Database sync complete")));
        assertEquals(5, SQLite_Albums.getAlbums().size());

        // The second start cannot reach the server, so all five rows must come from albums.db.
        AppController.FunctionsURL = DOWN;
        launchMain();
        assertTrue(waitFor(() -> albums().getChildCount() == 5));
        // albums.db keeps them newest first.
        assertEquals(Arrays.asList("Runway Mixes", "Neon Hours", "Glass Harbour", "Late Trains", "Low Gear"),
                column(albums(), R.id.album_title));
    }

    @Test
    public void pullReloadsOnlyWhenAnUpdateIsPending() throws Exception {
        launchMain();
        assertTrue(waitFor(() -> albums().getChildCount() == 5));
        // The sixth album exists on the server only; without a pending update the pull ends its
        // spinner but keeps the adapter at five items.
        server.add("albums", DEMO_TAPES);
        pull();
        SwipeRefreshLayout swipe = MainActivity.mainLayout.findViewById(R.id.album_fragment_SwipeRefresh);
        assertTrue(waitFor(() -> !swipe.isRefreshing()));
        assertEquals(5, albums().getAdapter().getItemCount());

        // Marks an album update as pending, so the next pull fetches again and picks up the sixth
        // album.
        AppController.thePlugSharedPrefs.albumUpdatePref(AppController.getAppContext());
        pull();
        assertTrue(waitFor(() -> albums().getAdapter().getItemCount() == 6));
    }

    @Test
    public void failedLoadOffersRetry() {
        // The failed load shows the retry layout and the toast; the server is then made reachable
        // again so the retry can load all five.
        AppController.FunctionsURL = DOWN;
        launchMain();
        View retry = MainActivity.mainLayout.findViewById(R.id.refresh_albums_layout);
        assertTrue(waitFor(retry::isShown));
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
        AppController.FunctionsURL = server.baseUrl() + "functions";
        MainActivity.mainLayout.findViewById(R.id.albums_retry_tv).performClick();
        assertTrue(waitFor(() -> albums().getChildCount() == 5));
        assertFalse(retry.isShown());
    }

    @Test
    public void offlineStartShowsSnackbarAndRetryThenReloadsOnline() {
        // As in a new app process: no list loaded yet.
        FragmentAlbums.albumModel = null;
        FragmentArtists.artistModel = null;
        // Offline as well as unreachable: the snackbar says so, and retrying while offline asks
        // for a connection instead of loading.
        setOnline(false);
        AppController.FunctionsURL = DOWN;
        launchMain();
        View retry = MainActivity.mainLayout.findViewById(R.id.refresh_albums_layout);
        assertTrue(waitFor(() -> retry.isShown() && texts(MainActivity.mainLayout).contains("You are offline")));
        MainActivity.mainLayout.findViewById(R.id.albums_retry_tv).performClick();
        assertTrue(waitFor(() -> texts(MainActivity.mainLayout).contains("An internet connection is needed")));

        AppController.FunctionsURL = server.baseUrl() + "functions";
        setOnline(true);
        // Going online shows its message at once; the reload follows within the two seconds idled
        // next, filling both albums and the four artists.
        assertTrue(texts(MainActivity.mainLayout).contains("ThePlug is online"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(waitFor(() -> albums().getChildCount() == 5
                && ((RecyclerView) MainActivity.mainLayout.findViewById(R.id.artist_recycler_view)).getChildCount() == 4));
    }

    @Test
    public void albumScreenReloadsItsSongsBackOnline() {
        MainActivity main = launchMain();
        assertTrue(waitFor(() -> albums().getChildCount() == 5));
        // The list is already loaded, so only the album screen's song request fails and shows its
        // retry layout.
        AppController.FunctionsURL = DOWN;
        albums().getChildAt(3).performClick(); // Late Trains
        AlbumSongsActivity album = launchNext(main, AlbumSongsActivity.class);
        assertTrue(waitFor(() -> album.findViewById(R.id.refresh_song_list_layout).isShown()));

        setOnline(false);
        assertTrue(texts(album.getWindow().getDecorView()).contains("You are offline"));
        AppController.FunctionsURL = server.baseUrl() + "functions";
        setOnline(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The activity is looked up again instead of reusing album, since the reload may happen in
        // a recreated instance.
        assertTrue(waitFor(() -> texts(resumed(AlbumSongsActivity.class).findViewById(R.id.song_list_lv)).contains("Last Call")));
    }

    @Test
    public void failedCachedLoadEndsTheSyncMessage() {
        String syncing = "Syncing your music library…";
        AppController.defaultSharedPrefs.edit().putBoolean("key_cache_albums", true).apply();
        // Caching on with the server unreachable; after the retry layout appears, one more second
        // of main looper time must have removed the sync message.
        AppController.FunctionsURL = DOWN;
        launchMain();
        View retry = MainActivity.mainLayout.findViewById(R.id.refresh_albums_layout);
        assertTrue(waitFor(retry::isShown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(texts(MainActivity.mainLayout).contains(syncing));

        // A reply without albums ends it too.
        AppController.FunctionsURL = server.baseUrl() + "functions?tag=broken";
        MainActivity.mainLayout.findViewById(R.id.albums_retry_tv).performClick();
        // The message first appears for the new attempt, then the progress bar goes, and a second
        // later the message must be gone as well.
        assertTrue(waitFor(() -> texts(MainActivity.mainLayout).contains(syncing)));
        assertTrue(waitFor(() -> !MainActivity.mainProgressBar.isShown()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(texts(MainActivity.mainLayout).contains(syncing));
    }

    @Test
    public void songAddedToTheAlbumListComesAndGoesOnce() {
        MainActivity main = launchMain();
        assertTrue(waitFor(() -> albums().getChildCount() == 5));
        albums().getChildAt(0).performClick(); // Runway Mixes
        AlbumSongsActivity album = launchNext(main, AlbumSongsActivity.class);
        assertTrue(waitFor(() -> texts(album.findViewById(R.id.song_list_lv)).contains("Touchdown")));
        // Adds the first song at the end and removes one copy, laying out all rows each time.
        addAndRemoveFirst(album.findViewById(R.id.song_list_lv));
    }
}
