/*
 * Exercises the playlist features under Robolectric against the test server at server.baseUrl(),
 * checking both what the screens show and what the server ends up holding. post() builds and reads
 * server state with requests in the app's form protocol, while touch() sends synthetic down, move
 * and up events to a view's window root and then advances the main looper's clock. started() reads
 * back the intents the app fired, in order, and tick() moves the paused main looper forward so
 * that delayed work such as dialog dismissals runs. Most tests log in, pay and seed before
 * launching the screen they inspect, so that the screen loads what was seeded.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugService;
import com.dradelia.theplug.fragments.FragmentPlaylistSongs;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@Config(qualifiers = "h740dp") // a phone tall enough to show a song playlist's rows under its header
public class PlaylistsTest extends AppTestCase {

    /** Job 1: the tab offers the ad-free edition until it is paid for; then it lists the playlists and filters them. */
    @Test
    public void playlistsTabListsAndFiltersOnceAdFree() throws Exception {
        // Two main screens are launched: the first only to log in, the second to see the tab as an
        // unpaid user, where the ad-free offer view is shown.
        logIn(launchMain(), EMAIL, PASSWORD);
        MainActivity unpaid = launchMain();
        assertTrue(unpaid.findViewById(R.id.hashtag_tv).isShown());
        payForAdFree();
        // With payment done and no playlists yet on the server, a fresh screen shows the hint to
        // add one.
        MainActivity empty = launchMain();
        assertTrue(waitFor(() -> empty.findViewById(R.id.add_playlist_hint).isShown()));
        seedPlaylists();
        MainActivity main = playlistsTab();
        // The counts follow the seeded data: "Road Trip" holds songs 1 and 6, hence "2 songs", and
        // "Chill Albums" holds album 3, hence "1 album".
        assertTrue(shows(main, "2 songs") && shows(main, "1 album"));
        ((SearchView) MainActivity.mainToolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("CHILL", false);
        // The query is upper case while the playlist name is not; advancing 100 ms lets work the
        // query posted to the main looper run before the rows are checked.
        tick(100);
        assertTrue(shows(main, "Chill Albums"));
        assertFalse(shows(main, "Road Trip"));
    }

    /** Job 2: a long press on a song offers the song playlists; "new playlist" makes one holding the song, a tapped one gets the next. */
    @Test
    public void longPressAddsSongsToNewAndExistingPlaylist() throws Exception {
        // No playlists are seeded here, so the one created below is the server's first and has id
        // 1, the id queried at the end.
        logIn(launchMain(), EMAIL, PASSWORD);
        MainActivity main = launchMain();
        assertTrue(waitFor(() -> shows(main, "Late Trains")));
        tap(find(root(main), "Late Trains"));
        // Robolectric records started activities instead of launching them, so the intent the
        // album row started is handed to launch() by hand.
        AlbumSongsActivity album = launch(AlbumSongsActivity.class, started(AlbumSongsActivity.class));
        assertTrue(waitFor(() -> shows(album, "Platform Nine")));
        // Held for 1000 ms, longer than the platform's long-press timeout, so the row's long-click
        // handling runs and opens the playlist picker.
        longPress(find(root(album), "First Light"));
        Dialog picker = ShadowDialog.getLatestDialog();
        tap(find(picker.getWindow().getDecorView(), str(R.string.create_song_playlist)));
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et_new_playlist)).setText("Road Trip");
        tap(name.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(waitFor(() -> str(R.string.playlist_created).contentEquals(((TextView) name.findViewById(R.id.playlistErrorMsg)).getText())));
        // The dialog first shows the success message; only after a second of clock is the toast
        // naming song and playlist checked and the dialog found closed.
        tick(1000);
        assertTrue(waitFor(() -> ("First Light " + str(R.string.add_to_space) + "Road Trip").equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(name.isShowing());

        longPress(find(root(album), "Platform Nine"));
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The second song's picker lists the playlist created above once it has loaded, hence the
        // wait.
        assertTrue(waitFor(() -> find(list, "Road Trip") != null));
        tap(find(list, "Road Trip"));
        assertTrue(waitFor(() -> ("Platform Nine " + str(R.string.add_to_space) + "Road Trip").equals(ShadowToast.getTextOfLatestToast())));
        // The server holds both songs in the order they were added.
        assertEquals(List.of("First Light", "Platform Nine"), names(post("tag", "getsongsplaylist", "user_id", AppController.USERID, "playlist_id", "1"), "songs", "name"));
    }

    /**
     * The add dialog of an album (there for a user without the ad-free edition too): a tapped playlist gets the
     * album, then says it is already there; a playlist gone from the server gives the error; an empty name is refused.
     */
    @Test
    public void addToPlaylistRefusals() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        seedPlaylists();
        MainActivity main = launchMain();
        assertTrue(waitFor(() -> shows(main, "Late Trains")));
        // This user has not paid, yet a long press on an album in the main screen still opens the
        // album picker.
        longPress(find(root(main), "Late Trains"));
        Dialog picker = ShadowDialog.getLatestDialog();
        View list = picker.getWindow().getDecorView();
        assertTrue(waitFor(() -> find(list, "Chill Albums") != null));
        // Only album playlists are offered: the seeded song playlist "Road Trip" is absent.
        assertNull(find(list, "Road Trip"));
        tap(find(list, "Chill Albums"));
        assertTrue(waitFor(() -> ("Late Trains " + str(R.string.add_to_space) + "Chill Albums").equals(ShadowToast.getTextOfLatestToast())));
        // A second tap on the same playlist meets the album already on the server.
        tap(find(list, "Chill Albums"));
        assertTrue(waitFor(() -> str(R.string.already_in_playlist).equals(ShadowToast.getTextOfLatestToast())));
        // Deleting playlist 2 on the server while the picker still lists it makes the next add
        // fail.
        post("tag", "deleteplaylist", "user_id", AppController.USERID, "playlist_id", "2");
        tap(find(list, "Chill Albums"));
        assertTrue(waitFor(() -> str(R.string.error_adding_playlist).equals(ShadowToast.getTextOfLatestToast())));

        tap(find(list, str(R.string.create_album_playlist)));
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the name field left empty, the positive button keeps the dialog open and writes the
        // refusal into it.
        tap(name.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(str(R.string.field_is_empty), ((TextView) name.findViewById(R.id.playlistErrorMsg)).getText().toString());
        assertTrue(name.isShowing());
        // Only "Road Trip" remains on the server: "Chill Albums" was deleted and the empty name
        // created nothing.
        assertEquals(1, post("tag", "getplaylists", "user_id", AppController.USERID).getAsJsonArray("playlists").size());
    }

    /** Job 3: a song playlist opens with its songs, count, length, play, shuffle and repeat; an album playlist with its albums. */
    @Test
    public void opensSongAndAlbumPlaylists() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        payForAdFree();
        seedPlaylists();
        MainActivity main = playlistsTab();
        AlbumSongsActivity songs = openSongPlaylist(main);
        assertTrue(shows(songs, "First Light") && shows(songs, "Road Trip"));
        // The header joins the song count and the total length with the app's title separator
        // string.
        assertTrue(shows(songs, "2 songs" + str(R.string.title_separator) + "0:02"));
        tap(find(root(songs), "Harbour Lights"));
        Intent play = started(ThePlugService.class);
        // "Harbour Lights" is the playlist's second row, so the service is told position 1 of the
        // list behind the songs playlist adapter.
        assertEquals(1, play.getIntExtra("pos", -1));
        assertEquals("SONGS_PLAYLIST_ADAPTER", play.getStringExtra("adapter"));
        View header = songs.findViewById(R.id.albumDetailsLayout);
        // Shuffle play sets the shared shuffle flag and sends the service the whole two-song list.
        tap(header.findViewById(R.id.shufflePlay));
        assertTrue(AppController.shuffleTracks);
        assertEquals(2, ((List<?>) started(ThePlugService.class).getSerializableExtra("songList")).size());
        tap(header.findViewById(R.id.btnRepeat));
        // started() pops intents in order, so each check here reads the intent the last tap sent.
        assertEquals("com.dradelia.theplug.action.repeat", started(ThePlugService.class).getAction());
        tap(header.findViewById(R.id.shufflePlay));
        assertTrue(shufflesOnce(header.findViewById(R.id.shufflePlay), songs.findViewById(R.id.playlist_song_lv)));

        // The album playlist opens inside the main screen's playlist fragment frame, not as a new
        // activity.
        tap(find(root(main), "Chill Albums"));
        View albums = main.findViewById(R.id.playlistFrag_content_frame);
        assertTrue(waitFor(() -> find(albums, "Glass Harbour") != null));
        tap(find(albums, "Glass Harbour"));
        assertEquals("Glass Harbour", started(AlbumSongsActivity.class).getStringExtra("album_name"));
    }

    /** Job 4: a row's menu renames the playlist (an empty name, or no network, refused) and deletes it; the list follows. */
    @Test
    public void renamesAndDeletesFromRowMenu() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        payForAdFree();
        seedPlaylists();
        MainActivity main = playlistsTab();
        // The row's menu view is found through the parent of the name's text view; its menu opens
        // as a popup window, which top() returns.
        tap(((View) find(root(main), "Road Trip").getParent()).findViewById(R.id.overflow));
        tap(find(top(), str(R.string.rename)));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = rename.findViewById(R.id.playlistErrorMsg);
        // The rename dialog is prefilled with the current name.
        EditText name = rename.findViewById(R.id.et_new_playlist);
        assertEquals("Road Trip", name.getText().toString());
        name.setText("");
        tap(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(str(R.string.field_is_empty), message.getText().toString());
        name.setText("Night Drive");
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With the active network info cleared, the rename is refused with the network message;
        // the saved info is restored before the retry.
        shadowOf(network).setActiveNetworkInfo(null);
        tap(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(str(R.string.network_a_must), message.getText().toString());
        shadowOf(network).setActiveNetworkInfo(online);
        tap(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(waitFor(() -> str(R.string.playlist_renamed).contentEquals(message.getText())));
        // As with the create dialog, a second of clock passes before the dialog is checked closed.
        tick(1000);
        assertFalse(rename.isShowing());
        assertTrue(waitFor(() -> texts(top()).contains("Night Drive")));
        // The server keeps creation order, with the renamed playlist first.
        assertEquals(List.of("Night Drive", "Chill Albums"), names(post("tag", "getplaylists", "user_id", AppController.USERID), "playlists", "playlist_name"));

        // The album playlist's row reaches the same menu through a differently named options view.
        tap(((View) find(top(), "Chill Albums").getParent()).findViewById(R.id.textViewOptions));
        tap(find(top(), "Delete"));
        assertTrue(waitFor(() -> str(R.string.playlist_deleted).equals(ShadowToast.getTextOfLatestToast())));
        tick(1000);
        assertTrue(waitFor(() -> texts(top()).contains("Night Drive") && !texts(top()).contains("Chill Albums")));
        assertEquals(List.of("Night Drive"), names(post("tag", "getplaylists", "user_id", AppController.USERID), "playlists", "playlist_name"));
    }

    /**
     * Job 5: swiping a row open and tapping its delete removes a song, or an album, from the playlist; the list and
     * the count follow, also where the server held a count out of step with the list (the app sends the new one).
     */
    @Test
    public void swipeAndDeleteRemovesSongAndAlbum() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        payForAdFree();
        seedPlaylists();
        String uid = AppController.USERID;
        // Album 4 is added to playlist 2 so that one album is still there once "Glass Harbour" is
        // removed.
        post("tag", "addtoplaylist", "user_id", uid, "playlist_id", "2", "id", "4");
        MainActivity main = playlistsTab();
        AlbumSongsActivity songs = openSongPlaylist(main);
        // After the screen loaded, the server's count for playlist 1 is set to 7, out of step with
        // its two songs, so the counts checked later must come from what the app sends.
        post("tag", "updateplaylistcount", "playlist_id", "1", "song_list_total", "7");
        View row = ancestor(find(root(songs), "First Light"), R.id.songs_playlist_layout_item);
        View delete = ((View) row.getParent()).findViewById(R.id.img_delete);
        tap(delete); // still under the row: plays the song
        assertEquals(0, started(ThePlugService.class).getIntExtra("pos", -1));
        // A swipe of half the window's width to the left moves the row aside and uncovers the
        // delete view.
        swipeLeft(row);
        tap(delete);
        assertTrue(waitFor(() -> ("First Light " + str(R.string.removed_from_space) + "Road Trip").equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(() -> !shows(songs, "First Light") && shows(songs, "Harbour Lights")));
        // The header reads one song and one second, not the seven the server held.
        assertTrue(shows(songs, "1 song" + str(R.string.title_separator) + "0:01"));
        assertEquals(List.of("Harbour Lights"), names(post("tag", "getsongsplaylist", "user_id", uid, "playlist_id", "1"), "songs", "name"));

        tap(find(root(main), "Chill Albums"));
        View albums = main.findViewById(R.id.playlistFrag_content_frame);
        assertTrue(waitFor(() -> find(albums, "Low Gear") != null));
        post("tag", "updateplaylistcount", "playlist_id", "2", "song_list_total", "7");
        row = ancestor(find(albums, "Glass Harbour"), R.id.playlist_album_layout_item);
        swipeLeft(row);
        tap(((View) row.getParent()).findViewById(R.id.img_delete));
        assertTrue(waitFor(() -> find(albums, "Glass Harbour") == null && find(albums, "Low Gear") != null));
        main.onBackPressed();
        // Back on the tab list, both counts are the ones the app wrote after the deletes, not the
        // 7 set on the server.
        assertTrue(waitFor(() -> texts(top()).contains("1 song") && texts(top()).contains("1 album")));
        assertEquals(List.of("Low Gear"), names(post("tag", "getuserplaylistalbums", "user_id", uid, "playlist_id", "2"), "albums", "album_name"));
    }

    /** The user leaves an album playlist before its reply, which has neither flag set, arrives. */
    @Test
    public void unflaggedReplyAfterLeavingAnAlbumPlaylist() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        payForAdFree();
        seedPlaylists();
        MainActivity main = playlistsTab();
        // The app's functions address now carries this query, so the album playlist's request gets
        // the reply of that other tag.
        AppController.FunctionsURL = server.baseUrl() + "functions?tag=addtoplaylist"; // answers error 2
        // The tap, the back press and half a second of clock all run while the test holds the
        // server object's lock; the toast and the screen are checked only after it is released.
        synchronized (server) {
            tap(find(root(main), "Chill Albums"));
            assertTrue(main.findViewById(R.id.playlistFrag_content_frame) != null);
            main.onBackPressed();
            tick(500);
        }
        assertTrue(waitFor(() -> str(R.string.no_data).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shows(main, "Road Trip"));
    }

    @Test
    public void songAddedToASongPlaylistComesAndGoesOnce() throws Exception {
        logIn(launchMain(), EMAIL, PASSWORD);
        payForAdFree();
        seedPlaylists();
        addAndRemoveFirst(openSongPlaylist(playlistsTab()).findViewById(R.id.playlist_song_lv));
    }

    /** A successful reply that lists no songs leaves the playlist's list empty. */
    @Test
    public void songPlaylistWithoutSongsShowsNoRows() throws Exception {
        Activity activity = launch(Activity.class, null);
        // parseSongsResult writes into the static list view of FragmentPlaylistSongs, so one is
        // put there for the call.
        FragmentPlaylistSongs.songsPlaylistView = new ListView(activity);
        AppController.parseSongsResult(activity, "{\"success\": 1, \"songs\": []}", "playlist_songs");
        assertEquals(0, FragmentPlaylistSongs.songsPlaylistView.getAdapter().getCount());
        // The static field is cleared so that later tests do not see this activity's list view.
        FragmentPlaylistSongs.songsPlaylistView = null;
    }

    /** Two playlists of the preset user on the server: 1 "Road Trip" (songs 1, 6), 2 "Chill Albums" (album 3). */
    private void seedPlaylists() throws IOException {
        String uid = AppController.USERID;
        // Type id 1 makes a song playlist and 2 an album playlist, which is why "Road Trip" is
        // absent from the album picker.
        post("tag", "createnewplaylist", "user_id", uid, "playlist_name", "Road Trip", "playlist_type_id", "1");
        post("tag", "createnewplaylist", "user_id", uid, "playlist_name", "Chill Albums", "playlist_type_id", "2");
        // The playlist ids 1 and 2 assume the server held no playlists before; "id" names songs
        // for playlist 1 and an album for playlist 2.
        post("tag", "addtoplaylist", "user_id", uid, "playlist_id", "1", "id", "1");
        post("tag", "addtoplaylist", "user_id", uid, "playlist_id", "1", "id", "6");
        post("tag", "addtoplaylist", "user_id", uid, "playlist_id", "2", "id", "3");
    }

    /** A fresh main screen of a paid user, its Playlists tab tapped and loaded. */
    private static MainActivity playlistsTab() {
        MainActivity main = launchMain();
        assertTrue(waitFor(() -> shows(main, "Road Trip")));
        tap(find(main.findViewById(R.id.tab_layout), "Playlists"));
        // A second of clock lets the tab change finish before the page's rows are searched.
        tick(1000);
        main.findViewById(R.id.mainViewPager).computeScroll(); // what the next frame drawn does: the page slides in
        return main;
    }

    /** Reads (and may change) the server replacement's state with a request of the app's protocol. */
    private JsonObject post(String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        // Arguments are read as name, value pairs and only values are URL encoded; for example
        // ("tag", "getplaylists", "user_id", "7") gives tag=getplaylists&user_id=7, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // setDoOutput turns the request into a POST; reading the input stream sends the body and
        // waits for the reply, which must parse as one JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "functions").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JsonParser().parse(new String(c.getInputStream().readAllBytes(), "UTF-8")).getAsJsonObject();
    }

    /** The field of each object listed under key in a reply. */
    private static List<String> names(JsonObject reply, String key, String field) {
        List<String> names = new ArrayList<>();
        // A reply without the key gives an empty list rather than an exception, as happens once
        // the last playlist is gone.
        for (JsonElement e : reply.has(key) ? reply.getAsJsonArray(key) : new JsonArray()) {
            names.add(e.getAsJsonObject().get(field).getAsString());
        }
        return names;
    }

    /** Taps the song playlist "Road Trip" on the Playlists tab and runs the screen it starts until its songs show. */
    private static AlbumSongsActivity openSongPlaylist(MainActivity main) {
        tap(find(root(main), "Road Trip"));
        AlbumSongsActivity songs = launch(AlbumSongsActivity.class, started(AlbumSongsActivity.class));
        // Ten milliseconds of clock let the new screen's first posted work run before the wait for
        // its rows.
        tick(10);
        assertTrue(waitFor(() -> shows(songs, "Harbour Lights")));
        return songs;
    }

    private static View ancestor(View view, int id) {
        // Walks up through the parents until the id matches, so the view must lie under one with
        // that id, as the playlist rows do.
        return view.getId() == id ? view : ancestor((View) view.getParent(), id);
    }

    /** The next activity or service of this class that the app started. */
    private static Intent started(Class<?> component) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        // Services and activities are read from separate queues; intents of other components
        // popped on the way are dropped for good, and null comes back when none matches.
        do {
            next = Service.class.isAssignableFrom(component) ? app.getNextStartedService() : app.getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(component.getName()));
        return next;
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The topmost window, e.g. a popup menu. */
    private static View top() {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        // The last name registered with the window manager is the most recently added window, so a
        // popup or dialog opened last is returned over the activity.
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    /** The shown text view under root holding exactly this text, or null. */
    private static View find(View root, String text) {
        // A hidden view is skipped along with its whole subtree, so rows on a hidden page are
        // never matched.
        if (!root.isShown()) {
            return null;
        }
        // contentEquals accepts any CharSequence the view holds, styled text included, and the
        // whole text must match.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The search goes depth first in child order, so the first match in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger on the middle of the view, in its window: down, moved by dx (in steps), up after held ms. */
    private static void touch(View view, float dx, long held) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The coordinates are the view's centre in its window, because the events go to the
        // window's root view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The clock runs for the held time between down and the first move, which is what turns a
        // 1000 ms hold into a long press.
        tick(held);
        // A drag is split into ten even moves 10 ms apart; with dx of -540, each step goes 54
        // pixels further left, ending 540 left of the start, and a zero dx sends no moves.
        for (int step = 1; dx != 0 && step <= 10; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + held + 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 10, y, 0));
        }
        // The up comes 120 ms after the hold, 20 ms after the last move, at the full offset.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + held + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Half a second of clock afterwards lets click handling, animations and posted work run
        // before the caller checks the result.
        tick(500);
    }

    private static void tap(View view) {
        touch(view, 0, 0);
    }

    private static void longPress(View view) {
        touch(view, 0, 1000);
    }

    private static void swipeLeft(View view) {
        touch(view, -view.getRootView().getWidth() / 2f, 0);
    }
}
