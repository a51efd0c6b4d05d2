/*
 * Exercises the song search screen against the test server: the toolbar, drawer and floating
 * button entry points, narrowing of the rows as the box text changes, the play intent a row tap
 * sends, and empty, error and offline replies. rows and names read the list view and its adapter's
 * Song items, and searchScreen opens the screen directly with search extras. Two tests rewrite the
 * static AppController.FunctionsURL, so later requests in the same test go to the new address.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.models.Song;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchTest extends AppTestCase {

    private static ListView rows(AlbumSongsActivity songs) {
        return songs.findViewById(R.id.search_list_lv);
    }

    /** The names of the songs the list holds now. */
    private static List<String> names(AlbumSongsActivity songs) {
        List<String> names = new ArrayList<>();
        // The adapter is null until a reply sets it, so polls that start early get an empty list
        // instead of a null pointer.
        for (int i = 0; rows(songs).getAdapter() != null && i < rows(songs).getAdapter().getCount(); i++) {
            names.add(((Song) rows(songs).getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The song search screen as a submitted tab search box opens it. */
    private static AlbumSongsActivity searchScreen(String query) {
        AlbumSongsActivity songs = launch(AlbumSongsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AlbumSongsActivity.class).putExtra("search_song_key", "search_song_key").putExtra("query", query));
        // Idling the main looper for one millisecond runs the main-thread work that launch posted
        // and that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        return songs;
    }

    @Test
    public void tabSearchListsServerRowsFiltersAndPlays() {
        MainActivity main = launchMain();
        // The search box is only used once the toolbar menu holds the search item.
        assertTrue(waitFor(() -> MainActivity.mainToolbar.getMenu().findItem(R.id.action_search) != null));
        // The second argument submits the query, and launchNext then picks up the
        // AlbumSongsActivity that main starts.
        searchBox().setQuery("ta", true);
        AlbumSongsActivity songs = launchNext(main, AlbumSongsActivity.class);
        assertTrue(waitFor(() -> names(songs).size() == 4));
        // The rows keep the server's order, with Touchdown at index 3.
        assertEquals(Arrays.asList("Taxi", "Take Off", "Cruising Altitude", "Touchdown"), names(songs));
        // Each row yields duration, name and artist, so the first six texts cover exactly the
        // first two rows.
        assertEquals(Arrays.asList("0:01", "Taxi", "DJ Tarmac", "0:01", "Take Off", "DJ Tarmac"),
                texts(rows(songs)).subList(0, 6));

        EditText box = songs.findViewById(R.id.search_list_et);
        box.setText("tak");
        assertTrue(waitFor(() -> names(songs).equals(Arrays.asList("Take Off"))));
        box.setText("t");
        // The box narrows by name prefix, ignoring case: "t" keeps Taxi, Take Off and Touchdown
        // but drops Cruising Altitude, whose only t's are inside the name.
        assertTrue(waitFor(() -> names(songs).equals(Arrays.asList("Taxi", "Take Off", "Touchdown"))));

        assertTrue(waitFor(() -> texts(rows(songs)).contains("Touchdown")));
        // After the "t" filter, child 2 is Touchdown, and tapping its fav_layout_item starts the
        // player service.
        rows(songs).getChildAt(2).findViewById(R.id.fav_layout_item).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("SEARCH_LIST_ADAPTER", play.getStringExtra("adapter"));
        // pos indexes the list that is sent with the intent, so Touchdown at index 2 proves the
        // filtered list is sent, not the server's, where it sat at 3.
        assertEquals("Touchdown", ((List<Song>) play.getSerializableExtra("songList")).get(play.getIntExtra("pos", -1)).getName());
    }

    @Test
    public void drawerAndFabSearchEverySong() {
        MainActivity main = launchMain();
        ListView drawer = main.findViewById(R.id.navList);
        // Drawer entry 0 opens the search screen with every song, and all 14 of them are expected.
        drawer.performItemClick(null, 0, 0);
        AlbumSongsActivity songs = launchNext(main, AlbumSongsActivity.class);
        assertTrue(waitFor(() -> names(songs).size() == 14));

        main.findViewById(R.id.fb_search).performClick();
        Intent fab = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumSongsActivity.class.getName(), fab.getComponent().getClassName());
        // The floating button opens the same activity with a search_key extra, and only the
        // extra's presence is checked.
        assertTrue(fab.hasExtra("search_key"));
    }

    @Test
    public void emptyOrErrorReplyShowsNothingFound() {
        AlbumSongsActivity none = searchScreen("zzz");
        assertTrue(waitFor(() -> "Nothing found".equals(ShadowToast.getTextOfLatestToast())));
        // An empty reply still installs an adapter with zero rows, so getAdapter() is not null
        // here.
        assertEquals(0, rows(none).getAdapter().getCount());

        // Clearing the toast keeps the next wait from passing on the first screen's toast.
        ShadowToast.reset();
        // From here on, requests go to the broken tag on the test server, which gives an error
        // reply.
        AppController.FunctionsURL = server.baseUrl() + "functions?tag=broken";
        AlbumSongsActivity failed = searchScreen("ta");
        assertTrue(waitFor(() -> "Nothing found".equals(ShadowToast.getTextOfLatestToast())));
        // Unlike the empty reply, the error reply also shows the refresh layout for a retry.
        assertTrue(failed.findViewById(R.id.refresh_search_list_layout).isShown());
    }

    @Test
    public void withoutAReplyTheSearchOffersRetry() {
        setOnline(false);
        AlbumSongsActivity songs = searchScreen("ta");
        assertTrue(waitFor(() -> songs.findViewById(R.id.refresh_search_list_layout).isShown()));
        songs.findViewById(R.id.refresh_search_list_layout).performClick();
        // While offline, a tap on refresh only shows the connection toast.
        assertEquals("An internet connection is needed", ShadowToast.getTextOfLatestToast());

        setOnline(true);
        String up = AppController.FunctionsURL;
        // Nothing is expected to listen on port 1 of localhost, so this retry fails with a
        // connection error.
        AppController.FunctionsURL = "http://localhost:1/functions";
        songs.findViewById(R.id.refresh_search_list_layout).performClick();
        // The layout hides as soon as a retry starts and shows again only after that retry fails.
        assertFalse(songs.findViewById(R.id.refresh_search_list_layout).isShown());
        assertTrue(waitFor(() -> songs.findViewById(R.id.refresh_search_list_layout).isShown()));

        // Restoring the saved URL lets the third tap load the four rows.
        AppController.FunctionsURL = up;
        songs.findViewById(R.id.refresh_search_list_layout).performClick();
        assertTrue(waitFor(() -> names(songs).size() == 4));
    }

    @Test
    public void songAddedToTheResultsComesAndGoesOnce() {
        AlbumSongsActivity songs = searchScreen("ta");
        assertTrue(waitFor(() -> names(songs).size() == 4));
        addAndRemoveFirst(rows(songs));
    }

    /** The row of a song that came without its artist shows the artist of the song a filter puts there. */
    @Test
    public void filteredRowShowsTheArtistItsEarlierSongLacked() {
        AlbumSongsActivity songs = searchScreen("ta");
        assertTrue(waitFor(() -> names(songs).size() == 4));
        ((Song) rows(songs).getAdapter().getItem(0)).setArtist_name(null); // Taxi
        ((ArrayAdapter<?>) rows(songs).getAdapter()).notifyDataSetChanged();
        // With the artist cleared, Taxi's row yields only its duration and name.
        assertTrue(waitFor(() -> texts(rows(songs).getChildAt(0)).equals(Arrays.asList("0:01", "Taxi"))));
        ((EditText) songs.findViewById(R.id.search_list_et)).setText("tak");
        // ListView reuses row views, so Take Off lands in the view that showed Taxi without an
        // artist, and DJ Tarmac must appear again there.
        assertTrue(waitFor(() -> texts(rows(songs)).equals(Arrays.asList("0:01", "Take Off", "DJ Tarmac"))));
    }
}
