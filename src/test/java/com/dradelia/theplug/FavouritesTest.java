/*
 * Tests the favourites screen opened from the main screen's favourites button, which reuses
 * AlbumSongsActivity with its own list. Logged out, favourites are kept locally: a long press on a
 * song adds it, and a long press on a favourite removes it, each with a toast. Logged in, the list
 * comes from the server: addToPlaylist builds a playlist through Functions, so each row also shows
 * its playlist's name. Further tests cover going offline and back, shuffling, adding and removing
 * a row, and a row still playing its own song after an earlier row is removed.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Song;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class FavouritesTest extends AppTestCase {

    private static ListView favourites(AlbumSongsActivity screen) {
        return screen.findViewById(R.id.fav_list_lv);
    }

    /** Opens the favourites screen from the main screen's favourites button. */
    private static AlbumSongsActivity openFavourites(MainActivity main) {
        main.findViewById(R.id.fb_fav).performClick();
        return launchNext(main, AlbumSongsActivity.class);
    }

    /** Adds songs to a new song playlist of the logged-in user on the server. */
    private static void addToPlaylist(String playlist, String... songIds) throws Exception {
        // The server is called directly through Functions, not the UI; AppController.USERID must
        // already hold the logged-in user's id, so logIn runs first.
        Functions functions = new Functions();
        // The new playlist's id is read from the reply's playlist object and used for every
        // addition, and each addition must answer success "1".
        String id = functions.createPlaylist(playlist, "1", AppController.USERID).getJSONObject("playlist").getString("id");
        for (String songId : songIds) {
            assertEquals("1", functions.addToPlaylist(AppController.USERID, songId, id, "1").getString("success"));
        }
    }

    @Test
    public void loggedOutLongPressKeepsLocalFavourites() {
        MainActivity main = launchMain();
        RecyclerView albums = main.findViewById(R.id.album_recycler_view);
        // Waiting for all five albums keeps the row index below stable.
        assertTrue(waitFor(() -> albums.getChildCount() == 5));
        albums.getChildAt(3).performClick(); // Late Trains
        AlbumSongsActivity album = launchNext(main, AlbumSongsActivity.class);
        ListView songs = album.findViewById(R.id.song_list_lv);
        assertTrue(waitFor(() -> texts(songs).contains("Platform Nine")));
        // Row 1 is Platform Nine; the long press goes to the row's inner item layout.
        songs.getChildAt(1).findViewById(R.id.song_list_layout_item).performLongClick();
        assertEquals("Platform Nine added to your local favourites", ShadowToast.getTextOfLatestToast());

        AlbumSongsActivity favs = openFavourites(main);
        assertTrue(waitFor(() -> texts(favourites(favs)).contains("Platform Nine")));
        // A favourite row reads length, name and artist.
        assertEquals(Arrays.asList("0:01", "Platform Nine", "Night Owl Collective"), texts(favourites(favs)));
        assertEquals("Favourites", ((Toolbar) favs.findViewById(R.id.toolbar)).getTitle());
        favourites(favs).getChildAt(0).findViewById(R.id.fav_layout_item).performLongClick();
        assertEquals("Platform Nine removed from your local favourites", ShadowToast.getTextOfLatestToast());

        AlbumSongsActivity empty = openFavourites(main);
        // After the only favourite was removed, the next opening finds an empty list and says so
        // by toast.
        assertTrue(waitFor(() -> "This playlist has no songs".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, favourites(empty).getAdapter().getCount());
    }

    @Test
    public void loggedInFavouritesComeFromTheServerWithTheirPlaylist() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        addToPlaylist("Road Trip", "7", "8");
        AlbumSongsActivity favs = openFavourites(resumed(MainActivity.class));
        assertTrue(waitFor(() -> texts(favourites(favs)).contains("Paper Boats")));
        // Logged in, each row also shows the playlist name after the artist, giving four texts per
        // song.
        assertEquals(Arrays.asList("0:01", "Paper Boats", "Mara Vale", "Road Trip", "0:01", "Tidewater", "Mara Vale",
                "Road Trip"), texts(favourites(favs)));
        assertTrue(shufflesOnce(favs.findViewById(R.id.fav_list_shuffle), favourites(favs)));
    }

    @Test
    public void offlineFavouritesReloadBackOnline() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        addToPlaylist("Road Trip", "7");
        setOnline(false);
        AlbumSongsActivity favs = openFavourites(resumed(MainActivity.class));
        // Offline, the screen shows its refresh layout and an offline message instead of the list.
        assertTrue(waitFor(() -> favs.findViewById(R.id.refresh_fav_list_layout).isShown()));
        assertTrue(texts(favs.getWindow().getDecorView()).contains("You are offline"));

        setOnline(true);
        // Two seconds of main-looper time let the screen react to the connection returning; the
        // screen is then found again with resumed rather than reused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(waitFor(() -> texts(favourites(resumed(AlbumSongsActivity.class))).contains("Paper Boats")));
    }

    @Test
    public void songAddedToTheFavouritesComesAndGoesOnce() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        addToPlaylist("Road Trip", "7", "8");
        AlbumSongsActivity favs = openFavourites(resumed(MainActivity.class));
        assertTrue(waitFor(() -> texts(favourites(favs)).contains("Tidewater")));
        addAndRemoveFirst(favourites(favs));
    }

    /** Logged out, the last row still plays its song after a long press took the first row out of the favourites. */
    @Test
    public void loggedOutRowPlaysItsSongAfterAnEarlierOneLeftTheFavourites() throws Exception {
        // Album 1's songs are fetched from the server and stored as local favourites before the
        // app starts, so no one is logged in and the favourites screen shows three rows.
        JSONObject lateTrains = new Functions().getFavSongsAlbumID("1");
        for (Song song : new Gson().fromJson(lateTrains.getJSONArray("songs").toString(), Song[].class)) {
            AppController.thePlugSharedPrefs.addFavourite(RuntimeEnvironment.getApplication(), song);
        }
        AlbumSongsActivity favs = openFavourites(launchMain());
        assertTrue(waitFor(() -> favourites(favs).getChildCount() == 3));
        // The long press removes the favourite in row 0, and the row clicked next is the last of
        // the three.
        favourites(favs).getChildAt(0).findViewById(R.id.fav_layout_item).performLongClick();
        favourites(favs).getChildAt(2).findViewById(R.id.fav_layout_item).performClick();
        // The stored now-playing index must be 2, the position of the clicked row.
        assertEquals(2, AppController.nowPlayingPrefs.loadAudioIndex());
    }
}
