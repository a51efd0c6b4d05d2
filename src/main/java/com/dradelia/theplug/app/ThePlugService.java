/*
 * Streams songs from a list held in memory through one main MediaPlayer, as an Android service
 * that can be both started and bound. Commands arrive as intents from notification buttons, from a
 * MediaSession on API 21+, or from bound clients. A start intent with extras but no action loads
 * the song list and position. It then either resumes a saved track directly or runs
 * playbackServiceCheck, which sends an HTTP HEAD request off the main thread before playSong
 * prepares the stream. When preparation finishes, playMedia starts playback under audio focus,
 * plays a short bundled clip, posts the foreground notification and saves the current track into
 * the playing table. A 100 ms handler loop broadcasts progress, and each pause schedules an alarm
 * one hour ahead that the next start cancels.
 */
package com.dradelia.theplug.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Rating;
import android.media.RingtoneManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.activities.NowPlayingActivity;
import com.dradelia.theplug.databases.SQLite_Playing;
import com.dradelia.theplug.databases.SQLite_Settings;
import com.dradelia.theplug.databases.SQLite_Users;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Song;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class ThePlugService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {
    public static final String THE_PLUG_SERVICE_TAG = ThePlugService.class.getSimpleName();
    /**
     * Action of the broadcast that carries seek requests in a seekpos extra. broadcastReceiver is
     * registered for it in onStartCommand.
     */
    public static final String BROADCAST_SEEKBAR = "com.dradelia.theplug.sendseekbar";
    /**
     * One ID is shared by notify, startForeground and cancelNotification, so each rebuild replaces
     * the same notification rather than adding another.
     */
    public static final int NOTIFICATION_ID = 1010;
    /**
     * Action of the buffering-state broadcast, whose extra is "1" while a stream prepares, "0"
     * once it is prepared and "2" to reset the play/stop button.
     */
    public static final String BROADCAST_BUFFER = "com.dradelia.theplug.broadcastbuffer";
    // MediaSession
    private MediaSessionManager mManager;
    /**
     * Created once, lazily, in onStartCommand on API 21+. handleIntent sends play, pause, skip and
     * stop through mController, so they reach this session's callback.
     */
    private MediaSession mSession;
    private MediaController mController;

    /**
     * Kept as a field because the Picasso target in showNotification writes the loaded artwork
     * into this view after the method has returned.
     */
    RemoteViews smallViews;
    /**
     * Held so that the image-load callback can rebuild the same custom notification once artwork
     * arrives.
     */
    NotificationCompat.Builder statusBuilder;

    /**
     * Read from default preferences in onCreate and again on every onStartCommand.
     */
    boolean ad_free;

    // SETTINGS TABLE
    int SETTINGS_REMOTE_VIEW;
    /**
     * Parsed from the settings table together with SETTINGS_REMOTE_VIEW. Both stay 0 when the
     * table is empty. 0 lets playAdlib play clips, and SETTINGS_REMOTE_VIEW 0 selects the
     * MediaStyle notification on API 21+.
     */
    int SETTINGS_DISABLE_ADLIB;
    private SQLite_Users usersSQLiteDatabase;
    private SQLite_Settings settingsSQLiteDatabase;
    private SharedPreferences defaultSharedPrefs;
    /**
     * Picasso keeps only a weak reference to a Target, so the field keeps the callback reachable
     * until the image load finishes.
     */
    Target mTarget, lockTarget;
    /**
     * Index of the current track in songArrayList. playNext, playPrev and createNextMediaPlayer
     * wrap it back into 0..size-1.
     */
    private int POSITION;
    /**
     * Comes from the start extras. It is compared with paused_key and "FAV_LIST_ADAPTER" and is
     * echoed in the buffering and progress broadcasts.
     */
    private String adapter;
    private int itemCount;
    private String playlistName;
    private int playlist_ID;
    private String songURL, songTitle, albumName, artistName;
    private int songLength;
    private int albumID;
    private int albumLength;
    private int songID, albumNdisc;
    private String albumGenre;
    private String albumImage;
    private String albumFile;
    private String albumYear;
    /**
     * The streaming player that every listener callback refers to. onError replaces it through
     * newMediaPlayer, and stopMedia can leave it null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Receives the next track in createNextMediaPlayer and is chained with setNextMediaPlayer, so
     * it starts as soon as the main player completes.
     */
    private MediaPlayer mediaPlayer2;
    /**
     * Plays the short bundled clips alongside the main stream. playAdlib releases it before each
     * new clip.
     */
    private MediaPlayer mPlayer;
    /**
     * isLoggedIn decides whether a completed track is also counted against the user.
     */
    private SessionManager session;
    /**
     * Position and duration in milliseconds. They are refreshed on each progress poll and on each
     * notification build.
     */
    private int mediaPosition;
    private int mediaMax;
    /**
     * Whole percent of the track at the last UI poll, so the 40 % and 80 % adlibs play on reaching
     * it only.
     */
    private int mediaPercent;
    /**
     * Saved position of a resumed track, where onPrepared seeks to. 0 when no resume is pending.
     */
    private int resumePosition;
    /**
     * Last percentage reported by onBufferingUpdate. playMedia starts nothing while it is 0.
     * Nothing resets it between tracks, so a later track starts with the previous track's value.
     */
    private int bufferingLevel;
    /**
     * True after a user pause, a headset unplug or pauseState. The focus listener resumes, pauses
     * or ducks only while it is false.
     */
    private boolean pausedState = false;
    /**
     * Cached result of the last focus request. It is cleared in abandonAudioFocus and on a
     * permanent focus loss.
     */
    private boolean mAudioFocusGranted = false;
    /**
     * Deserialized from the start extras. Every navigation method indexes it, so a start intent
     * carrying it must arrive before any skip or completion.
     */
    private ArrayList<Song> songArrayList;
    /**
     * A Handler created without a Looper binds to the thread that builds the service, so the
     * progress loop and the delayed stops run there.
     */
    private final Handler handler = new Handler();
    /**
     * These intents are reused for every send. putExtra overwrites the same key each time, so an
     * intent carries the latest state and not a history.
     */
    private Intent bufferIntent, clearRepeatIntent, stopIntent, seekIntent, pauseIntent, playIntent, previousIntent, forwardIntent, shuffleIntent, repeatBroadcastIntent, repeatIntent, repeatAllIntent;
    /**
     * Starts at 1. The headset receiver switches on it after every headset intent, so 0 keeps
     * pausing until a plug-in sets it back to 1.
     */
    private int headsetSwitch = 1;
    private Context context;
    private Random random;
    private int audioIndex = -1;
    /**
     * Toggled by the shuffle action. Only a playNext call that does not wrap past the end of the
     * list uses it.
     */
    private boolean shuffleTracks = false;
    /**
     * repeatOnce and repeatAll are never set together by the shown actions: each repeat action
     * sets one flag and clears the other.
     */
    private boolean repeatOnce = false;
    private boolean repeatAll = false;
    /**
     * Set when playNext or createNextMediaPlayer wraps to index 0 without repeat-all. playMedia
     * then starts that first track at volume 0 and pauses it a second later.
     */
    private boolean lastSong = false;
    /**
     * Posts itself again every 100 ms, so the loop runs until removeCallbacks is called, as
     * setupHandler, updateSeekPos and onDestroy do.
     */
    private final Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            LogMediaPosition();
            handler.postDelayed(this, 100);
        }
    };
    /**
     * Registered in onStartCommand for BROADCAST_SEEKBAR. It turns each seek request into a seek
     * on the main player.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSeekPos(intent);
        }
    };
    /**
     * headsetConnected starts false and changes only on a real state change.
     */
    private final BroadcastReceiver headsetReciever = new BroadcastReceiver() {
        private boolean headsetConnected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current state
            // at once. A state of 0 on a fresh receiver matches neither branch and leaves
            // headsetSwitch at 1. A later plug-in sets it to 1, and an unplug sets it to 0, which
            // pauses playback below.
            if (intent.hasExtra("state")) {
                if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                    headsetConnected = false;
                    headsetSwitch = 0;
                } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                    headsetConnected = true;
                    headsetSwitch = 1;
                }
            }
            // Runs after every headset intent, not only on changes. While the switch is 0, each
            // further intent calls headsetDisconnected again, which pauses only if something is
            // playing.
            switch (headsetSwitch) {
                case 0:
                    headsetDisconnected();
                    break;
                case 1:
                    break;
            }
        }
    };
    private final IBinder musicBind = new MusicBinder();

    /**
     * Shares the preference and settings loading with onStartCommand, which repeats it on every
     * start. Both parseInt calls need the settings row to hold both keys as integer strings
     * whenever the map is non-empty.
     */
    @Override
    public void onCreate() {
        //create the service
        context = getApplicationContext();
        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The notification choice in playMedia and the pause paths reads SETTINGS_REMOTE_VIEW, not
        // this preference.
        AppController.prefUseRemoteView = defaultSharedPrefs.getBoolean(getString(R.string.key_remote_view_notification), false);
        ad_free = defaultSharedPrefs.getBoolean(getString(R.string.key_adfree), false);

        settingsSQLiteDatabase = new SQLite_Settings();
        HashMap<String, String> settings = settingsSQLiteDatabase.getSettings();
        if (!settings.isEmpty()) {
            SETTINGS_REMOTE_VIEW = Integer.parseInt(settings.get("key_remote_view_notification"));
            SETTINGS_DISABLE_ADLIB = Integer.parseInt(settings.get("key_disable_adlib"));
        }

        // Song and artwork URLs are built later as these base strings plus a file name, so the
        // placeholder defaults apply whenever the preferences lack the keys.
        AppController.BaseURLForSongs = defaultSharedPrefs.getString(getString(R.string.base_songs_url), "base_songs_url");
        AppController.BaseURLForAlbumsImage = defaultSharedPrefs.getString(getString(R.string.base_album_image_url), "base_album_image_url");

        bufferIntent = new Intent(BROADCAST_BUFFER);
        seekIntent = new Intent("com.dradelia.theplug.seekprogress");
        pauseIntent = new Intent("com.dradelia.theplug.action.pause");
        playIntent = new Intent("com.dradelia.theplug.action.play");
        previousIntent = new Intent("com.dradelia.theplug.action.prev");
        forwardIntent = new Intent("com.dradelia.theplug.action.next");
        shuffleIntent = new Intent("com.dradelia.theplug.action.shuffle");
        repeatBroadcastIntent = new Intent("com.dradelia.theplug.repeatbroadcastaction");
        repeatIntent = new Intent("com.dradelia.theplug.action.repeat");
        repeatAllIntent = new Intent("com.dradelia.theplug.action.repeatall");
        clearRepeatIntent = new Intent("com.dradelia.theplug.action.clearrepeat");
        stopIntent = new Intent("com.dradelia.theplug.action.stopforeground");

        random = new Random();
        // Only the main player gets listeners through newMediaPlayer. mediaPlayer2 and mPlayer are
        // created without any.
        newMediaPlayer();
        mediaPlayer2 = new MediaPlayer();
        mPlayer = new MediaPlayer();

        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        if (mediaPlayer2 != null) {
            mediaPlayer2.reset();
        }
        if (mPlayer != null) {
            mPlayer.reset();
        }

        // headset state reciever
        registerReceiver(headsetReciever, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // permitAll disables StrictMode checks for this thread. Synchronous prepare() of a network
        // source on the main thread, as in createNextMediaPlayer, is then not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        session = new SessionManager(context);

        usersSQLiteDatabase = new SQLite_Users();
        // A key missing from the returned map gives null, which is stored into the matching
        // AppController field.
        HashMap<String, String> user = usersSQLiteDatabase.getUserDetails();
        AppController.USERNAME = user.get(getString(R.string.uname));
        AppController.USEREMAIL = user.get(getString(R.string.email));
        AppController.USERID = user.get(getString(R.string.uid));
        AppController.ADFREE = user.get(getString(R.string.adfree));

        // These app-wide strings prefix the app name to resource strings, for example as channel
        // name and description in both notification builders.
        String HASHTAG_NAME = getString(R.string.app_name);
        AppController.isOnline = HASHTAG_NAME + " " + getString(R.string.online);
        AppController.watchVideoDemo = getString(R.string.watch_demo_video) + " " + HASHTAG_NAME;
        AppController.updateAvailablePermission = HASHTAG_NAME + " " + getString(R.string.update_available_permission);
        AppController.channelName1 = HASHTAG_NAME + " " + getString(R.string.channel_name_01);
        AppController.channelName2 = HASHTAG_NAME + " " + getString(R.string.channel_name_02);
        AppController.channelDescription = HASHTAG_NAME + " " + getString(R.string.channel_description);
    }

    /**
     * Removing any pending run first keeps exactly one 100 ms loop alive, however often this is
     * called from onStartCommand and updateSeekPos.
     */
    private void setupHandler() {
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 100);
    }

    /**
     * audioManager is assigned in onStartCommand, and the loop is started only from there or after
     * a seek, so it is set by the time this runs. isMusicActive is true whenever any app is
     * playing music, so the player's own isPlaying check is what limits broadcasts to this
     * service's playback.
     */
    private void LogMediaPosition() {
        if (audioManager.isMusicActive()) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {

                    mediaPosition = mediaPlayer.getCurrentPosition();
                    mediaMax = mediaPlayer.getDuration();

                    // The progress broadcast carries the whole current-track state in this bundle,
                    // not just position and duration.
                    Bundle bundle = new Bundle();
                    bundle.putInt(getString(R.string.buffering_level), bufferingLevel);
                    bundle.putInt(getString(R.string.counter), mediaPosition);
                    bundle.putInt(getString(R.string.mediamax), mediaMax);
                    bundle.putString(getString(R.string.name), songTitle);
                    bundle.putInt(getString(R.string.song_length), songLength);
                    bundle.putString(getString(R.string.artist_name), artistName);
                    bundle.putString(getString(R.string.album_name), albumName);
                    bundle.putString(getString(R.string.image), albumImage);
                    bundle.putString(getString(R.string.album_file), albumFile);
                    bundle.putInt(getString(R.string.id), albumID);
                    bundle.putString(getString(R.string.year), albumYear);
                    bundle.putString(getString(R.string.genre_name), albumGenre);
                    bundle.putInt(getString(R.string.album_length), albumLength);
                    bundle.putInt(getString(R.string.ndisc), albumNdisc);
                    bundle.putInt(getString(R.string.song_id), songID);
                    bundle.putInt(getString(R.string.playlist_id), playlist_ID);
                    bundle.putString(getString(R.string.playlist_name), playlistName);
                    bundle.putString(getString(R.string.adapter), adapter);
                    bundle.putInt(getString(R.string.item_count), itemCount);
                    bundle.putString(getString(R.string.audioLink), songURL);
                    bundle.putInt(getString(R.string.pos), POSITION);
                    seekIntent.putExtras(bundle);
                    sendBroadcast(seekIntent);

                    // Example: 91,000 ms of 228,000 ms gives 39.91. Multiplied by 100 and rounded,
                    // that is 3991, and integer division by 100 gives 39. At 92,340 ms, 40.5 %
                    // becomes 4050 and then 40. The result is a whole percent with the fraction
                    // dropped after rounding to two places.
                    Double percent = ((double) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration()) * 100;
                    int divisor = 100;
                    int roundedPercent = (int) Math.round(percent * divisor) / divisor;

                    // This runs on every 100 ms poll, so it matches only on the first poll within
                    // 40 or 80 percent.
                    if (roundedPercent == 40 && mediaPercent != 40) {
                        playAdlib("LogMediaPosition");
                    } else if (roundedPercent == 80 && mediaPercent != 80) {
                        playAdlib("LogMediaPosition");
                    }
                    // Storing the last percent makes each threshold fire once per crossing.
                    // Seeking back below 40 % and playing through it again plays another clip.
                    mediaPercent = roundedPercent;
                }
            }
        }
    }

    /**
     * A missing extra seeks to 0. Requests are ignored while paused. The loop is stopped around
     * the seek and restarted afterwards.
     */
    private void updateSeekPos(Intent intent) {
        int seekPos = intent.getIntExtra(getString(R.string.seekpos), 0);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            handler.removeCallbacks(sendUpdatesToUI);
            mediaPlayer.seekTo(seekPos);
            setupHandler();
        }
    }

    /**
     * repeatOnce is checked before repeatAll, and the extra encodes "0" for none, "1" for repeat
     * one and "2" for repeat all.
     */
    private void repeatBroadcast() {
        if (repeatOnce == false && repeatAll == false) {
            repeatBroadcastIntent.putExtra(getString(R.string.repeat_intent), "0");
        } else if (repeatOnce == true) {
            repeatBroadcastIntent.putExtra(getString(R.string.repeat_intent), "1");
        } else if (repeatAll == true) {
            repeatBroadcastIntent.putExtra(getString(R.string.repeat_intent), "2");
        }
        sendBroadcast(repeatBroadcastIntent);
    }

    /**
     * Sends "1" when shuffle is on and "0" when it is off, so listeners get the new value after
     * each toggle.
     */
    private void shuffleBroadcast() {
        if (shuffleTracks == true) {
            shuffleIntent.putExtra(getString(R.string.shuffle_intent), "1");
        } else if (shuffleTracks == false) {
            shuffleIntent.putExtra(getString(R.string.shuffle_intent), "0");
        }
        sendBroadcast(shuffleIntent);
    }

    /**
     * Marks the pause as user-held, so a later focus gain does not restart playback.
     */
    private void headsetDisconnected() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pauseMedia();
            pausedState = true;
        }
    }

    /**
     * Teardown order matters. stopMedia releases and nulls the main player only when focus is held
     * and music is active, so the second null check releases it in every other case.
     * broadcastReceiver is registered only in onStartCommand, so destroying a service that was
     * bound but never started reaches that unregister call with a receiver that was never
     * registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // stop the player
            stopMedia();
        }
        // stopMedia releases nothing once playback is paused
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer2.release();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSession != null) {
            mSession.release();
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        cancelNotification();
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(headsetReciever);
        handler.removeCallbacks(sendUpdatesToUI);
        resetButtonPlayStopBroadcast();
    }

    /**
     * State "0" tells the UI that preparation has finished for the given adapter.
     */
    private void sendBufferCompleteBroadcast(String adapter) {
        ThePlugLog.v(THE_PLUG_SERVICE_TAG, "BufferCompleteSent putExtra = 0");
        bufferIntent.putExtra(getString(R.string.buffering_intent), "0");
        bufferIntent.putExtra(getString(R.string.adapter), adapter);
        sendBroadcast(bufferIntent);
    }

    /**
     * State "1" is sent right after prepareAsync, while the stream is loading.
     */
    private void sendBufferingBroadcast(String adapter) {
        ThePlugLog.v(THE_PLUG_SERVICE_TAG, "BufferStartedSent putExtra = 1");
        bufferIntent.putExtra(getString(R.string.buffering_intent), "1");
        bufferIntent.putExtra(getString(R.string.adapter), adapter);
        sendBroadcast(bufferIntent);
    }

    /**
     * State "2" is sent without an adapter extra. It can still carry the adapter value left on the
     * shared intent by an earlier buffering broadcast.
     */
    private void resetButtonPlayStopBroadcast() {
        ThePlugLog.v(THE_PLUG_SERVICE_TAG, "BufferCompleteSent putExtra = 2");
        bufferIntent.putExtra(getString(R.string.buffering_intent), "2");
        sendBroadcast(bufferIntent);
    }

    /**
     * For a network stream, percent is how much of the content has downloaded, from 0 to 100.
     * playMedia needs it above 0.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferingLevel = percent;
    }

    /**
     * Only SERVER_DIED stops the player and gives up focus, UNKNOWN gives up focus, and the
     * progressive-playback error only shows a toast. Afterwards every path releases the player and
     * builds a new one. Returning false makes MediaPlayer call onCompletion next, which then runs
     * its counting and next-track logic against the fresh player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                AppController.showToastShort(this, "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                AppController.showToastShort(this, "MEDIA ERROR SERVER DIED " + extra);
                resetButtonPlayStopBroadcast();
                stopMedia();
                abandonAudioFocus();
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                AppController.showToastShort(this, "MEDIA ERROR UNKNOWN " + extra);
                resetButtonPlayStopBroadcast();
                abandonAudioFocus();
                break;
        }
        // stopMedia() may already have released and cleared the player; a new one takes its place
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        newMediaPlayer();
        return false;
    }

    /**
     * Registers this service for all six player callbacks. Any player that takes over main
     * playback must be built here, or its prepare, seek and completion events are never seen.
     */
    private void newMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    /**
     * Returning false marks every info event as unhandled. None changes any state.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Each action targets this service with its own action string. Intents with different actions
     * are distinct PendingIntents, so sharing request code 1 does not merge them. The play and
     * pause actions use the decimal string of the PlaybackStateCompat constant, which handleIntent
     * matches.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(context, ThePlugService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * The MediaStyle notification, used on API 21+ when SETTINGS_REMOTE_VIEW is 0. It reads the
     * main player's position and state, so the player must not be null when this is called.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void buildNotification() {

        String CHANNEL_ID = getString(R.string.channel_id_media);
        CharSequence channel_name = AppController.channelName1;
        String channel_description = AppController.channelDescription;

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. The channel is created on every build
        // with low importance and no lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channel_name, importance);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setDescription(channel_description);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.canShowBadge();
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle();

        Intent closeIntent = new Intent(context, ThePlugService.class);
        closeIntent.setAction("com.dradelia.theplug.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(context, 1, closeIntent, 0);
        // Each whitespace character is replaced by %20. For example, a base URL plus "Best Of.jpg"
        // becomes "...Best%20Of.jpg".
        String fixedUrlForImage = (AppController.BaseURLForAlbumsImage + albumImage).replaceAll("\\s", "%20");
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setColor(getColor(R.color.intox_accent));
        }

        builder.setColorized(true);
        builder.setDefaults(0);
        builder.setSmallIcon(getNotificationIcon());
        builder.setSound(null);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setLargeIcon(largeIcon);
        // The content intent is set several times in this method. The last call, with the
        // NowPlayingActivity intent further down, is the one that counts.
        builder.setContentIntent(pcloseIntent);
        builder.setAutoCancel(false);
        builder.setContentTitle(songTitle);
        builder.setContentText(artistName);
        builder.setSubText(albumName);
        builder.setContentIntent(pcloseIntent);
        builder.setContentInfo(getString(R.string.app_name));
        builder.setOngoing(true);
        builder.setWhen(0);
        builder.setOnlyAlertOnce(true);
        builder.setChannelId(CHANNEL_ID);
        builder.setStyle(style);

        mediaPosition = mediaPlayer.getCurrentPosition();
        mediaMax = mediaPlayer.getDuration();
        // The extras let NowPlayingActivity rebuild the current track. The two key-named strings
        // are passed in as their own values.
        Intent notIntent = new Intent(this, NowPlayingActivity.class);
        mediaPosition = mediaPlayer.getCurrentPosition();
        mediaMax = mediaPlayer.getDuration();
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.buffering_level), bufferingLevel);
        bundle.putInt(getString(R.string.counter), mediaPosition);
        bundle.putInt(getString(R.string.mediamax), mediaMax);
        bundle.putString(getString(R.string.name), songTitle);
        bundle.putInt(getString(R.string.song_length), songLength);
        bundle.putString(getString(R.string.artist_name), artistName);
        bundle.putString(getString(R.string.album_name), albumName);
        bundle.putString(getString(R.string.image), albumImage);
        bundle.putString(getString(R.string.album_file), albumFile);
        bundle.putInt(getString(R.string.id), albumID);
        bundle.putString(getString(R.string.year), albumYear);
        bundle.putString(getString(R.string.genre_name), albumGenre);
        bundle.putInt(getString(R.string.album_length), albumLength);
        bundle.putInt(getString(R.string.ndisc), albumNdisc);
        bundle.putInt(getString(R.string.song_id), songID);
        bundle.putInt(getString(R.string.playlist_id), playlist_ID);
        bundle.putString(getString(R.string.playlist_name), playlistName);
        bundle.putString(getString(R.string.adapter), adapter);
        bundle.putInt(getString(R.string.item_count), itemCount);
        bundle.putString(getString(R.string.audioLink), songURL);
        bundle.putString(getString(R.string.plugging_key), getString(R.string.plugging_key));
        bundle.putString(getString(R.string.notification_key), getString(R.string.notification_key));
        notIntent.putExtras(bundle);
        notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so a tap always
        // opens with the track that is current now.
        PendingIntent pendInt = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendInt);


        // prev action
        builder.addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", "com.dradelia.theplug.action.prev"));

        // play pause toggle
        if (mediaPlayer.isPlaying()) {
            // The button shows the opposite of the current state. The broadcast tells listeners
            // whether the player is playing or paused.
            builder.addAction(generateAction(android.R.drawable.ic_media_pause, "Pause", String.valueOf(PlaybackStateCompat.ACTION_PAUSE)));
            playIntent.putExtra("com.dradelia.theplug.action.play", PlaybackStateCompat.ACTION_PLAY);
            sendBroadcast(playIntent);
        } else {
            builder.addAction(generateAction(android.R.drawable.ic_media_play, "Play", String.valueOf(PlaybackStateCompat.ACTION_PLAY)));
            pauseIntent.putExtra("com.dradelia.theplug.action.pause", PlaybackStateCompat.ACTION_PAUSE);
            sendBroadcast(pauseIntent);
        }

        // next action
        builder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", "com.dradelia.theplug.action.next"));

        // cancel action
        builder.addAction(generateAction(R.drawable.ic_close_box, "Stop", "com.dradelia.theplug.action.stopforeground"));

        // The indices follow the addAction order: 0 is previous, 1 is play/pause, 2 is next and 3
        // is stop.
        style.setShowActionsInCompactView(0, 1, 2, 3);

        // Picasso Global Image Load for Notification Bar Big Screen

        mTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                builder.setLargeIcon(bitmap);
                mNotificationManager.notify(NOTIFICATION_ID, builder.build());
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        Picasso.with(this).load(fixedUrlForImage).into(mTarget);
        // Posting and then promoting with the same ID shows the notification at once and makes the
        // service foreground. The artwork callback can replace it later.
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        startForeground(NOTIFICATION_ID, builder.build());

    }

    /**
     * The custom-layout notification, used below API 21 or when SETTINGS_REMOTE_VIEW is not 0. It
     * needs a non-null main player, and it needs a non-null adapter whenever playlistName is
     * missing.
     */
    private void showNotification() {

        String CHANNEL_ID = getString(R.string.channel_id_media);
        CharSequence channel_name = AppController.channelName1;
        String channel_description = AppController.channelDescription;

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channel_name, importance);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setDescription(channel_description);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.canShowBadge();
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }


        int screenSize = (context.getResources().getConfiguration().smallestScreenWidthDp);

        // smallestScreenWidthDp above AppController.normalDPI selects the big-screen collapsed
        // layout. The expanded layout is the same for all screen sizes.
        if (screenSize > AppController.normalDPI) {
            smallViews = new RemoteViews(getPackageName(), R.layout.status_bar_big_screen);
        } else {
            smallViews = new RemoteViews(getPackageName(), R.layout.status_bar);
        }

        RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);

        String fixedUrlForImage = (AppController.BaseURLForAlbumsImage + albumImage).replaceAll("\\s", "%20");

        Bitmap albumArtDefault = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // The collapsed layout shows artwork in its icon view, so the separate album-art view is
        // hidden there.
        smallViews.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        smallViews.setViewVisibility(R.id.status_bar_album_art, View.GONE);

        Intent notIntent = new Intent(this, NowPlayingActivity.class);
        mediaPosition = mediaPlayer.getCurrentPosition();
        mediaMax = mediaPlayer.getDuration();
        Bundle bundle = new Bundle();
        bundle.putInt(getString(R.string.buffering_level), bufferingLevel);
        bundle.putInt(getString(R.string.counter), mediaPosition);
        bundle.putInt(getString(R.string.mediamax), mediaMax);
        bundle.putString(getString(R.string.name), songTitle);
        bundle.putInt(getString(R.string.song_length), songLength);
        bundle.putString(getString(R.string.artist_name), artistName);
        bundle.putString(getString(R.string.album_name), albumName);
        bundle.putString(getString(R.string.image), albumImage);
        bundle.putString(getString(R.string.album_file), albumFile);
        bundle.putInt(getString(R.string.id), albumID);
        bundle.putString(getString(R.string.year), albumYear);
        bundle.putString(getString(R.string.genre_name), albumGenre);
        bundle.putInt(getString(R.string.album_length), albumLength);
        bundle.putInt(getString(R.string.ndisc), albumNdisc);
        bundle.putInt(getString(R.string.song_id), songID);
        bundle.putInt(getString(R.string.playlist_id), playlist_ID);
        bundle.putString(getString(R.string.playlist_name), playlistName);
        bundle.putString(getString(R.string.adapter), adapter);
        bundle.putInt(getString(R.string.item_count), itemCount);
        bundle.putString(getString(R.string.audioLink), songURL);
        bundle.putString(getString(R.string.plugging_key), getString(R.string.plugging_key));
        bundle.putString(getString(R.string.notification_key), getString(R.string.notification_key));
        notIntent.putExtras(bundle);
        notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT drops the previous PendingIntent, so an old one can no longer open
        // the activity with stale extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // These local intents hide the fields of the same names. They address this service and
        // differ only by action, so request code 0 still yields a separate PendingIntent for each
        // button.
        Intent previousIntent = new Intent(this, ThePlugService.class);
        previousIntent.setAction("com.dradelia.theplug.action.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);

        Intent playIntent = new Intent(this, ThePlugService.class);
        playIntent.setAction("com.dradelia.theplug.action.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent pauseIntent = new Intent(this, ThePlugService.class);
        pauseIntent.setAction("com.dradelia.theplug.action.pause");
        PendingIntent ppauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        Intent nextIntent = new Intent(this, ThePlugService.class);
        nextIntent.setAction("com.dradelia.theplug.action.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        Intent closeIntent = new Intent(this, ThePlugService.class);
        closeIntent.setAction("com.dradelia.theplug.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0, closeIntent, 0);

        // While playing, the button shows pause and sends the pause action. Otherwise it shows
        // play and sends play.
        if (mediaPlayer.isPlaying()) {
            smallViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);
            smallViews.setOnClickPendingIntent(R.id.status_bar_play, ppauseIntent);
            bigViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_pause);
            bigViews.setOnClickPendingIntent(R.id.status_bar_play, ppauseIntent);
        } else {
            smallViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_play);
            smallViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
            bigViews.setImageViewResource(R.id.status_bar_play, android.R.drawable.ic_media_play);
            bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        }

        smallViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        smallViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        smallViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        smallViews.setTextViewText(R.id.status_bar_track_name, songTitle);
        bigViews.setTextViewText(R.id.status_bar_track_name, songTitle);
        smallViews.setTextViewText(R.id.status_bar_artist_name, artistName);
        bigViews.setTextViewText(R.id.status_bar_artist_name, artistName);

        // The literal string "null" counts as missing as well. The favourites adapter then shows
        // the user name, a separator and the app name, and every other adapter shows just the app
        // name.
        if (playlistName == null || playlistName.equalsIgnoreCase("null")) {
            if (adapter.equalsIgnoreCase("FAV_LIST_ADAPTER")) {
                smallViews.setTextViewText(R.id.status_bar_playlist_name, AppController.USERNAME + getString(R.string.title_separator) + getString(R.string.app_name));
                bigViews.setTextViewText(R.id.status_bar_playlist_name, AppController.USERNAME + getString(R.string.title_separator) + getString(R.string.app_name));
            } else {
                smallViews.setTextViewText(R.id.status_bar_playlist_name, getString(R.string.app_name));
                bigViews.setTextViewText(R.id.status_bar_playlist_name, getString(R.string.app_name));
            }
        } else {
            smallViews.setTextViewText(R.id.status_bar_playlist_name, playlistName);
            bigViews.setTextViewText(R.id.status_bar_playlist_name, playlistName);
        }

        bigViews.setTextViewText(R.id.status_bar_album_name, albumName);

        // The content and delete intents both open NowPlayingActivity with the current track.
        // setOngoing keeps the notification on screen while the service stays in the foreground.
        statusBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setDefaults(0)
                .setSmallIcon(getNotificationIcon())
                .setSound(null)
                .setCustomContentView(smallViews)
                .setCustomBigContentView(bigViews)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setLargeIcon(albumArtDefault)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingIntent)
                .setAutoCancel(false)
                .setContentTitle(songTitle)
                .setContentText(artistName)
                .setSubText(albumName)
                .setContentIntent(pendingIntent)
                .setContentInfo(getString(R.string.app_name))
                .setOngoing(true)
                .setWhen(0)
                .setOnlyAlertOnce(true)
                .setChannelId(CHANNEL_ID);

        // Picasso Global Image Load for Notification Bar Mini Screen

        mTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                smallViews.setImageViewBitmap(R.id.status_bar_icon, bitmap);
                bigViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
                startForeground(NOTIFICATION_ID, statusBuilder.build());
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        Picasso.with(this).load(fixedUrlForImage).into(mTarget);

        // Foreground status comes first and a plain notify with the same ID follows. The content
        // intent set again afterwards only affects later builds, such as the one in the artwork
        // callback.
        startForeground(NOTIFICATION_ID, statusBuilder.build());
        statusBuilder.setContentIntent(pendingIntent);

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(NOTIFICATION_ID, statusBuilder.build());

    }

    /**
     * Runs for every start intent. audioManager is assigned here, and LogMediaPosition and
     * stopMedia both read it. An intent without an action carries a new track in its extras, and
     * an intent with an action is a playback command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on each start, so the seek receiver is registered again every time.
        registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_SEEKBAR));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppController.prefUseRemoteView = defaultSharedPrefs.getBoolean(getString(R.string.key_remote_view_notification), false);
        ad_free = defaultSharedPrefs.getBoolean(getString(R.string.key_adfree), false);

        settingsSQLiteDatabase = new SQLite_Settings();
        HashMap<String, String> settings = settingsSQLiteDatabase.getSettings();
        if (!settings.isEmpty()) {
            SETTINGS_REMOTE_VIEW = Integer.parseInt(settings.get("key_remote_view_notification"));
            SETTINGS_DISABLE_ADLIB = Integer.parseInt(settings.get("key_disable_adlib"));
        }

        String action;
        // START_STICKY restarts deliver a null intent, which is only logged. A non-null intent
        // without an action goes on to read the track from its extras.
        if (intent == null || intent.getAction() == null) {
            if (intent == null) {
                action = "intent";
            } else {
                action = "action";
            }
            ThePlugLog.e(THE_PLUG_SERVICE_TAG, action + " was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags));
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    adapter = bundle.getString(getString(R.string.adapter));

                    POSITION = bundle.getInt(getString(R.string.pos), 0);
                    int mediamax = bundle.getInt(getString(R.string.mediamax), 0);
                    int counter = bundle.getInt(getString(R.string.counter), 0);

                    // The position must be a valid index into the list, or the get calls below
                    // throw IndexOutOfBoundsException.
                    songArrayList = (ArrayList) bundle.getSerializable(getString(R.string.songList));
                    // The song URL is the base URL plus the file name, with each whitespace
                    // character replaced by %20.
                    songURL = (AppController.BaseURLForSongs + songArrayList.get(POSITION).getFilename()).replaceAll("\\s", "%20");
                    itemCount = bundle.getInt(getString(R.string.item_count));

                    songID = songArrayList.get(POSITION).getId();
                    songTitle = songArrayList.get(POSITION).getName();
                    songLength = songArrayList.get(POSITION).getLength();
                    albumName = songArrayList.get(POSITION).getAlbum_name();
                    artistName = songArrayList.get(POSITION).getArtist_name();
                    albumImage = songArrayList.get(POSITION).getAlbum_image();
                    albumFile = songArrayList.get(POSITION).getAlbum_file();
                    albumID = songArrayList.get(POSITION).getAlbum_id();
                    albumLength = songArrayList.get(POSITION).getAlbum_length();
                    albumYear = songArrayList.get(POSITION).getYear();
                    albumGenre = songArrayList.get(POSITION).getGenre_name();
                    albumNdisc = songArrayList.get(POSITION).getNdisc();

                    // The playlist id and name are changed only when the song carries them, so
                    // values from an earlier playlist stay in place otherwise.
                    if (songArrayList.get(POSITION).getPlaylist_id() != 0) {
                        playlist_ID = songArrayList.get(POSITION).getPlaylist_id();
                    }
                    if (songArrayList.get(POSITION).getPlaylist_name() != null) {
                        playlistName = songArrayList.get(POSITION).getPlaylist_name();
                    }

                    // Resuming a saved pause: prepare in the background, then onPrepared seeks to
                    // the saved counter and plays. onSeekComplete also starts playback once the
                    // seek finishes.
                    if (adapter.equalsIgnoreCase(getString(R.string.paused_key))) {

                        // Unlike playSong, this path prepares even when focus is refused.
                        // playMedia then holds playback until a later focus request succeeds.
                        try {
                            requestAudioFocus();
                            if (mediaPlayer != null) {
                                mediaPlayer.reset();
                            }
                            mediaPlayer.setDataSource(songURL);
                            resumePosition = counter;
                            // With a counter of 0 the track starts from the beginning, because
                            // onPrepared seeks only for positive values.
                            mediaPlayer.prepareAsync();

                            sendBufferingBroadcast(adapter);

                        } catch (IOException e) {
                            ThePlugLog.v(getString(R.string.app_name), e.getMessage());
                        }
                    } else {
                        // Every other adapter starts with the HEAD check, which skips to the next
                        // track if this file does not answer 200.
                        playbackServiceCheck(songURL);
                    }

                    // The progress loop is started here for both the resume path and the checked
                    // path.
                    setupHandler();
                }
            }
        }

        // The session is built at most once. If building it throws, the error is printed and the
        // next start tries again. On API 21+ every action goes through handleIntent, and below
        // that through handleRemoteViewIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession == null) {
                try {
                    initMediaSessions();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            handleIntent(intent);
        } else {
            handleRemoteViewIntent(intent);
        }
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service receives a null intent.
        return START_STICKY;
    }

    /**
     * Below API 21 the notification actions call the player methods directly, with no media
     * session. Skipping back or forward needs a data connection, and without one only a toast is
     * shown.
     */
    private void handleRemoteViewIntent(Intent intent) {

        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            String NOTIFICATION_LOG_TAG = "NotificationService";
            if (action.equals("com.dradelia.theplug.action.startforeground")) {
                ThePlugLog.i(NOTIFICATION_LOG_TAG, "Service Started");
            } else if (action.equals("com.dradelia.theplug.action.prev")) {
                ThePlugLog.i(NOTIFICATION_LOG_TAG, "Clicked Previous");
                if (AppController.isDataConnectionAvailable(this)) {
                    playPrev();
                } else {
                    AppController.showToastShort(context, getResources().getString(R.string.network_a_must));
                }
            } else if (action.equals("com.dradelia.theplug.action.play")) {
                ThePlugLog.i(NOTIFICATION_LOG_TAG, "Clicked Play");
                playMedia();
                pausedState = false;
            } else if (action.equals("com.dradelia.theplug.action.pause")) {
                ThePlugLog.i(NOTIFICATION_LOG_TAG, "Clicked Pause");
                pauseMedia();
                pausedState = true;
            } else if (action.equals("com.dradelia.theplug.action.next")) {
                ThePlugLog.i(NOTIFICATION_LOG_TAG, "Clicked Next");
                if (AppController.isDataConnectionAvailable(this)) {
                    playNext("User_Skip");
                } else {
                    AppController.showToastShort(context, getResources().getString(R.string.network_a_must));
                }
            } else if (action.equals("com.dradelia.theplug.action.repeat")) {
                ThePlugLog.i(NOTIFICATION_LOG_TAG, "Clicked Repeat");
                repeatAll = false;
                repeatOnce = true;
            } else if (action.equals("com.dradelia.theplug.action.repeatall")) {
                ThePlugLog.i(NOTIFICATION_LOG_TAG, "Clicked Repeat All");
                repeatOnce = false;
                repeatAll = true;
            } else if (action.equals("com.dradelia.theplug.action.clearrepeat")) {
                ThePlugLog.i(NOTIFICATION_LOG_TAG, "Clicked Repeat All");
                repeatOnce = false;
                repeatAll = false;
            } else if (action.equals("com.dradelia.theplug.action.shuffle")) {
                shuffleTracks = !shuffleTracks;
                shuffleBroadcast();
            } else if (action.equals("com.dradelia.theplug.action.stopforeground")) {
                // Saves and pauses first, then stops the service one second later from a new
                // Handler, which leads to onDestroy's release and cleanup.
                ThePlugLog.i(NOTIFICATION_LOG_TAG, "Received Stop Foreground Intent");
                pauseState();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, ThePlugService.class);
                        stopService(intent);
                    }
                }, 1000);
            }
            // Runs after every action, including unknown ones, so the UI always gets the current
            // repeat mode.
            repeatBroadcast();
        }
    }

    /**
     * Play, pause, skip and stop go through the MediaController transport controls, so they end up
     * in the same session callback as hardware media buttons. Repeat and shuffle change fields
     * directly. Matching ignores case and accepts both the numeric action strings from
     * generateAction and the named actions from showNotification.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void handleIntent(Intent intent) {

        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            if (action.equalsIgnoreCase(String.valueOf(PlaybackStateCompat.ACTION_PLAY)) || action.equalsIgnoreCase("com.dradelia.theplug.action.play")) {
                mController.getTransportControls().play();
            } else if (action.equalsIgnoreCase(String.valueOf(PlaybackStateCompat.ACTION_PAUSE)) || action.equalsIgnoreCase("com.dradelia.theplug.action.pause")) {
                mController.getTransportControls().pause();
            } else if (action.equalsIgnoreCase("com.dradelia.theplug.action.prev")) {
                mController.getTransportControls().skipToPrevious();
            } else if (action.equalsIgnoreCase("com.dradelia.theplug.action.next")) {
                mController.getTransportControls().skipToNext();
            } else if (action.equalsIgnoreCase("com.dradelia.theplug.action.repeat")) {
                repeatAll = false;
                repeatOnce = true;

            } else if (action.equalsIgnoreCase("com.dradelia.theplug.action.repeatall")) {
                repeatOnce = false;
                repeatAll = true;

            } else if (action.equalsIgnoreCase("com.dradelia.theplug.action.clearrepeat")) {
                repeatOnce = false;
                repeatAll = false;

            } else if (action.equalsIgnoreCase("com.dradelia.theplug.action.shuffle")) {
                shuffleTracks = !shuffleTracks;
                shuffleBroadcast();
            } else if (action.equalsIgnoreCase(String.valueOf(PlaybackStateCompat.ACTION_STOP)) || action.equalsIgnoreCase("com.dradelia.theplug.action.stopforeground")) {
                mController.getTransportControls().stop();
            }
            repeatBroadcast();
        }
    }

    /**
     * FLAG_HANDLES_MEDIA_BUTTONS and FLAG_HANDLES_TRANSPORT_CONTROLS route button and transport
     * events to this callback. The session activity opens MainActivity with request code 99.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSessions() {

        mSession = new MediaSession(context, "the plug media session");
        mController = new MediaController(context, mSession.getSessionToken());
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 99 /*request code*/,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mSession.setSessionActivity(pi);

        // The extras bundle is empty. The callback below maps each session event onto the
        // service's own play, pause and skip methods.
        Bundle mSessionExtras = new Bundle();
        mSession.setExtras(mSessionExtras);
        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                ThePlugLog.e(THE_PLUG_SERVICE_TAG, "onPlay");
                playMedia();
                pausedState = false;
            }

            @Override
            public void onPause() {
                super.onPause();
                ThePlugLog.e(THE_PLUG_SERVICE_TAG, "onPause");
                pauseMedia();
                pausedState = true;
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                ThePlugLog.e(THE_PLUG_SERVICE_TAG, "onSkipToNext");
                // A skip needs a data connection because the next track is checked and streamed
                // over the network. Without one only a toast is shown.
                if (AppController.isDataConnectionAvailable(ThePlugService.this)) {
                    playNext("User_Skip");
                } else {
                    AppController.showToastShort(context, getResources().getString(R.string.network_a_must));
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                ThePlugLog.e(THE_PLUG_SERVICE_TAG, "onSkipToPrevious");
                if (AppController.isDataConnectionAvailable(ThePlugService.this)) {
                    playPrev();
                } else {
                    AppController.showToastShort(context, getResources().getString(R.string.network_a_must));
                }
            }

            // Fast forward and rewind are logged and change nothing.
            @Override
            public void onFastForward() {
                super.onFastForward();
                ThePlugLog.e(THE_PLUG_SERVICE_TAG, "onFastForward");
            }

            @Override
            public void onRewind() {
                super.onRewind();
                ThePlugLog.e(THE_PLUG_SERVICE_TAG, "onRewind");
            }

            // Same sequence as the stopforeground action: save and pause, then stop the service
            // one second later.
            @Override
            public void onStop() {
                super.onStop();
                ThePlugLog.e(THE_PLUG_SERVICE_TAG, "onStop");
                pauseState();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, ThePlugService.class);
                        stopService(intent);
                    }
                }, 1000);
            }

            // Session seeks go no further than the base class. Seeking the player happens only
            // through the BROADCAST_SEEKBAR receiver.
            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(Rating rating) {
                super.onSetRating(rating);
            }
        });
    }

    /**
     * Bound clients get the service instance through MusicBinder and can call its public methods,
     * such as playNext, playPrev and the alarm methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    /**
     * A started service plays on when the last client unbinds, so the session and the main player
     * are released in onDestroy. Returning false means onRebind is never called.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Any completed seek resumes a paused player, including the seek to 0 for repeat and the
     * restore seek in onPrepared.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (!mediaPlayer.isPlaying()) {
            playMedia();
        }
    }

    /**
     * The stream is prepared now. A pending resume position is consumed once and then reset to 0.
     * The seek's completion also calls playMedia, and playMedia's isPlaying check keeps the second
     * call from starting anything.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
            resumePosition = 0;
        }
        // playMedia starts nothing while bufferingLevel is still 0. If no app's music is active by
        // then, it is tried again after two seconds.
        playMedia();
        sendBufferCompleteBroadcast(adapter);
        Handler handler = new Handler();
        // This local variable hides the field of the same name and fetches its own AudioManager.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && !audioManager.isMusicActive()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playMedia();
                }
            }, 2000);
        }
    }

    /**
     * Each finished track sends a global stream count, and a per-user count when logged in, both
     * on AsyncTasks. Without a data connection, the track state is saved and the player paused
     * rather than advanced.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        new countStream().execute();

        if (session.isLoggedIn()) {
            new countUserStream().execute();
        }

        if (AppController.isDataConnectionAvailable(this)) {
            if (repeatOnce) {
                // A seek back to 0 also triggers onSeekComplete's playMedia. Both calls are
                // guarded by isPlaying, so playback starts only once.
                mediaPlayer.seekTo(0);
                playMedia();
            } else {
                playNext("onCompletion");
            }

        } else {
            pauseState();
        }

    }

    /**
     * Past 5,000 ms the current track restarts from 0. Otherwise the index steps back and wraps:
     * with 10 songs, index 0 becomes 9. Shuffle is not applied in this direction, and the list
     * must not be empty.
     */
    public void playPrev() {

        if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 5000) {
            mediaPlayer.seekTo(0);
        } else {

            POSITION--;
            if (POSITION < 0)
                POSITION = songArrayList.size() - 1;
            songURL = (AppController.BaseURLForSongs + songArrayList.get(POSITION).getFilename()).replaceAll("\\s", "%20");

            playbackServiceCheck(songURL);
        }
    }

    /**
     * At the end of the list this wraps to index 0 and goes through the HEAD check, marking
     * lastSong unless repeat-all is on. Otherwise it prepares the next URL synchronously on a new
     * mediaPlayer2 and chains it behind the main player. prepare() blocks the calling thread until
     * the stream is ready, and an IOException leaves nothing chained.
     */
    private void createNextMediaPlayer() {
        POSITION++;

        if (POSITION >= songArrayList.size()) {
            POSITION = 0;
            songURL = (AppController.BaseURLForSongs + songArrayList.get(POSITION).getFilename()).replaceAll("\\s", "%20");

            if (repeatAll) {
                playbackServiceCheck(songURL);
            } else {
                lastSong = true;
                playbackServiceCheck(songURL);
            }
        } else {

            songURL = (AppController.BaseURLForSongs + songArrayList.get(POSITION).getFilename()).replaceAll("\\s", "%20");

            try {
                mediaPlayer2 = new MediaPlayer();
                mediaPlayer2.reset();
                mediaPlayer2.setDataSource(songURL);
                mediaPlayer2.prepare();
                mediaPlayer.setNextMediaPlayer(mediaPlayer2);

            } catch (IOException e) {
                ThePlugLog.v(getString(R.string.app_name), e.getMessage());
            }
        }
    }

    /**
     * key_value names the caller. "User_Skip" that wraps past the end plays the first track
     * normally. Any other caller wrapping without repeat-all sets lastSong, so the first track
     * loads silently and is then paused. A list of one song always takes the wrap branch, so the
     * shuffle loop never runs with a single entry.
     */
    public void playNext(String key_value) {

        POSITION++;
        if (POSITION >= songArrayList.size()) {
            POSITION = 0;
            songURL = (AppController.BaseURLForSongs + songArrayList.get(POSITION).getFilename()).replaceAll("\\s", "%20");

            if (repeatAll || key_value.equalsIgnoreCase("User_Skip")) {
                playbackServiceCheck(songURL);
            } else {
                lastSong = true;
                playbackServiceCheck(songURL);
            }
        } else {
            // An ordinary advance clears any pending end-of-list mute.
            lastSong = false;
            // The random index only has to differ from the incremented position, not from the
            // track that just played. With 5 songs and the current index 2, any index but 3 can
            // follow, including 2 again.
            if (shuffleTracks) {
                int newSong = POSITION;
                while (newSong == POSITION) {
                    newSong = random.nextInt(songArrayList.size());
                }
                POSITION = newSong;
            }

            songURL = (AppController.BaseURLForSongs + songArrayList.get(POSITION).getFilename()).replaceAll("\\s", "%20");
            playbackServiceCheck(songURL);

        }
    }

    /**
     * Needs a data connection and audio focus. If focus is refused, nothing is prepared and no
     * buffering broadcast is sent. reset returns the player to its idle state, which setDataSource
     * requires.
     */
    private void playSong(String songPath) {
        if (AppController.isDataConnectionAvailable(this)) {
            try {
                requestAudioFocus();
                if (mAudioFocusGranted) {
                    if (songPath != null) {
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                        }
                        mediaPlayer.setDataSource(songPath);
                        // Clearing the resume position keeps onPrepared from seeking an earlier
                        // saved offset into this new track.
                        resumePosition = 0;
                        mediaPlayer.prepareAsync();
                        sendBufferingBroadcast(adapter);
                    }
                }
            } catch (IOException e) {
                ThePlugLog.v(getString(R.string.app_name), e.getMessage());
            }
        } else {
            AppController.showToastShort(context, getResources().getString(R.string.network_a_must));
        }
    }

    /**
     * Starts only when focus is held, some buffering has been reported and the player is not
     * already playing. Each start plays a clip, rebuilds the notification, broadcasts play and
     * cancels the one-hour alarm.
     */
    private void playMedia() {

        requestAudioFocus();
        if (mediaPlayer != null) {
            if (bufferingLevel > 0) {
                if (mAudioFocusGranted && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    playAdlib("playMedia");
                    // API 21+ with SETTINGS_REMOTE_VIEW at 0 uses the MediaStyle builder. Every
                    // other case uses the custom RemoteViews layout.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SETTINGS_REMOTE_VIEW == 0) {
                        buildNotification();
                    } else {
                        showNotification();
                    }

                    pausedState = false;
                    playIntent.putExtra("com.dradelia.theplug.action.play", PlaybackStateCompat.ACTION_PLAY);
                    sendBroadcast(playIntent);

                    cancelAlarm();
                    if (lastSong) {
                        // At the end of the list the first track starts at volume 0 and is paused
                        // a second later, which leaves it loaded but silent. The next start, with
                        // lastSong cleared, restores full volume on the branch below.
                        mediaPlayer.setVolume(0f, 0f);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lastSong = false;
                                pauseState();
                            }
                        }, 1000);

                    } else {
                        mediaPlayer.setVolume(1f, 1f);
                        // Only starts with normal volume save state. The end-of-list start is
                        // saved by pauseState one second later instead.
                        storeState(bufferingLevel, mediaPlayer.getCurrentPosition(),
                                mediaPlayer.getDuration(), songTitle, songLength,
                                artistName, albumName, songID, playlist_ID,
                                adapter, itemCount, songURL, albumImage, POSITION, albumID);


                    }
                }
            }
        }
    }

    /**
     * Acts only while focus is held and the player is playing. State is saved before the pause, so
     * the stored counter is the position at the moment of pausing. pausedState is left as it is,
     * so a focus gain after a transient loss resumes playback.
     */
    private void pauseMedia() {
        if (mediaPlayer != null && mAudioFocusGranted) {
            if (mediaPlayer.isPlaying()) {

                storeState(bufferingLevel, mediaPlayer.getCurrentPosition(),
                        mediaPlayer.getDuration(), songTitle, songLength,
                        artistName, albumName, songID, playlist_ID,
                        adapter, itemCount, songURL, albumImage, POSITION, albumID);

                mediaPlayer.pause();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SETTINGS_REMOTE_VIEW == 0) {
                    buildNotification();
                } else {
                    showNotification();
                }
                pauseIntent.putExtra("com.dradelia.theplug.action.pause", PlaybackStateCompat.ACTION_PAUSE);
                sendBroadcast(pauseIntent);

                // Every effective pause schedules the one-hour alarm, and the next successful
                // playMedia cancels it.
                scheduleAlarm();
            }
        }
    }

    /**
     * Unlike pauseMedia, this pauses without checking focus or whether the player is playing. It
     * also marks the pause as user-held and sends the "2" reset broadcast.
     */
    private void pauseState() {
        if (mediaPlayer != null) {

            storeState(bufferingLevel, mediaPlayer.getCurrentPosition(),
                    mediaPlayer.getDuration(), songTitle, songLength,
                    artistName, albumName, songID, playlist_ID,
                    adapter, itemCount, songURL, albumImage, POSITION, albumID);

            mediaPlayer.pause();
            pausedState = true;
            resetButtonPlayStopBroadcast();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SETTINGS_REMOTE_VIEW == 0) {
                buildNotification();
            } else {
                showNotification();
            }
            pauseIntent.putExtra("com.dradelia.theplug.action.pause", PlaybackStateCompat.ACTION_PAUSE);
            sendBroadcast(pauseIntent);

            scheduleAlarm();
        }
    }

    /**
     * Stops only when the focus flag is set and some app's music is active. Only then is the
     * player released and the field set to null, so other callers must allow for a null player
     * afterwards.
     */
    private void stopMedia() {
        if (mediaPlayer != null && mAudioFocusGranted) {
            if (audioManager.isMusicActive()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                resetButtonPlayStopBroadcast();
                abandonAudioFocus();
            }
        }
    }

    /**
     * API 21+ uses a dedicated notification drawable, and older versions fall back to the launcher
     * mipmap.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_icon : R.mipmap.ic_launcher;
    }

    public void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Assigned in onStartCommand and null until the first start.
     */
    private AudioManager audioManager;

    /**
     * Reacts only while pausedState is false, so a user-held pause is never undone by focus
     * changes. AUDIOFOCUS_GAIN also restores full volume after ducking. pauseMedia works on a
     * transient loss because the flag stays true there, and a permanent loss clears it below.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    ThePlugLog.i(THE_PLUG_SERVICE_TAG, "AUDIOFOCUS_GAIN");
                    if (mediaPlayer != null) {
                        if (!pausedState) {
                            playMedia();
                            mediaPlayer.setVolume(1.0f, 1.0f);
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    ThePlugLog.e(THE_PLUG_SERVICE_TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    // Lost audio focus for a short time, but it will
                    // get gain again so pause playback
                    if (!pausedState) {
                        pauseMedia();
                        resetButtonPlayStopBroadcast();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    ThePlugLog.e(THE_PLUG_SERVICE_TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    // Lost audio focus for a short time
                    if (!pausedState) {
                        // Ducking lowers both channels to 10 % until a later focus gain sets them
                        // back to 1.0.
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    ThePlugLog.e(THE_PLUG_SERVICE_TAG, "AUDIOFOCUS_LOSS");
                    // Lost audio focus, pause playback
                    if (!pausedState) {
                        pauseMedia();
                        resetButtonPlayStopBroadcast();
                    }
                    // The system no longer holds the request, so the next play asks again
                    mAudioFocusGranted = false;
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    ThePlugLog.i(THE_PLUG_SERVICE_TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    ThePlugLog.i(THE_PLUG_SERVICE_TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;

                // Focus-change values that match no case fall through the switch and are ignored.
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    ThePlugLog.e(THE_PLUG_SERVICE_TAG, "AUDIOFOCUS_REQUEST_FAILED");
                    break;
            }
        }
    };

    /**
     * Asks the system only while the cached flag is false. A permanent focus loss clears the flag,
     * a transient one does not.
     */
    private boolean requestAudioFocus() {
        if (!mAudioFocusGranted) {
            final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Requests permanent focus on the music stream. This listener then receives every
            // later focus change until focus is abandoned.
            int result = am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                ThePlugLog.e(THE_PLUG_SERVICE_TAG, ">>>>>>>>>>>>> FAILED TO GET AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
            } else {
                mAudioFocusGranted = true;
            }
        }
        return mAudioFocusGranted;
    }

    /**
     * The cached flag is cleared only when the system confirms. On failure it stays true, and
     * requestAudioFocus then skips asking.
     */
    private void abandonAudioFocus() {
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.abandonAudioFocus(mOnAudioFocusChangeListener);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            ThePlugLog.e(THE_PLUG_SERVICE_TAG, ">>>>>>>>>>>>> FAILED TO ABANDON AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
        } else {
            mAudioFocusGranted = false;
        }
    }

    /**
     * Each pause sends the same broadcast, with the same request code, to ThePlugAlarmReceiver, so
     * a later pause replaces the earlier alarm. For example, a pause at time t and another at t+30
     * min leave a single alarm at t+90 min.
     */
    public void scheduleAlarm() {
        // Broadcast to the alarm receiver, to be scheduled with the alarm manager.
        final int ALARM_ID = ThePlugAlarmReceiver.ALARM_CODE;
        Intent intent = new Intent(context, ThePlugAlarmReceiver.class);
        intent.putExtra(getString(R.string.alarm_code), ALARM_ID);
        intent.putExtra(getString(R.string.alarm_string), "ThePlugService");

        PendingIntent pIntent = PendingIntent.getBroadcast(this, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Fire once, one hour from now
        final int ALARM_TRIGGER_AT_TIME_MILLIS = (1000 * 60 * 60);
        System.currentTimeMillis();
        long delayTime = (System.currentTimeMillis() + (ALARM_TRIGGER_AT_TIME_MILLIS));

        //Get the AlarmManager service
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
            alarm.set(AlarmManager.RTC_WAKEUP, delayTime, pIntent);
        }
    }

    /**
     * Cancelling matches on component and request code. The extras do not affect the match, so
     * this removes the alarm set by scheduleAlarm.
     */
    public void cancelAlarm() {
        // This intent must be the same used to schedule the task.
        final int ALARM_ID = ThePlugAlarmReceiver.ALARM_CODE;
        Intent intent = new Intent(context, ThePlugAlarmReceiver.class);
        intent.putExtra(getString(R.string.alarm_code), ALARM_ID);
        intent.putExtra(getString(R.string.alarm_string), "ThePlugService");

        PendingIntent pIntent = PendingIntent.getBroadcast(this, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            alarm.cancel(pIntent);
        }
    }

    /**
     * Plays only when SETTINGS_DISABLE_ADLIB is 0, and any earlier clip is released first.
     * Progress-threshold calls choose uniformly from the first three clips, and every other caller
     * chooses from the full list of twelve. create returns a player that is already prepared, so
     * start can follow directly.
     */
    private void playAdlib(String key_value) {

        if (SETTINGS_DISABLE_ADLIB == 0) {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }

            int raw[];
            if (key_value.equalsIgnoreCase("LogMediaPosition")) {
                raw = new int[]{R.raw.temi1, R.raw.martha1, R.raw.temi2};
            } else {
                raw = new int[]{R.raw.temi1, R.raw.martha1, R.raw.mary1, R.raw.temi2, R.raw.manjit1, R.raw.sarah1, R.raw.georgina1, R.raw.halimah, R.raw.chibuzor, R.raw.shaneena, R.raw.eay, R.raw.mashte};
            }

            Random random = new Random();
            try {
                mPlayer = MediaPlayer.create(this, raw[random.nextInt(raw.length)]);
                if (!mPlayer.isPlaying()) {
                    mPlayer.start();
                }
            } catch (Exception e) {
                ThePlugLog.e(THE_PLUG_SERVICE_TAG, "Media Player Adlib Error: " + e);
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    /**
     * Checks the URL with a HEAD request on an AsyncTask before playing. Only an HTTP 200 counts
     * as available: redirects are not followed, so a 3xx or any exception means unavailable.
     */
    private void playbackServiceCheck(String url) {

        class PlaybackTask extends AsyncTask<String, Void, Boolean> {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // setFollowRedirects is static, so it turns off redirect following for every
                    // HttpURLConnection created later in the process, not just this one.
                    HttpURLConnection.setFollowRedirects(false);
                    HttpURLConnection con =
                            (HttpURLConnection) new URL(params[0]).openConnection();
                    con.setRequestMethod("HEAD");
                    ThePlugLog.e(THE_PLUG_SERVICE_TAG, String.valueOf(con.getResponseCode()));
                    return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread. The URL is rebuilt from POSITION as it is now, not from
                // the URL that was checked, so the played track follows any change to POSITION
                // made during the request.
                boolean bResponse = result;
                if (bResponse) {
                    String urlForSong = AppController.BaseURLForSongs + songArrayList.get(POSITION).getFilename();
                    songURL = urlForSong.replaceAll("\\s", "%20");
                    playSong(songURL);

                    // Metadata is copied after prepareAsync has started. onPrepared arrives later
                    // on the main thread, so the notification and saved state built in playMedia
                    // already see these values.
                    songTitle = songArrayList.get(POSITION).getName();
                    songLength = songArrayList.get(POSITION).getLength();
                    albumName = songArrayList.get(POSITION).getAlbum_name();
                    artistName = songArrayList.get(POSITION).getArtist_name();
                    albumImage = songArrayList.get(POSITION).getAlbum_image();
                    albumFile = songArrayList.get(POSITION).getAlbum_file();
                    albumID = songArrayList.get(POSITION).getAlbum_id();
                    albumLength = songArrayList.get(POSITION).getAlbum_length();
                    albumYear = songArrayList.get(POSITION).getYear();
                    albumGenre = songArrayList.get(POSITION).getGenre_name();
                    albumNdisc = songArrayList.get(POSITION).getNdisc();
                    songID = songArrayList.get(POSITION).getId();

                    if (songArrayList.get(POSITION).getPlaylist_id() != 0) {
                        playlist_ID = songArrayList.get(POSITION).getPlaylist_id();
                    }
                    if (songArrayList.get(POSITION).getPlaylist_name() != null) {
                        playlistName = songArrayList.get(POSITION).getPlaylist_name();
                    }

                } else {
                    ThePlugLog.i(THE_PLUG_SERVICE_TAG, "Track Unavailable = " + result);
                    // An unavailable track is skipped with the checker's key. Without a
                    // connection, the current state is saved and playback paused instead.
                    if (AppController.isDataConnectionAvailable(ThePlugService.this)) {
                        playNext("playbackServiceCheck");
                    } else {
                        pauseState();
                    }
                }
            }
        }
        PlaybackTask check = new PlaybackTask();
        check.execute(url);

    }

    /**
     * Stops this service from any context. onDestroy then releases the players and removes the
     * notification.
     */
    public static void stopThePlugService(Context context) {
        Intent intent = new Intent(context, ThePlugService.class);
        context.stopService(intent);
    }

    /**
     * Returned from onBind. getService gives a bound client direct access to this service's public
     * methods.
     */
    public class MusicBinder extends Binder {
        public ThePlugService getService() {
            return ThePlugService.this;
        }
    }

    /**
     * Keeps a single saved row: the old one is deleted before the new one is added, and every
     * number is stored as a string. Called when playback starts at normal volume and on both pause
     * paths.
     */
    private void storeState(int buffering_level, int counter, int mediamax, String name,
                            int song_length, String artist_name, String album_name,
                            int song_id, int playlist_id, String adapter, int item_count, String audioLink,
                            String image, int position, int album_id) {

        SQLite_Playing playingSQLiteDatabase = new SQLite_Playing();
        playingSQLiteDatabase.deletePlaying();
        playingSQLiteDatabase.addPlaying(String.valueOf(buffering_level),
                String.valueOf(counter),
                String.valueOf(mediamax),
                name, String.valueOf(song_length),
                artist_name, album_name, String.valueOf(song_id),
                String.valueOf(playlist_id), adapter, String.valueOf(item_count),
                audioLink, image, String.valueOf(position), String.valueOf(album_id));
    }

    /**
     * Sends the per-user stream count for AppController.USEREMAIL off the main thread.
     * onPostExecute does nothing with the JSON reply.
     */
    private class countUserStream extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {
            Functions userFunction = new Functions();
            JSONObject json = userFunction.userStreamCount(AppController.USEREMAIL);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
        }
    }

    /**
     * Sends the global stream count off the main thread, once for each completed track.
     */
    private class countStream extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... args) {
            Functions functions = new Functions();
            JSONObject json = functions.streamCount();
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
        }
    }
}
