/*
 * Checks that the toolbar's media route item casts the song playing locally, from the album
 * screen, the now-playing screen and the main screen in turn. The PlayServices shadow makes
 * GoogleApiAvailability report success so the Cast framework can start under Robolectric, and
 * sessions() reads the shared CastContext's SessionManager. castTakeOff holds the steps common to
 * all three screens: tap the route item, wait for the session and its media, check the media's URL
 * and metadata, run the screen's own check, then tap again and wait until the session ends.
 * Casting leaves local playback paused, so the test resumes it before each next screen.
 */
package com.dradelia.theplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.activities.NowPlayingActivity;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** Job: casting the playing song to the Cast stand-in's device, from each screen's route button. */
@Config(shadows = CastTest.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class CastTest extends PlayerTestCase {

    /** This phone has Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Returned for every context, so each availability check made during these tests
            // passes.
            return ConnectionResult.SUCCESS;
        }
    }

    private static SessionManager sessions() {
        return CastContext.getSharedInstance(null).getSessionManager();
    }

    /** Taps the route button: local playback of Take Off pauses and the device gets the song; again, the session ends. */
    private void castTakeOff(Activity screen, Runnable whileCasting) {
        run(500); // the service's progress reaches the screen
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.media_route_menu_item, 0);
        // The route tap is answered asynchronously, so the paused local player, the session and
        // the media loaded on its remote client are polled together.
        until(() -> streams(1, State.PAUSED) && sessions().getCurrentCastSession() != null
                && sessions().getCurrentCastSession().getRemoteMediaClient().getMediaInfo() != null);
        MediaInfo media = sessions().getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        // The content id is the song's server URL, with spaces in folder and artist names encoded
        // as %20 and parentheses left as they are.
        assertEquals(server.baseUrl() + "songs/DJ%20Tarmac/Runway%20Mixes%20(2022)/02-dj_tarmac-take_off.wav",
                media.getContentId());
        assertEquals("Take Off", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("DJ Tarmac", media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("Runway Mixes", media.getMetadata().getString(MediaMetadata.KEY_ALBUM_TITLE));
        // The first metadata image is the album cover, served from the server's covers folder.
        assertEquals(server.baseUrl() + "covers/runway_mixes.png", media.getMetadata().getImages().get(0).getUrl().toString());
        whileCasting.run();
        toolbar.getMenu().performIdentifierAction(R.id.media_route_menu_item, 0);
        // A second tap on the same item ends the session, which is polled until the manager
        // reports none.
        until(() -> sessions().getCurrentCastSession() == null);
    }

    @Test
    public void routeButtonCastsThePlayingSongFromEachScreen() {
        // Every data source reports a 60 000 ms length and no preparation delay, so Take Off is
        // still playing through each cast check.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        logIn(open(MainActivity.class, null), EMAIL, PASSWORD);
        AlbumSongsActivity album = openRunwayMixes();
        tap(album, "Take Off");
        // Index 1 is Take Off's place in Runway Mixes.
        until(() -> plays(1));
        castTakeOff(album, () -> { });

        NowPlayingActivity now = open(NowPlayingActivity.class, null);
        // Casting left local playback paused, so play/pause here resumes it before the next cast.
        now.findViewById(R.id.btnPlayPause).performClick();
        until(() -> plays(1));
        castTakeOff(now, () -> { });

        back();
        // The second back returns from the album screen to the main screen.
        MainActivity main = (MainActivity) back();
        main.findViewById(R.id.btnPause).performClick();
        until(() -> plays(1));
        // While the session lasts, the main screen hides its floating menu button; the assertion
        // after castTakeOff shows it returns once the session ends.
        castTakeOff(main, () -> assertFalse(main.findViewById(R.id.fb_main_menu).isShown()));
        assertTrue(main.findViewById(R.id.fb_main_menu).isShown());
    }
}
