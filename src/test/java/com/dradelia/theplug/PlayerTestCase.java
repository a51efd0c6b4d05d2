package com.dradelia.theplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Hosts ThePlugService as the phone does: the first intent sent to it creates it, every intent is
 * handed on to it, a stop destroys it. The phone reports music while one of the app's players plays.
 */
@Config(shadows = {PlayerTestCase.PhoneAudio.class, PlayerTestCase.PhoneSession.class, PlayerTestCase.PhoneControls.class})
public abstract class PlayerTestCase extends AppTestCase {

    private static final List<MediaPlayer> players = new ArrayList<>();
    private static MediaSession session;
    private static final String[] TRACKS = {"01-dj_tarmac-taxi", "02-dj_tarmac-take_off",
            "03-dj_tarmac-cruising_altitude", "04-dj_tarmac-touchdown"};
    protected ServiceController<ThePlugService> service;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Implements(AudioManager.class)
    public static class PhoneAudio extends ShadowAudioManager {
        @Implementation
        protected boolean isMusicActive() {
            for (MediaPlayer player : players) {
                if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The system routes a controller's commands to the session's callback (the app has one session). */
    @Implements(MediaSession.class)
    public static class PhoneSession extends ShadowMediaSession {
        @RealObject
        private MediaSession real;

        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            session = real;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class PhoneControls {
        @Implementation
        protected void play() {
            send("onPlay");
        }

        @Implementation
        protected void pause() {
            send("onPause");
        }

        @Implementation
        protected void stop() {
            send("onStop");
        }

        @Implementation
        protected void skipToNext() {
            send("onNext");
        }

        @Implementation
        protected void skipToPrevious() {
            send("onPrevious");
        }

        private static void send(String command) {
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), command,
                    ClassParameter.from(String.class, "com.dradelia.theplug"),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        }
    }

    @Before
    public void watchPlayers() {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The app leaves the screen and the process ends: the next test starts as a new process would. */
    @After
    public void closeApp() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            (i == screens.size() - 1 ? screens.get(i).pause() : screens.get(i)).stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        AppController.repeatOnce = AppController.repeatAll = AppController.shuffleTracks = false;
        AppController.COUNTER = 0;
        AppController.SONG_LENGTH = -1;
    }

    /** Hands the intents the app sent to ThePlugService on to it, and stops it when asked. */
    protected void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivityManager activities = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!intent.getComponent().getClassName().equals(ThePlugService.class.getName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(ThePlugService.class, intent).create();
                service.get().onBufferingUpdate(null, 100); // the phone's streams arrive buffered
                ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                running.service = new ComponentName(app, ThePlugService.class);
                activities.setServices(Collections.singletonList(running));
            }
            service.withIntent(intent).startCommand(0, 0);
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
            activities.setServices(Collections.emptyList());
        }
    }

    /** Runs the phone (network replies, clock, service intents) until done; fails after 30 s. */
    protected void until(BooleanSupplier done) {
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; ) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("not reached");
    }

    /** Lets the phone run for a while, as a user's next tap comes a moment after the last. */
    protected void run(int millis) {
        for (int time = 0; time < millis; time += 10) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The service's player. */
    protected MediaPlayer player() {
        return ReflectionHelpers.getField(service.get(), "mediaPlayer");
    }

    /** Whether the service's player, in this state, has the server's file of this Runway Mixes track (0 to 3). */
    protected boolean streams(int track, ShadowMediaPlayer.State state) {
        ShadowMediaPlayer player = player() == null ? null : shadowOf(player());
        return player != null && player.getState() == state && player.getDataSource().equals(DataSource.toDataSource(
                server.baseUrl() + "songs/DJ%20Tarmac/Runway%20Mixes%20(2022)/" + TRACKS[track] + ".wav"));
    }

    protected boolean plays(int track) {
        return service != null && streams(track, ShadowMediaPlayer.State.STARTED);
    }

    /** Opens the activity over the one on screen, which pauses. */
    protected <T extends Activity> T open(Class<T> activity, Intent intent) {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause();
        }
        ActivityController<T> screen = Robolectric.buildActivity(activity, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Opens the activity that the one on screen started. */
    protected <T extends Activity> T follow(Class<T> activity) {
        return open(activity, shadowOf(screens.get(screens.size() - 1).get()).getNextStartedActivity());
    }

    /** Closes the screen on top; the one below comes back. */
    protected Activity back() {
        screens.remove(screens.size() - 1).pause().stop().destroy();
        return screens.get(screens.size() - 1).resume().get();
    }

    /** The main screen, then the album Runway Mixes with its songs. */
    protected AlbumSongsActivity openRunwayMixes() {
        MainActivity main = open(MainActivity.class, null);
        until(() -> shows(main, "Runway Mixes"));
        tap(main, "Runway Mixes");
        AlbumSongsActivity album = follow(AlbumSongsActivity.class);
        until(() -> shows(album, "Take Off"));
        return album;
    }

    /** A logged-in user who bought the ad-free edition. */
    protected void payingUser() throws Exception {
        logIn(open(MainActivity.class, null), EMAIL, PASSWORD);
        payForAdFree();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the shown text, as a finger on its row does. */
    protected static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
