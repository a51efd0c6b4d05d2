package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.SeekBar;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.activities.NowPlayingActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Job: play a song from an album's list; the controllers, the notification and the idle alarm drive it. */
public class PlaybackTest extends PlayerTestCase {

    private static Notification notification() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ThePlugService.NOTIFICATION_ID);
    }

    /** Taps the notification's button of this title. */
    private static void tapNotification(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (action.title.equals(title)) {
                action.actionIntent.send();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    private static void seek(SeekBar seekBar, int position) {
        seekBar.setProgress(position);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
    }

    private MainActivity playTakeOffAndGoBack() {
        tap(openRunwayMixes(), "Take Off");
        until(() -> plays(1));
        MainActivity main = (MainActivity) back();
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        return main;
    }

    /** Users without the ad-free edition get the drawer's controller only. */
    @Test
    public void songStreamsAndTheDrawerControllerDrivesIt() {
        AlbumSongsActivity album = openRunwayMixes();
        tap(album, "Take Off");
        until(() -> plays(1));
        assertEquals("Take Off", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("DJ Tarmac", notification().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(album.findViewById(R.id.controlView).isShown());
        MainActivity main = (MainActivity) back();
        assertNull(main.findViewById(R.id.mControlView));
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        until(() -> shows(main, "Take Off · DJ Tarmac"));
        assertEquals("0:00", text(main, R.id.songDuration));
        assertEquals("0:01", text(main, R.id.tLength));
        // the end of a track plays the next
        until(() -> plays(2) && shows(main, "Cruising Altitude · DJ Tarmac"));

        main.findViewById(R.id.btnPause).performClick();
        until(() -> streams(2, State.PAUSED));
        main.findViewById(R.id.btnPause).performClick();
        until(() -> plays(2));
        main.findViewById(R.id.btnPrev).performClick();
        until(() -> plays(1));
        main.findViewById(R.id.btnNext).performClick();
        until(() -> plays(2));
        // repeat, tapped while paused once the screen came back from an album
        main.findViewById(R.id.btnPause).performClick();
        until(() -> streams(2, State.PAUSED));
        tap(main, "Runway Mixes");
        follow(AlbumSongsActivity.class);
        back().findViewById(R.id.btnRepeat).performClick();
        until(() -> AppController.repeatOnce);
    }

    /** Ad-free users also get the album screen's controller, with a seek bar. */
    @Test
    public void paidUsersAlbumControllerDrivesTheService() throws Exception {
        payingUser();
        AlbumSongsActivity album = openRunwayMixes();
        tap(album, "Take Off");
        until(() -> plays(1) && text(album, R.id.scrollingTicker).equals("Take Off · DJ Tarmac"));
        SeekBar seekBar = album.findViewById(R.id.seekBar);
        assertTrue(seekBar.isShown());
        assertEquals(1000, seekBar.getMax());
        assertEquals("0:01", text(album, R.id.tLength));
        until(() -> seekBar.getProgress() >= 500);

        album.findViewById(R.id.btnPlayPause).performClick();
        until(() -> streams(1, State.PAUSED));
        album.findViewById(R.id.btnPlayPause).performClick();
        until(() -> plays(1));
        album.findViewById(R.id.forward).performClick();
        until(() -> plays(2));
        album.findViewById(R.id.rewind).performClick();
        until(() -> plays(1));
        seek(seekBar, 900);
        until(() -> player().getCurrentPosition() >= 900);

    }

    /** Repeat on the album screen's controller goes once, all, off. */
    @Test
    public void paidUsersRepeatGoesOnceAllOff() throws Exception {
        // songs longer than the one second the service plays the list's first, muted, after the end
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        payingUser();
        AlbumSongsActivity album = openRunwayMixes();
        tap(album, "Take Off");
        until(() -> plays(1) && player().getCurrentPosition() >= 1500);
        // once: the track plays again
        album.findViewById(R.id.btnRepeat).performClick();
        until(() -> plays(1) && player().getCurrentPosition() < 500);
        // all: after the last track the list plays on from its first
        album.findViewById(R.id.btnRepeat).performClick();
        album.findViewById(R.id.forward).performClick();
        album.findViewById(R.id.forward).performClick();
        until(() -> plays(3));
        until(() -> plays(0));
        until(() -> plays(1));
        // off: after the last track the first waits, paused
        album.findViewById(R.id.btnRepeat).performClick();
        album.findViewById(R.id.forward).performClick();
        album.findViewById(R.id.forward).performClick();
        until(() -> plays(3));
        until(() -> streams(0, State.PAUSED));
        run(1500);
        assertTrue(streams(0, State.PAUSED));
    }

    @Test
    public void notificationButtonsDriveTheService() throws Exception {
        tap(openRunwayMixes(), "Take Off");
        until(() -> plays(1));
        tapNotification("Pause");
        until(() -> streams(1, State.PAUSED));
        tapNotification("Play");
        until(() -> plays(1));
        tapNotification("Next");
        until(() -> plays(2));
        tapNotification("Previous");
        until(() -> plays(1));
        Intent tapped = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(NowPlayingActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("Take Off", tapped.getStringExtra("name"));
        tapNotification("Stop");
        until(() -> service == null);
        assertNull(notification());
        assertEquals("Take Off", AppController.playingSQLiteDatabase.getPlayed().get("name"));
    }

    /** A pause sets a one-hour alarm that stops the service; the ad-free home controller resumes from now_playing.db. */
    @Test
    public void idleAlarmStopsTheServiceAndTheControllerResumesTheSavedTrack() throws Exception {
        payingUser();
        AlbumSongsActivity album = openRunwayMixes();
        tap(album, "Take Off");
        until(() -> plays(1) && player().getCurrentPosition() >= 500);
        album.findViewById(R.id.btnPlayPause).performClick();
        until(() -> streams(1, State.PAUSED));
        int pausedAt = player().getCurrentPosition();
        assertEquals(String.valueOf(pausedAt), AppController.playingSQLiteDatabase.getPlayed().get("counter"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(3600000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 100);
        // when it goes off, the system hands its broadcast to the receiver it names
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        ((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).newInstance())
                .onReceive(RuntimeEnvironment.getApplication(), fired);
        until(() -> service == null);
        assertNull(notification());

        MainActivity main = open(MainActivity.class, null);
        assertTrue(main.findViewById(R.id.mControlView).isShown());
        assertEquals("Take Off · DJ Tarmac", text(main, R.id.MscrollingTicker));
        assertEquals(pausedAt, ((SeekBar) main.findViewById(R.id.MseekBar)).getProgress());
        main.findViewById(R.id.MbtnPlayPause).performClick();
        until(() -> plays(1));
        assertTrue(player().getCurrentPosition() >= pausedAt);
        seek(main.findViewById(R.id.MseekBar), 950);
        until(() -> player().getCurrentPosition() >= 950);
    }

    /** The media server dies mid-stream: the service goes on with the next track. */
    @Test
    public void streamErrorMovesOnToTheNextTrack() {
        DataSource takeOff = DataSource.toDataSource(server.baseUrl()
                + "songs/DJ%20Tarmac/Runway%20Mixes%20(2022)/02-dj_tarmac-take_off.wav");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (source.equals(takeOff)) {
                clip.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            }
            return clip;
        });
        tap(openRunwayMixes(), "Take Off");
        until(() -> "MEDIA ERROR SERVER DIED 0".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> plays(2));
    }

    /** Offline, next is refused and the end of the track pauses, saved, instead of streaming on. */
    @Test
    public void offlineTheTrackEndPausesAndSkipsAreRefused() throws Exception {
        MainActivity main = playTakeOffAndGoBack();
        setOnline(false);
        main.findViewById(R.id.btnNext).performClick();
        until(() -> "An internet connection is needed".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> streams(1, State.PAUSED));
        assertEquals("Take Off", AppController.playingSQLiteDatabase.getPlayed().get("name"));
    }

    /** A client that binds to the service and lets go leaves the song playing under its notification. */
    @Test
    public void unbindingLeavesTheSongPlaying() throws Exception {
        tap(openRunwayMixes(), "Take Off");
        until(() -> plays(1));
        service.bind().unbind();
        assertTrue(plays(1));
        tapNotification("Pause");
        until(() -> streams(1, State.PAUSED));
    }

    /** Stop after a pause releases both players and the one media session that every command went to. */
    @Test
    public void stopAfterAPauseReleasesThePlayersAndTheSession() throws Exception {
        tap(openRunwayMixes(), "Take Off");
        until(() -> plays(1));
        MediaPlayer first = player(), second = ReflectionHelpers.getField(service.get(), "mediaPlayer2");
        MediaSession session = ReflectionHelpers.getField(service.get(), "mSession");
        tapNotification("Pause");
        until(() -> streams(1, State.PAUSED));
        tapNotification("Stop");
        until(() -> service == null);
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(State.END, shadowOf(second).getState());
        assertNull(ReflectionHelpers.getField(session, "mCallback"));
    }

    /** After an unknown media error the next track still pauses when another app takes the audio focus. */
    @Test
    public void focusLossPausesAfterAStreamError() {
        tap(openRunwayMixes(), "Take Off");
        until(() -> plays(1));
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        until(() -> plays(2));
        ShadowAudioManager audio = shadowOf((AudioManager) service.get().getSystemService(Context.AUDIO_SERVICE));
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        until(() -> streams(2, State.PAUSED));
    }

    /** Another app takes the audio focus for good: the song pauses, and play asks for the focus again. */
    @Test
    public void playAfterAFocusLossAsksForTheFocusAgain() throws Exception {
        tap(openRunwayMixes(), "Take Off");
        until(() -> plays(1));
        ShadowAudioManager audio = shadowOf((AudioManager) service.get().getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioManager.AudioFocusRequest held = audio.getLastAudioFocusRequest();
        held.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        until(() -> streams(1, State.PAUSED));
        tapNotification("Play");
        until(() -> plays(1));
        assertNotSame(held, audio.getLastAudioFocusRequest());
    }

    /** The voice tag at 40 % of a track plays once, not anew at each poll within that percent. */
    @Test
    public void adlibAtFortyPercentPlaysOnce() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        tap(openRunwayMixes(), "Take Off");
        until(() -> plays(1) && player().getCurrentPosition() >= 9000);
        Set<Object> adlibs = Collections.newSetFromMap(new IdentityHashMap<>());
        while (player().getCurrentPosition() < 15000) {
            adlibs.add(ReflectionHelpers.getField(service.get(), "mPlayer"));
            run(10);
        }
        assertEquals(2, adlibs.size()); // the one of the start, the one at 40 %
    }

    /** Over a slow network the saved track resumes at its place without holding up the phone meanwhile. */
    @Test
    public void savedTrackResumesWithoutHoldingUpThePhone() throws Exception {
        payingUser();
        tap(openRunwayMixes(), "Take Off");
        until(() -> plays(1) && player().getCurrentPosition() >= 500);
        tapNotification("Pause");
        until(() -> streams(1, State.PAUSED));
        int pausedAt = player().getCurrentPosition();
        tapNotification("Stop");
        until(() -> service == null);
        DataSource takeOff = DataSource.toDataSource(server.baseUrl()
                + "songs/DJ%20Tarmac/Runway%20Mixes%20(2022)/02-dj_tarmac-take_off.wav");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, source.equals(takeOff) ? 5000 : 0));
        open(MainActivity.class, null).findViewById(R.id.MbtnPlayPause).performClick();
        long tapped = SystemClock.uptimeMillis();
        deliver();
        assertTrue(SystemClock.uptimeMillis() - tapped < 1000);
        until(() -> plays(1));
        assertTrue(player().getCurrentPosition() >= pausedAt);
    }
}
