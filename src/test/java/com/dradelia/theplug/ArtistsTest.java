/*
 * Tests the main screen's Artists tab. It lists four artists, filters them from the search box,
 * opens an artist's albums with a simulated tap, and from there opens an album's songs. Each test
 * reaches the tab through artistsTab, which waits until all four rows are bound, so later taps can
 * pick rows by position. Error and offline cases change AppController.FunctionsURL or the network
 * state after the artists have loaded, so only the album request sees the change.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ArtistsTest extends AppTestCase {

    /** Opens the main screen on the Artists tab, once its artists are listed. */
    private static MainActivity artistsTab() {
        MainActivity main = launchMain();
        ((ViewPager) main.findViewById(R.id.mainViewPager)).setCurrentItem(1);
        assertTrue(waitFor(() -> artists().getChildCount() == 4));
        return main;
    }

    private static RecyclerView artists() {
        // Found through the static MainActivity.mainLayout rather than a passed activity, so the
        // lookup uses whatever layout the main screen holds at the time of the call.
        return MainActivity.mainLayout.findViewById(R.id.artist_recycler_view);
    }

    /** A finger taps a row: the list's touch listener reads the tap from its touch events. */
    private static void tap(RecyclerView list, int row) {
        // The tap lands on the row's centre in the list's coordinates, because getX and getY are
        // relative to the parent. For example, a row at y=100 with height 80 gets y=140. DOWN and
        // UP go out 50 ms apart at the same point.
        View child = list.getChildAt(row);
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void artistsTabListsFiltersAndOpensAnArtistsAlbums() {
        MainActivity main = artistsTab();
        assertEquals(Arrays.asList("DJ Tarmac", "Mara Vale", "Night Owl Collective", "The Quiet Engines"), texts(artists()));
        // The upper-case query "NIGHT" still keeps Night Owl Collective, so the filter must ignore
        // case.
        searchBox().setQuery("NIGHT", false);
        assertTrue(waitFor(() -> texts(artists()).equals(Arrays.asList("Night Owl Collective"))));

        // After filtering, row 0 is the only row: Night Owl Collective.
        tap(artists(), 0);
        assertTrue(waitFor(() -> main.findViewById(R.id.artist_album_recycler_view) != null
                && ((RecyclerView) main.findViewById(R.id.artist_album_recycler_view)).getChildCount() == 2));
        RecyclerView albums = main.findViewById(R.id.artist_album_recycler_view);
        // texts flattens each album row in order: name, artist, genre, year and length.
        assertEquals(Arrays.asList("Late Trains", "Night Owl Collective", "Hip-Hop", "2019", "0:03",
                "Neon Hours", "Night Owl Collective", "Hip-Hop", "2021", "0:02"), texts(albums));
        assertEquals("ThePlug · Night Owl Collective", MainActivity.mainToolbar.getTitle());

        albums.getChildAt(1).performClick();
        // launchNext picks up the AlbumSongsActivity that the album click started.
        AlbumSongsActivity album = launchNext(main, AlbumSongsActivity.class);
        assertTrue(waitFor(() -> texts(album.findViewById(R.id.song_list_lv)).contains("Afterglow")));
        assertEquals("Neon Hours", ((Toolbar) album.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void artistAlbumsErrorReplyShowsNothingFoundAndGoesBack() {
        MainActivity main = artistsTab();
        // The artists have already loaded, so only the album request made by the tap below gets
        // the error reply.
        AppController.FunctionsURL = server.baseUrl() + "functions?tag=broken";
        // Row 1 in name order is Mara Vale.
        tap(artists(), 1);
        assertTrue(waitFor(() -> "Nothing found".equals(ShadowToast.getTextOfLatestToast())));
        // The albums list is gone, meaning the screen went back to the artists.
        assertTrue(waitFor(() -> main.findViewById(R.id.artist_album_recycler_view) == null));
    }

    @Test
    public void offlineTapStaysOnTheArtistsAndSaysWhy() {
        MainActivity main = artistsTab();
        // Offline is set after the artists are listed, so only the tap's request is affected.
        setOnline(false);
        tap(artists(), 1);
        assertTrue(waitFor(() -> texts(MainActivity.mainLayout).contains("An internet connection is needed")));
        assertNull(main.findViewById(R.id.artist_album_recycler_view));
    }

    @Test
    public void errorReplyAfterGoingBackLeavesTheArtists() {
        MainActivity main = artistsTab();
        AppController.FunctionsURL = server.baseUrl() + "functions?tag=broken";
        synchronized (server) { // the server answers once the user has gone back
            tap(artists(), 1);
            // The albums list appears before any reply arrives, so the screen switches first and
            // fills in later.
            assertTrue(waitFor(() -> main.findViewById(R.id.artist_album_recycler_view) != null));
            main.onBackPressed();
            assertTrue(waitFor(() -> main.findViewById(R.id.artist_album_recycler_view) == null));
        }
        // Once the block is left, the error reply arrives: the toast still shows, and the artists
        // list keeps all four rows.
        assertTrue(waitFor(() -> "Nothing found".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(4, artists().getChildCount());
    }
}
