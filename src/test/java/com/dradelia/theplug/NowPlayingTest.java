/*
 * Tests the now-playing screen against the playback service: its queue and header, shuffle,
 * play/pause, skipping, seeking and repeat, plus the cases of no queue and an empty queue. Most
 * tests start with playTakeOffAndOpenNowPlaying, which plays Take Off from Runway Mixes, goes back
 * to the main screen and opens now-playing from the drawer controller's cover. queue reads song
 * names from the rows the list has laid out, and tests poll it with until because the service
 * updates the screen asynchronously. The tall-screen qualifier lets all four rows fit, so
 * getChildCount covers the whole queue.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.activities.NowPlayingActivity;
import com.dradelia.theplug.app.AppController;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Job: the now-playing screen: the queue, its header, shuffle and the controls. */
@Config(qualifiers = "h1024dp")
public class NowPlayingTest extends PlayerTestCase {

    /**
     * Runway Mixes in track order; indexes into this list are the track numbers passed to plays.
     */
    private static final List<String> ALBUM = Arrays.asList("Taxi", "Take Off", "Cruising Altitude", "Touchdown");

    /** Plays Take Off from its album, goes home and taps the cover in the drawer's controller. */
    private NowPlayingActivity playTakeOffAndOpenNowPlaying() {
        tap(openRunwayMixes(), "Take Off");
        until(() -> plays(1));
        MainActivity main = (MainActivity) back();
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        until(() -> shows(main, "Take Off · DJ Tarmac"));
        main.findViewById(R.id.albumImageController).performClick();
        return follow(NowPlayingActivity.class);
    }

    /** The song names the queue shows, and which of them is marked as playing. */
    private static List<String> queue(NowPlayingActivity now, boolean playing) {
        ListView list = now.findViewById(R.id.now_playlist_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // With playing set, only rows whose playing icon is visible count, so a correct queue
            // gives exactly one name.
            if (!playing || list.getChildAt(i).findViewById(R.id.imgbtn_playing).getVisibility() == View.VISIBLE) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_song_name)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void showsTheQueueUnderItsHeaderAndPlaysATappedSong() throws Exception {
        NowPlayingActivity now = playTakeOffAndOpenNowPlaying();
        until(() -> queue(now, false).equals(ALBUM) && queue(now, true).equals(Arrays.asList("Take Off")));
        assertEquals("Take Off · DJ Tarmac", text(now, R.id.song_artist));
        // The header shows the song count and the total length: four songs adding up to 4 seconds.
        assertEquals("4 songs · 0:04", text(now, R.id.playingListDetails));
        // the cover is the album's image from the server (its placeholder is larger)
        int coverWidth = ImageIO.read(new File("stubs/server/files/covers/runway_mixes.png")).getWidth();
        ImageView cover = now.findViewById(R.id.headerImg);
        // Polled until the header bitmap has the file's width, meaning the server's cover has
        // replaced the larger placeholder.
        until(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == coverWidth);

        // Touchdown is index 3 in the album, which is what plays(3) waits for.
        tap(now, "Touchdown");
        until(() -> plays(3) && text(now, R.id.song_artist).equals("Touchdown · DJ Tarmac")
                && queue(now, true).equals(Arrays.asList("Touchdown")));
    }

    /** Shuffle plays the queue in a new order from its top; again, it goes back to name order. */
    @Test
    public void shuffleReordersTheQueueAndPlaysFromItsTop() {
        NowPlayingActivity now = playTakeOffAndOpenNowPlaying();
        // Shuffle reorders the queue and restarts playback from its new top row.
        now.findViewById(R.id.shuffle).performClick();
        until(() -> queue(now, false).size() == 4);
        List<String> shuffled = queue(now, false);
        assertTrue(shuffled.containsAll(ALBUM));
        assertTrue(AppController.shuffleTracks);
        // The first two shuffled rows must play in that order, each mapped back to its album
        // index.
        until(() -> plays(ALBUM.indexOf(shuffled.get(0))));
        until(() -> plays(ALBUM.indexOf(shuffled.get(1))));

        now.findViewById(R.id.shuffle).performClick();
        // Turning shuffle off sorts the queue by name and plays its top row, Cruising Altitude,
        // which is index 2 in ALBUM.
        until(() -> plays(2));
        assertEquals(Arrays.asList("Cruising Altitude", "Take Off", "Taxi", "Touchdown"), queue(now, false));
        assertFalse(AppController.shuffleTracks);
        assertTrue(shufflesOnce(now.findViewById(R.id.shuffle), now.findViewById(R.id.now_playlist_listview)));
    }

    @Test
    public void controlsDriveTheService() {
        NowPlayingActivity now = playTakeOffAndOpenNowPlaying();
        // The length field shows 0:01, Take Off's length.
        until(() -> plays(1) && text(now, R.id.tLenght).equals("0:01"));
        now.findViewById(R.id.btnPlayPause).performClick();
        until(() -> streams(1, State.PAUSED));
        now.findViewById(R.id.btnPlayPause).performClick();
        until(() -> plays(1));
        now.findViewById(R.id.forward).performClick();
        until(() -> plays(2));
        now.findViewById(R.id.rewind).performClick();
        until(() -> plays(1));
        SeekBar seekBar = now.findViewById(R.id.trackSeekBar);
        // Setting progress from code reports fromUser as false to the listener, so the listener is
        // called directly with true, as a user's drag would; the check below reads the player's
        // position in milliseconds.
        seekBar.setProgress(900);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 900, true);
        until(() -> player().getCurrentPosition() >= 900);
        // repeat goes once, all, off, as the service reports it back; each tap comes a moment after the last
        now.findViewById(R.id.repeat).performClick();
        until(() -> AppController.repeatOnce);
        run(200);
        now.findViewById(R.id.repeat).performClick();
        until(() -> AppController.repeatAll && !AppController.repeatOnce);
        run(200);
        now.findViewById(R.id.repeat).performClick();
        until(() -> !AppController.repeatAll && !AppController.repeatOnce);
    }

    @Test
    public void withNothingQueuedItSaysSoAndGoesHome() {
        // Nothing has been played or stored in this test, so the screen finds no queue, shows a
        // toast and starts the main screen.
        NowPlayingActivity now = open(NowPlayingActivity.class, null);
        assertEquals("No item in the now playing list", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(now).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void songAddedToTheQueueComesAndGoesOnce() {
        NowPlayingActivity now = playTakeOffAndOpenNowPlaying();
        until(() -> queue(now, false).equals(ALBUM));
        addAndRemoveFirst(now.findViewById(R.id.now_playlist_listview));
    }

    @Test
    public void anEmptyQueueShowsNoRows() {
        // Unlike the no-queue case above, an empty stored queue keeps the screen open with zero
        // counts.
        AppController.nowPlayingPrefs.storeAudio(new ArrayList<>());
        NowPlayingActivity now = open(NowPlayingActivity.class, null);
        assertEquals("0 songs · 0:00", text(now, R.id.playingListDetails));
    }

    @Test
    public void aShorterFilterBringsTheQueueBack() {
        NowPlayingActivity now = playTakeOffAndOpenNowPlaying();
        until(() -> queue(now, false).equals(ALBUM));
        // The filter is reached through the activity's static adapter rather than a search box.
        NowPlayingActivity.nowPlayingAdapter.getFilter().filter("tak");
        until(() -> queue(now, false).equals(Arrays.asList("Take Off")));
        // The shorter query must filter the full queue again, not the last result. It keeps names
        // that start with t regardless of case, so Cruising Altitude, which only contains a t,
        // stays out.
        NowPlayingActivity.nowPlayingAdapter.getFilter().filter("t");
        until(() -> queue(now, false).equals(Arrays.asList("Taxi", "Take Off", "Touchdown")));
    }
}
