/*
 * Hosts an album's track list in a fragment container, topped by a small playback controller that
 * mirrors what the separate ThePlugService reports. Data flows in through broadcasts: progress
 * updates fill the seek bar, title, times and cover, and buffering and play/pause broadcasts
 * change the button state. Taps flow back out as startService intents carrying action strings such
 * as play, pause, next, prev and repeat. Playback, download and registration state is shared with
 * other screens through static fields on AppController. onCreate picks the fragment from the
 * launch extras, onResume registers receivers and rebuilds the controller, and onPause and
 * onDestroy undo those registrations.
 */
package com.dradelia.theplug.activities;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.dradelia.theplug.R;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.app.ThePlugService;
import com.dradelia.theplug.fragments.FragmentPlaylistSongs;
import com.dradelia.theplug.fragments.FragmentProfileFavouriteList;
import com.dradelia.theplug.fragments.FragmentSearchList;
import com.dradelia.theplug.fragments.FragmentSongList;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.utils.NetworkUtils;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.ads.banner.Banner;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own seek-bar, click and Cast listener. The three Cast listener roles are
 * attached in onCreate and removed in onDestroy, and both steps happen only when Google Play
 * Services is available.
 */
public class AlbumSongsActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        CastStateListener,
        AppVisibilityListener,
        SessionManagerListener<Session> {

    /**
     * Log tag passed to ThePlugLog, set to the simple class name.
     */
    private static final String TAG = AlbumSongsActivity.class.getSimpleName();
    Banner mAdView;
    private boolean hasRecreated = false;
    /**
     * album* ints come from the launch extras in onCreate. The remaining ints are overwritten by
     * updateUI on every progress broadcast. They keep their last values when a broadcast has no
     * extras, and showControllerView and onSessionStarted read them back later.
     */
    private int bufferingLevel, counter, mediamax, trackLength, trackID, albumID,
            albumNdisc, albumLength, service_AlbumNdisc, service_AlbumID, service_AlbumLength,
            service_PlaylistID, service_ItemCount, service_Position;
    /**
     * service_AudioLink holds the stream address from the latest progress broadcast, and
     * onSessionStarted hands it to a Cast receiver. albumName from the launch extras becomes the
     * activity title on first creation.
     */
    private String service_AudioLink, albumName, service_AlbumName, service_TrackTitle;
    /**
     * controllerMessageJSON holds the footer text last fetched by GetFooterMessageTask. The
     * delayed check in onResume shows that text instead of track data when nothing is playing.
     */
    private String albumYear, artistName, albumImage, service_AlbumImage,
            albumFile, service_AlbumFile, albumGenre, service_AlbumGenre, service_AlbumYear,
            service_PlaylistName,
            service_Adapter, service_TrackArtist, controllerMessageJSON;
    private Button asButtonPlayPause;
    private SeekBar asSeekBar;
    private TextView asTrackTitle, controllerMessage, asTrackLength, asTrackDuration;
    private ImageView asAlbumImageController;
    /**
     * Repeat toggle in the controller. Its icon and click listener are chosen from
     * AppController.repeatOnce and repeatAll in initializeViews and again in updateUI.
     */
    public ImageView buttonRepeat;
    private View asControllerView;
    private FragmentSongList songListFragment;
    private FragmentProfileFavouriteList favListFragment;
    private FragmentSearchList searchSongFragment;
    private FragmentPlaylistSongs playlistSongFragment;
    private InterstitialAd mInterstitialAd;
    /**
     * The receiver and its flag go together: the flag is set to true only after registerReceiver
     * succeeds and back to false after unregisterReceiver. Each unregister call is guarded by the
     * flag, so it is never made for a receiver that is not registered.
     */
    private NetworkChangeReceiver albumSongsNetworkReceiver;
    private boolean albumSongsNetworkBroadcastIsRegistered;
    /**
     * Read from the default shared preferences in onCreate. Together with a logged-in session it
     * decides whether the banner ad or the mini controller takes the screen.
     */
    boolean ad_free;
    private CoordinatorLayout albumSongsLayout;
    private FragmentManager fragmentManager;
    /**
     * The fragment last passed to switchContent, or the one recovered from saved state.
     * onSaveInstanceState, Back and Up use it to decide what to save and where to go.
     */
    private Fragment contentFragment;
    private IntroductoryOverlay mIntroductoryOverlay;
    /**
     * The Cast route item returned by AppController.castMenu. The introductory overlay is anchored
     * to it, so the overlay can appear only after the options menu exists.
     */
    private MenuItem mMediaRouterButton;
    /**
     * Registered for the service's pause action in registerReceivers. It shows the play icon and
     * rebinds the button so the next tap sends a play action, which keeps the icon and the click
     * action in step.
     */
    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
            asButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent playIntent = new Intent(getApplicationContext(), ThePlugService.class);
                    playIntent.setAction("com.dradelia.theplug.action.play");
                    startService(playIntent);
                }
            });
        }
    };
    /**
     * Mirror of pauseReceiver: on a play broadcast it shows the pause icon and makes the next tap
     * send a pause action to the service.
     */
    private final BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
            asButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pauseIntent = new Intent(getApplicationContext(), ThePlugService.class);
                    pauseIntent.setAction("com.dradelia.theplug.action.pause");
                    startService(pauseIntent);
                }
            });
        }
    };
    /**
     * Registered for the seekprogress action, the channel the service uses to push position,
     * buffering and track details while playing.
     */
    public BroadcastReceiver UIBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            // Update UI
            updateUI(serviceIntent);
        }
    };
    /**
     * Registered for the broadcastbuffer action. The buffering state code is handled in showPD.
     */
    private final BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent bufferIntent) {
            // Handle buffering state
            showPD(bufferIntent);
        }
    };

    /**
     * Order matters here. Extras are routed through onNewIntent before the layout exists, which is
     * safe only because every fragment switch there is posted to run later. Views must be
     * initialized before setListeners touches the seek bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false, meaning ads show, when the preference was never written.
        ad_free = AppController.defaultSharedPrefs.getBoolean(getString(R.string.key_adfree), false);

        // Sends the launch intent through the same routing as later intents. Each branch there
        // posts its fragment switch with a 1 ms delay, so it runs after onCreate returns and
        // replaces the default song list set up below.
        onNewIntent(getIntent());

        // Without Play Services the layout lacks the Cast mini controller, so Cast-only views must
        // not be assumed to exist in that layout.
        if (AppController.isGooglePlayServicesAvailable(this)) {
            setContentView(R.layout.activity_album_songs);
        } else {
            setContentView(R.layout.activity_album_songs_no_mini_controller);
        }

        // Visibility preference values seen in this class are "0" (hide controller), "1" (show
        // controller and its container) and "2" (show controller items but hide the container in
        // showControllerView). The default is "1".
        AppController.prefControllerVisibility = AppController.defaultSharedPrefs.getString(getString(R.string.key_controller_visibility), "1");

        // A failure while binding views is reported in a long toast with the exception class and
        // message rather than stopping onCreate.
        try {
            initializeViews();
            setListeners();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Replaces the main thread's StrictMode policy with one that permits every operation, so
        // disk and network calls made on this thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar. Up navigation is handled in onOptionsItemSelected under android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Root layout used as the anchor for every snackbar this activity shows.
        albumSongsLayout = (CoordinatorLayout) findViewById(R.id.albumSongsLayout);

        //start download managers
        AppController.downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        //getting values from previous intent
        Intent i = getIntent();
        // With no extras the album fields stay null or zero. MainActivity is started, but this
        // activity is not finished and continues its setup.
        Bundle extras = i.getExtras();
        if (extras != null) {
            albumID = extras.getInt(getString(R.string.id));
            albumName = extras.getString(getString(R.string.album_name));
            artistName = extras.getString(getString(R.string.artist_name));
            albumFile = extras.getString(getString(R.string.album_file));
            albumImage = extras.getString(getString(R.string.image));
            albumYear = extras.getString(getString(R.string.year));
            albumGenre = extras.getString(getString(R.string.genre_name));
            albumLength = extras.getInt(getString(R.string.album_length));
            albumNdisc = extras.getInt(getString(R.string.ndisc));

        } else {
            // No extras, go to main activity
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
        }

        // isMusicActive reports any music playback on the device, not only this app's service.
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // The controller shows at creation only when music is active, the user is logged in and
        // ad-free, and the visibility preference is not "0". In every other case it is hidden,
        // which also brings the banner back for non-ad-free users.
        if (audioManager != null && audioManager.isMusicActive() && AppController.session.isLoggedIn() && ad_free) {

            if (!AppController.prefControllerVisibility.equalsIgnoreCase("0")) {
                //actionbar view
                showControllerView();
            }

        } else {

            hideControllerView();
        }

        FloatingActionButton fab_albumDownload = (FloatingActionButton) findViewById(R.id.fb_download);
        if (fab_albumDownload != null) {
            // Below Lollipop the album download button is hidden while music plays. updateUI hides
            // it below Lollipop on any progress broadcast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (audioManager != null && audioManager.isMusicActive()) {
                    fab_albumDownload.setVisibility(View.GONE);
                }
            }
        }

        // On recreation the fragment manager has already restored its fragments, so only
        // references are re-looked-up by tag. Only the favourite_list tag is handled in the
        // switch, so for other saved tags contentFragment is not set by this block.
        fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            //Restore the fragment's instance
            if (savedInstanceState.containsKey("content")) {
                String tag = savedInstanceState.getString("content");
                switch (tag) {
                    case "favourite_list":
                        if (fragmentManager.findFragmentByTag(tag) != null) {
                            setFragmentTitle(R.string.title_playlist);
                            contentFragment = fragmentManager.findFragmentByTag(tag);
                        }
                        break;
                }
            } else {
                if (fragmentManager.findFragmentByTag("song_list") != null) {
                    songListFragment = (FragmentSongList) fragmentManager.findFragmentByTag("song_list");
                    contentFragment = songListFragment;
                }
            }
        } else {

            // Make an instance of fragment song list
            songListFragment = new FragmentSongList();

            setTitle(albumName);

            switchContent(songListFragment, "song_list");

        }

        AppController.defaultSharedPrefs.getBoolean(getString(R.string.key_adfree), false);

        // Looked up again here because the footer message task and onResume update them directly.
        asControllerView = findViewById(R.id.controlView);
        controllerMessage = (TextView) findViewById(R.id.controllerMessage);

        try {

            // The footer message is fetched one second after creation and only when a data
            // connection exists. Otherwise a yellow snackbar asks for a network.
            if (AppController.isDataConnectionAvailable(AlbumSongsActivity.this)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new GetFooterMessageTask().execute();
                    }
                }, 1000);

            } else {

                AppController.showSnack(albumSongsLayout, getString(R.string.network_a_must), Color.YELLOW);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any network receiver this instance still has registered is dropped, and the flag is kept
        // in step. A failure is reported by toast.
        if (albumSongsNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(albumSongsNetworkReceiver);
                albumSongsNetworkBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Cast listeners, removed again in onDestroy; CastContext.getSharedInstance needs Play Services.
        if (AppController.isGooglePlayServicesAvailable(this)) {
            CastContext.getSharedInstance(this).addAppVisibilityListener(this);
            CastContext.getSharedInstance(this).addCastStateListener(this);
            CastContext.getSharedInstance(this).getSessionManager().addSessionManagerListener(this);
        }

    }

    /**
     * Shows one toast for each active notification, depending on whether its id is
     * ThePlugService.NOTIFICATION_ID. No notifications means no toast. getActiveNotifications
     * needs API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkNotification() {

        // getActiveNotifications returns only notifications posted by this app, so the loop
        // compares each one against the service's notification id.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();

        for (StatusBarNotification sbNotification : statusBarNotifications) {
            if (sbNotification.getId() == ThePlugService.NOTIFICATION_ID) {
                AppController.showToastShort(this, "API23: Notification VISIBLE");
            } else {
                AppController.showToastShort(this, "API23: Notification __INVISIBLE__");
            }
        }
    }

    /**
     * Back and Up read getIntent(), which this method does not replace. They therefore keep seeing
     * the launch intent's extras even after a later intent switched the fragment here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Logs every non-null extra as key, value and runtime class, for tracing which caller
            // opened the screen.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    ThePlugLog.d(TAG, String.format("%s %s (%s)", key,
                            value.toString(), value.getClass().getName()));
                }
            }
            String intentAdapter = extras.getString(getString(R.string.adapter));
            extras.getString(getString(R.string.playlist_name));

            // Keys are checked in priority order: playlist, search, search-song or
            // search-song-favourite, playlist-song, then the adapter name. Only the first match
            // switches content. For example, an intent carrying both playlist_key and adapter
            // FAV_LIST_ADAPTER gets the favourites list by the first branch.
            if (extras.containsKey(getString(R.string.playlist_key))) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only this branch sets a title. The other branches keep whatever title is
                        // current.
                        setFragmentTitle(R.string.title_playlist);

                        favListFragment = new FragmentProfileFavouriteList();
                        switchContent(favListFragment, "favourite_list");
                    }
                }, 1);
            } else if (extras.containsKey(getString(R.string.search_key))) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        searchSongFragment = new FragmentSearchList();
                        switchContent(searchSongFragment, "search_list");
                    }
                }, 1);
            } else if (extras.containsKey(getString(R.string.search_song_key)) || extras.containsKey(getString(R.string.search_song_fav_key))) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        searchSongFragment = new FragmentSearchList();
                        switchContent(searchSongFragment, "search_list");
                    }
                }, 1);

            } else if (extras.containsKey(getString(R.string.playlist_song_key))) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        playlistSongFragment = new FragmentPlaylistSongs();
                        switchContent(playlistSongFragment, "playlist_songs");
                    }
                }, 1);

            } else if (intentAdapter != null && intentAdapter.equalsIgnoreCase("SONGS_PLAYLIST_ADAPTER")) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        playlistSongFragment = new FragmentPlaylistSongs();
                        switchContent(playlistSongFragment, "playlist_songs");
                    }
                }, 1);

            } else if ((intentAdapter != null && intentAdapter.equalsIgnoreCase("FAV_LIST_ADAPTER")) || (intentAdapter != null && intentAdapter.equalsIgnoreCase("LOCAL_PLAYLIST_ADAPTER"))) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        favListFragment = new FragmentProfileFavouriteList();
                        switchContent(favListFragment, "favourite_list");
                    }
                }, 1);

            }

        }
    }

    /**
     * Builds a full-screen ad for the configured unit and shows it as soon as it loads, through
     * the listener below. Showing therefore happens asynchronously, after this method returns.
     */
    private void interstitialAd() {

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        final AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent(getString(R.string.app_name))
                .build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
        });
    }

    private void showInterstitial() {

        // Guarded so a call made before loading completes does nothing instead of showing an empty
        // ad.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    //	Update UI method
    private void updateUI(Intent serviceIntent) {

        //	get data from bundles
        Bundle bundle = serviceIntent.getExtras();
        // A broadcast without extras leaves every field at its previous value, and the views below
        // are then refreshed from those old values.
        if (bundle != null) {
            bufferingLevel = bundle.getInt(getString(R.string.buffering_level));
            counter = bundle.getInt(getString(R.string.counter));
            mediamax = bundle.getInt(getString(R.string.mediamax));
            service_AudioLink = bundle.getString(getString(R.string.audioLink));
            service_AlbumName = bundle.getString(getString(R.string.album_name));
            service_TrackTitle = bundle.getString(getString(R.string.name));
            trackID = bundle.getInt(getString(R.string.song_id));
            trackLength = bundle.getInt(getString(R.string.song_length));
            service_TrackArtist = bundle.getString(getString(R.string.artist_name));
            service_AlbumImage = bundle.getString(getString(R.string.image));
            service_PlaylistID = bundle.getInt(getString(R.string.playlist_id));
            service_PlaylistName = bundle.getString(getString(R.string.playlist_name));
            service_Adapter = bundle.getString(getString(R.string.adapter));
            service_Position = bundle.getInt(getString(R.string.pos));

            // set now playing appController ID
            AppController.playingSongID = trackID;

            //set values
            asSeekBar.setMax(mediamax);
            // Primary progress is the play position and secondary is the buffered amount, both on
            // the mediamax scale. For example, mediamax 200000, counter 50000 and bufferingLevel
            // 120000 draw the thumb at a quarter and the buffer at 60%.
            asSeekBar.setProgress(counter);
            asSeekBar.setSecondaryProgress(bufferingLevel);

            service_AlbumFile = bundle.getString(getString(R.string.album_file));
            service_AlbumYear = bundle.getString(getString(R.string.year));
            service_AlbumNdisc = bundle.getInt(getString(R.string.ndisc));
            service_AlbumGenre = bundle.getString(getString(R.string.genre_name));
            service_AlbumLength = bundle.getInt(getString(R.string.album_length));
            service_AlbumID = bundle.getInt(getString(R.string.id));
            service_ItemCount = bundle.getInt(getString(R.string.item_count));

        }

        // PLAYED is raised by showPD on each buffering broadcast and cleared here. The title and
        // visibility refresh therefore runs once per buffering event, not on every progress tick.
        if (AppController.PLAYED) {
            AppController.PLAYED = false;

            if (AppController.session.isLoggedIn() && ad_free) {
                asTrackTitle.setVisibility(View.VISIBLE);

                //	Set service TrackTitle
                String playing = service_TrackTitle + getString(R.string.title_separator) + service_TrackArtist;

                asTrackTitle.setText(playing);
                asTrackTitle.setSelected(true);

                // Preference "1" or "2" shows the controller and hides the footer message. Any
                // other value hides the controller.
                if (AppController.prefControllerVisibility.equalsIgnoreCase("1") || AppController.prefControllerVisibility.equalsIgnoreCase("2")) {
                    if (asControllerView != null) {
                        showControllerView();
                        controllerMessage.setVisibility(View.GONE);
                    }
                } else {
                    hideControllerView();
                }

            }
        }

        // A progress broadcast means playback is running, so the button is forced to the pause
        // icon and a tap sends the pause action. This replaces the listener from initializeViews
        // or showPD.
        asButtonPlayPause = (Button) findViewById(R.id.btnPlayPause);
        if (asButtonPlayPause != null) {
            asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);

            //	add click listener to thePlug service
            asButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pauseIntent = new Intent(getApplicationContext(), ThePlugService.class);
                    pauseIntent.setAction("com.dradelia.theplug.action.pause");
                    startService(pauseIntent);
                }
            });
        }

        FloatingActionButton fab_albumDownload = (FloatingActionButton) findViewById(R.id.fb_download);
        if (fab_albumDownload != null) {
            // Below Lollipop the download button is hidden whenever a progress broadcast arrives.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                fab_albumDownload.setVisibility(View.GONE);
            }
        }

        //add dynamic track duration timer
        asTrackDuration.setText(AppController.getCounterTime(trackLength, counter));

        //set dynamic track total length timer
        asTrackLength.setText(AppController.getMilliTime(trackLength));

        asAlbumImageController = (ImageView) findViewById(R.id.albumImageController);

        // Whitespace in the file name is percent-encoded so Picasso gets a loadable URL. For
        // example, "Best Of.jpg" becomes "Best%20Of.jpg". A null service_AlbumImage is appended as
        // the text "null".
        String albumImageUrl = AppController.BaseURLForAlbumsImage + service_AlbumImage;
        albumImageUrl = albumImageUrl.replaceAll("\\s", "%20");

        // Picasso shows the placeholder while loading and the system error icon if the load fails.
        Picasso.with(getApplicationContext())
                .load(albumImageUrl)
                .placeholder(R.drawable.albumcover_placeholder) // optional
                .error(android.R.drawable.stat_notify_error)         // optional
                .into(asAlbumImageController);

        // Opens NowPlayingActivity with a snapshot of the service's current track, album and
        // playlist values. FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance instead of
        // stacking a new one.
        asAlbumImageController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent album = new Intent(AlbumSongsActivity.this, NowPlayingActivity.class);
                Bundle serviceBundle = new Bundle();
                serviceBundle.putInt(getString(R.string.id), service_AlbumID);
                serviceBundle.putString(getString(R.string.artist_name), service_TrackArtist);
                serviceBundle.putString(getString(R.string.album_name), service_AlbumName);
                serviceBundle.putString(getString(R.string.image), service_AlbumImage);
                serviceBundle.putString(getString(R.string.album_file), service_AlbumFile);
                serviceBundle.putString(getString(R.string.year), service_AlbumYear);
                serviceBundle.putString(getString(R.string.genre_name), service_AlbumGenre);
                serviceBundle.putInt(getString(R.string.album_length), service_AlbumLength);
                serviceBundle.putInt(getString(R.string.ndisc), service_AlbumNdisc);

                serviceBundle.putInt(getString(R.string.song_id), trackID);
                serviceBundle.putInt(getString(R.string.playlist_id), service_PlaylistID);
                serviceBundle.putString(getString(R.string.playlist_name), service_PlaylistName);
                serviceBundle.putString(getString(R.string.adapter), service_Adapter);
                serviceBundle.putInt(getString(R.string.item_count), service_ItemCount);
                // The plugging_key extra is stored with its own name as the value, so its presence
                // is the meaningful signal.
                serviceBundle.putString(getString(R.string.plugging_key), getString(R.string.plugging_key));

                album.putExtras(serviceBundle);
                album.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(album);
            }
        });

        // The repeat button cycles off → once → all → off. Each tap sends the matching action to
        // the service and flips the flags. The icon changes only on the next initializeViews or
        // updateUI, since the tap itself does not redraw it.
        if (buttonRepeat != null) {
            if (AppController.repeatOnce) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_once_white);
                // Listen for "repeat all" button clicks
                buttonRepeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent repeatIntent = new Intent(getApplicationContext(), ThePlugService.class);
                        repeatIntent.setAction("com.dradelia.theplug.action.repeatall");
                        startService(repeatIntent);
                        AppController.repeatAll = true;
                        AppController.repeatOnce = false;
                    }
                });
            } else if (AppController.repeatAll) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_white);
                // Listen for "clear repeat" button clicks
                buttonRepeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent repeatIntent = new Intent(getApplicationContext(), ThePlugService.class);
                        repeatIntent.setAction("com.dradelia.theplug.action.clearrepeat");
                        startService(repeatIntent);
                        AppController.repeatOnce = false;
                        AppController.repeatAll = false;
                    }
                });
            } else {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_off_white);
                // Listen for "repeat once" button clicks
                buttonRepeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent repeatIntent = new Intent(getApplicationContext(), ThePlugService.class);
                        repeatIntent.setAction("com.dradelia.theplug.action.repeat");
                        startService(repeatIntent);
                        // From the off state neither flag was true, so setting repeatOnce alone is
                        // enough to move to "once".
                        AppController.repeatOnce = true;
                    }
                });
            }
        }

    }

    // Initialize all controls
    private void initializeViews() {

        // Base URLs are re-read from preferences on every call. updateUI, showControllerView and
        // onSessionStarted concatenate image names onto them.
        AppController.BaseURLForSongs = AppController.defaultSharedPrefs.getString(getString(R.string.base_songs_url), "base_songs_url");
        AppController.BaseURLForAlbumsImage = AppController.defaultSharedPrefs.getString(getString(R.string.base_album_image_url), "base_album_image_url");
        AppController.NoImageURL = AppController.defaultSharedPrefs.getString(getString(R.string.no_image_url), "no_image_url");

        //	get last played song properties
        HashMap<String, String> played = AppController.playingSQLiteDatabase.getPlayed();

        // Restores the last played track from the playing database into AppController statics.
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric entry.
        // onCreate wraps this method in try/catch, but onResume calls it directly.
        if (!played.isEmpty()) {
            AppController.BUFFERING_LEVEL = Integer.parseInt(played.get("buffering_level"));
            AppController.COUNTER = Integer.parseInt(played.get("counter"));
            AppController.MEDIAMAX = Integer.parseInt(played.get("mediamax"));
            AppController.NAME = played.get("name");
            AppController.SONG_LENGTH = Integer.parseInt(played.get("song_length"));
            AppController.ARTIST_NAME = played.get("artist_name");
            AppController.ALBUM_NAME = played.get("album_name");
            AppController.SONG_ID = Integer.parseInt(played.get("song_id"));
            AppController.PLAYLIST_ID = Integer.parseInt(played.get("playlist_id"));
            AppController.ADAPTER = played.get("adapter");
            AppController.ITEM_COUNT = Integer.parseInt(played.get("item_count"));
            AppController.AUDIOLINK = played.get("audioLink");
            AppController.ALBUM_IMAGE = played.get("image");
            AppController.PPOSITION = Integer.parseInt(played.get("position"));
            AppController.ALBUM_ID = Integer.parseInt(played.get("album_id"));
        }

        // banner ad view
        mAdView = (Banner) findViewById(R.id.adView);
        // Logged-in ad-free users lose the banner, and everyone else sees it.
        if (AppController.session.isLoggedIn() && ad_free) {
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
                mAdView.hideBanner();
            }
        } else {
            if (mAdView != null) {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.showBanner();
            }
        }

        //actionbar view
        asControllerView = findViewById(R.id.controlView);

        //actionbar controls

        asButtonPlayPause = (Button) findViewById(R.id.btnPlayPause);
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        //	check if audio is playing
        if (audioManager != null && !audioManager.isMusicActive()) {
            // The icon reflects device-wide playback: play when nothing is playing, pause
            // otherwise.
            asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
        } else {
            asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
        }

        //	add click listener to thePlug service
        asButtonPlayPause.setOnClickListener(this);

        asSeekBar = (SeekBar) findViewById(R.id.seekBar);
        // Tints the track white. The thumb is tinted only from Jelly Bean, because
        // SeekBar.getThumb needs API 16.
        asSeekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            asSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        asTrackTitle = (TextView) findViewById(R.id.scrollingTicker);
        asTrackLength = (TextView) findViewById(R.id.tLength);
        asTrackDuration = (TextView) findViewById(R.id.songDuration);

        asAlbumImageController = (ImageView) findViewById(R.id.albumImageController);

        controllerMessage = (TextView) findViewById(R.id.controllerMessage);

        buttonRepeat = (ImageView) findViewById(R.id.btnRepeat);

        // Initial repeat icon, with the same three-state choice as updateUI but without listeners.
        if (buttonRepeat != null) {
            if (AppController.repeatOnce) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_once_white);
            } else if (AppController.repeatAll) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_white);
            } else {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_off_white);
            }
        }

        //	Show all controller layouts if user is logged in
        if (AppController.session.isLoggedIn() && ad_free) {

            // The container is shown for logged-in ad-free users unless the preference is "0".
            if ((asControllerView != null) && (!AppController.prefControllerVisibility.equalsIgnoreCase("0"))) {
                asControllerView.setVisibility(View.VISIBLE);
            }

        } else {

            if (asControllerView != null) {
                asControllerView.setVisibility(View.GONE);
            }

        }

        // COUNTER of -1 or 0 is taken as no saved position, so the controller is hidden. Either
        // call below overrides the container visibility chosen just above. For example, a restored
        // COUNTER of 30000 shows the controller even for a non-ad-free user.
        if (AppController.COUNTER == -1 || AppController.COUNTER == 0) {

            hideControllerView();

        } else {

            showControllerView();

        }

    }

    private void buttonPlayPauseClick() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // When nothing is playing, AppController.getFileSize is handed the restored last-played
        // values with the paused key. When music is active and the service runs, the play action
        // is sent instead.
        if (audioManager != null && !audioManager.isMusicActive()) {
            AppController.getFileSize(
                    this,
                    AppController.NAME,
                    AppController.ARTIST_NAME,
                    AppController.ALBUM_NAME,
                    AppController.ALBUM_IMAGE,
                    null,
                    AppController.AUDIOLINK,
                    AppController.PPOSITION,
                    getString(R.string.paused_key),
                    AppController.SONG_ID,
                    AppController.PLAYLIST_ID,
                    AppController.ITEM_COUNT,
                    AppController.nowPlayingPrefs.loadAudio(),
                    AppController.MEDIAMAX,
                    AppController.COUNTER);
        } else {
            if (AppController.isMyServiceRunning(ThePlugService.class, this)) {
                Intent playIntent = new Intent(getApplicationContext(), ThePlugService.class);
                playIntent.setAction("com.dradelia.theplug.action.play");
                startService(playIntent);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id. Play/pause goes through buttonPlayPauseClick, and forward and
        // rewind send next and prev actions to the service. Other ids are ignored.
        switch (v.getId()) {
            case R.id.btnPlayPause:
                buttonPlayPauseClick();
                break;
            case R.id.forward:
                Intent nextIntent = new Intent(getApplicationContext(), ThePlugService.class);
                nextIntent.setAction("com.dradelia.theplug.action.next");
                startService(nextIntent);
                break;
            case R.id.rewind:
                Intent prevIntent = new Intent(getApplicationContext(), ThePlugService.class);
                prevIntent.setAction("com.dradelia.theplug.action.prev");
                startService(prevIntent);
                break;

            default:
                break;
        }

    }

    // Set listeners
    private void setListeners() {
        // asSeekBar must already be set by initializeViews, which onCreate calls first.
        asSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags send a seek. Programmatic setProgress calls from updateUI arrive with
        // fromUser false, so progress broadcasts do not echo back to the service as seeks.
        if (fromUser) {
            int pos = seekBar.getProgress();
            // The shared AppController.seekbarIntent carries the new position under the seekpos
            // key. Because it is reused, each send overwrites the previous position.
            AppController.seekbarIntent.putExtra(getString(R.string.seekpos), pos);
            sendBroadcast(AppController.seekbarIntent);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // Handle buffering state broadcast
    private void showPD(Intent bufferIntent) {

        //	extract buffer caller from intent
        String bufferValue = bufferIntent.getStringExtra(getString(R.string.buffering_intent));
        // The buffering code arrives as a string. Integer.parseInt throws if it is missing or not
        // a number.
        bufferIntent.getStringExtra(getString(R.string.adapter));

        //	String to integer
        int bufferIntValue = Integer.parseInt(bufferValue);

        // Codes 0, 1 and 2 all raise the PLAYED flags, which each screen clears when it next
        // refreshes, for example updateUI here. Code 2 also switches the button to the play icon.
        // Any other code does nothing.
        switch (bufferIntValue) {
            case 0:

                AppController.PLAYED = true;
                AppController.PLAYED_MAIN = true;
                AppController.PLAYED_SONG = true;
                AppController.PLAYED_PLAYLIST_SONG = true;
                AppController.PLAYED_FAV_LIST = true;
                AppController.PLAYED_SEARCH = true;
                AppController.PLAYED_NOW_PLAYING = true;

                break;
            case 1:

                AppController.PLAYED = true;
                AppController.PLAYED_MAIN = true;
                AppController.PLAYED_SONG = true;
                AppController.PLAYED_PLAYLIST_SONG = true;
                AppController.PLAYED_FAV_LIST = true;
                AppController.PLAYED_SEARCH = true;
                AppController.PLAYED_NOW_PLAYING = true;

                break;
            case 2:

                // Non-ad-free users lose the controller on code 2 unless the preference is "1".
                if (!ad_free && (!AppController.prefControllerVisibility.equalsIgnoreCase("1"))) {
                    hideControllerView();
                }

                if (asButtonPlayPause != null) {
                    asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
                    // Rebinding to this sends the next tap through buttonPlayPauseClick, which
                    // resumes or restarts playback.
                    asButtonPlayPause.setOnClickListener(this);
                }

                AppController.PLAYED = true;
                AppController.PLAYED_MAIN = true;
                AppController.PLAYED_SONG = true;
                AppController.PLAYED_PLAYLIST_SONG = true;
                AppController.PLAYED_FAV_LIST = true;
                AppController.PLAYED_SEARCH = true;
                AppController.PLAYED_NOW_PLAYING = true;

                break;
        }

    }

    /**
     * Hides every controller piece, including the footer message and the container, with null
     * checks so it is safe before views are bound. For users who are not ad-free the banner
     * returns in the same step.
     */
    public void hideControllerView() {
        if (asSeekBar != null) {
            asSeekBar.setVisibility(View.GONE);
        }

        if (asButtonPlayPause != null) {
            asButtonPlayPause.setVisibility(View.GONE);
        }

        if (asTrackTitle != null) {
            asTrackTitle.setVisibility(View.GONE);
        }

        if (asTrackLength != null) {
            asTrackLength.setVisibility(View.GONE);
        }

        if (asTrackDuration != null) {
            asTrackDuration.setVisibility(View.GONE);
        }

        if (asAlbumImageController != null) {
            asAlbumImageController.setVisibility(View.GONE);
        }

        if (controllerMessage != null) {
            controllerMessage.setVisibility(View.GONE);
        }

        if (asControllerView != null) {
            asControllerView.setVisibility(View.GONE);
        }

        if (!ad_free) {
            if (mAdView != null) {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.showBanner();
            }
        }

    }

    /**
     * Makes the controller pieces visible, then fills them from either live service data or
     * restored values. For logged-in ad-free users the banner is hidden, and the container follows
     * the preference: "1" shows it and anything else hides it.
     */
    private void showControllerView() {

        if (asSeekBar != null) {
            asSeekBar.setVisibility(View.VISIBLE);
        }

        if (asButtonPlayPause != null) {
            asButtonPlayPause.setVisibility(View.VISIBLE);
        }

        if (asTrackTitle != null) {
            asTrackTitle.setVisibility(View.VISIBLE);
        }

        if (asTrackLength != null) {
            asTrackLength.setVisibility(View.VISIBLE);
        }

        if (asTrackDuration != null) {
            asTrackDuration.setVisibility(View.VISIBLE);
        }

        if (asAlbumImageController != null) {
            asAlbumImageController.setVisibility(View.VISIBLE);
        }

        if (controllerMessage != null) {
            controllerMessage.setVisibility(View.VISIBLE);
        }

        if (AppController.session.isLoggedIn() && ad_free) {
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
                mAdView.hideBanner();
            }
        }

        if (AppController.session.isLoggedIn() && ad_free) {
            if (asControllerView != null) {
                if (AppController.prefControllerVisibility.equalsIgnoreCase("1")) {
                    asControllerView.setVisibility(View.VISIBLE);
                } else {
                    asControllerView.setVisibility(View.GONE);
                }
            }
        }

        //	Set default media player status
        if (AppController.SONG_LENGTH != -1 || AppController.COUNTER != 0) {

            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            String albumImageUrl;

            // Use service data if music is playing
            if (audioManager != null && audioManager.isMusicActive()) {

                //	Set TrackTitle
                String playing = service_TrackTitle + getString(R.string.title_separator) + service_TrackArtist;

                asTrackTitle.setText(playing);
                asTrackTitle.setSelected(true);

                //add dynamic track duration timer
                asTrackDuration.setText(AppController.getCounterTime(trackLength, counter));

                //set dynamic track total length timer
                asTrackLength.setText(AppController.getMilliTime(trackLength));

                //set values
                asSeekBar.setMax(mediamax);
                asSeekBar.setProgress(counter);
                asSeekBar.setSecondaryProgress(bufferingLevel);

                albumImageUrl = AppController.BaseURLForAlbumsImage + service_AlbumImage;

            } else {

                //	Set TrackTitle
                String playing = AppController.NAME + getString(R.string.title_separator) + AppController.ARTIST_NAME;

                asTrackTitle.setText(playing);

                //add dynamic track duration timer
                asTrackDuration.setText(AppController.getCounterTime(AppController.SONG_LENGTH, AppController.COUNTER));

                //set dynamic track total length timer
                asTrackLength.setText(AppController.getMilliTime(AppController.SONG_LENGTH));

                //set values
                asSeekBar.setMax(AppController.MEDIAMAX);
                // No secondary (buffer) progress is set for restored data.
                asSeekBar.setProgress(AppController.COUNTER);

                albumImageUrl = AppController.BaseURLForAlbumsImage + AppController.ALBUM_IMAGE;

            }

            albumImageUrl = albumImageUrl.replaceAll("\\s", "%20");

            Picasso.with(getApplicationContext())
                    .load(albumImageUrl)
                    .placeholder(R.drawable.albumcover_placeholder) // optional
                    .error(android.R.drawable.stat_notify_error)         // optional
                    .into(asAlbumImageController);

            // This listener opens NowPlayingActivity with no extras, unlike the one set in
            // updateUI. It stays in place until the next progress broadcast replaces it.
            asAlbumImageController.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent playing = new Intent(AlbumSongsActivity.this, NowPlayingActivity.class);
                    playing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(playing);
                }
            });

            // Listen for play button clicks
            asButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the service is running, a play action resumes it. Otherwise playback is
                    // started fresh through AppController.playAudio with the restored link,
                    // position, ids and counter, marked with the paused key.
                    if (AppController.isMyServiceRunning(ThePlugService.class, AlbumSongsActivity.this)) {

                        Intent playIntent = new Intent(getApplicationContext(), ThePlugService.class);
                        playIntent.setAction("com.dradelia.theplug.action.play");
                        startService(playIntent);
                    } else {

                        AppController.playAudio(
                                AlbumSongsActivity.this,
                                AppController.AUDIOLINK,
                                AppController.PPOSITION,
                                getString(R.string.paused_key),
                                AppController.SONG_ID,
                                AppController.PLAYLIST_ID,
                                AppController.ITEM_COUNT,
                                AppController.nowPlayingPrefs.loadAudio(),
                                AppController.MEDIAMAX,
                                AppController.COUNTER);
                    }
                }
            });
        }
    }


    /**
     * Hides only the track-related pieces, leaving the footer message, container and banner alone.
     * The footer message can then occupy the controller space by itself.
     */
    private void hideControllerViewItems() {

        if (asSeekBar != null) {
            asSeekBar.setVisibility(View.GONE);
        }

        if (asButtonPlayPause != null) {
            asButtonPlayPause.setVisibility(View.GONE);
        }

        if (asTrackTitle != null) {
            asTrackTitle.setVisibility(View.GONE);
        }

        if (asTrackLength != null) {
            asTrackLength.setVisibility(View.GONE);
        }

        if (asTrackDuration != null) {
            asTrackDuration.setVisibility(View.GONE);
        }

        if (asAlbumImageController != null) {
            asAlbumImageController.setVisibility(View.GONE);
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only favourites are recorded by name. Every other fragment, search and playlist songs
        // included, is saved as "song_list".
        if (contentFragment instanceof FragmentProfileFavouriteList) {
            outState.putString("content", "favourite_list");
        } else {
            outState.putString("content", "song_list");
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSessionStarting(Session session) {

    }

    /**
     * Runs when a Cast session starts. If a remote media client exists and music is playing
     * locally, the local controller is hidden, the service is paused, the lists are refreshed, and
     * the current track is loaded on the receiver. With no audio link from a broadcast, local
     * playback is still paused but nothing is loaded remotely.
     */
    @Override
    public void onSessionStarted(Session session, String sessionId) {

        if (AppController.isGooglePlayServicesAvailable(this)) {
            if (CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession() != null) {
                if (CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null) {
                    AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager.isMusicActive()) {
                        hideControllerView();
                        Intent pauseIntent = new Intent(getApplicationContext(), ThePlugService.class);
                        pauseIntent.setAction("com.dradelia.theplug.action.pause");
                        startService(pauseIntent);

                        notifyAdapter();

                        //	send audio link to google cast
                        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

                        // Metadata comes from the last progress broadcast, so tracks never
                        // broadcast during this activity's life are sent with null text.
                        mediaMetadata.putString(MediaMetadata.KEY_TITLE, service_TrackTitle);
                        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, service_TrackArtist);
                        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, service_TrackArtist);
                        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, service_AlbumName);

                        String albumImageUrl = AppController.BaseURLForAlbumsImage + service_AlbumImage;
                        albumImageUrl = albumImageUrl.replaceAll("\\s", "%20");

                        // When no image name has been broadcast, the configured no-image address
                        // is attached.
                        if (service_AlbumImage != null) {
                            mediaMetadata.addImage(new WebImage(Uri.parse(albumImageUrl)));
                            mediaMetadata.addImage(new WebImage(Uri.parse(albumImageUrl)));
                        } else {
                            mediaMetadata.addImage(new WebImage(Uri.parse(AppController.NoImageURL)));
                            mediaMetadata.addImage(new WebImage(Uri.parse(AppController.NoImageURL)));
                        }

                        RemoteMediaClient remoteMediaClient = CastContext.getSharedInstance(getApplicationContext())
                                .getSessionManager().getCurrentCastSession().getRemoteMediaClient();

                        if (service_AudioLink != null && !service_AudioLink.isEmpty()) {
                            MediaInfo mediaInfo = new MediaInfo.Builder(service_AudioLink)
                                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setContentType("audio/mp3")
                                    .setMetadata(mediaMetadata)
                                    .build();
                            // Loads with autoplay on, starting at position 0 ms. The receiver
                            // therefore starts the track from the beginning rather than at the
                            // local counter.
                            remoteMediaClient.load(
                                    mediaInfo,
                                    true,
                                    0);
                        }

                    }

                }
            }
        }

    }

    /**
     * The remaining session callbacks are required by SessionManagerListener and do nothing here.
     */
    @Override
    public void onSessionStartFailed(Session session, int errorCode) {

    }

    @Override
    public void onSessionEnding(Session session) {

    }

    @Override
    public void onSessionEnded(Session session, int errorCode) {

    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {

    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {

    }

    @Override
    public void onSessionResumeFailed(Session session, int errorCode) {

    }

    @Override
    public void onSessionSuspended(Session session, int reason) {

    }

    /**
     * Any previous overlay is removed first so two never stack. The build is posted so it runs
     * after the current layout pass, once the route item can be measured.
     */
    private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }

        if ((mMediaRouterButton != null) &&
                mMediaRouterButton.isVisible()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            AlbumSongsActivity.this, mMediaRouterButton)
                            .setTitleText(getString(R.string.cast_intro_text))
                            .setOverlayColor(R.color.intox_accent)
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                            mIntroductoryOverlay = null;
                                        }
                                    })
                            .build();
                    mIntroductoryOverlay.show();
                }
            });
        }
    }

    @Override
    public void onCastStateChanged(int newState) {
        // Any state other than no devices, for a logged-in user with Play Services, asks for the
        // introductory overlay. showIntroductoryOverlay then requires the route item to exist and
        // be visible.
        if (newState != CastState.NO_DEVICES_AVAILABLE) {
            if (AppController.session.isLoggedIn() && AppController.isGooglePlayServicesAvailable(this)) {
                showIntroductoryOverlay();
            }
        }
    }

    @Override
    public void onAppEnteredForeground() {

    }

    @Override
    public void onAppEnteredBackground() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cast menu, as on the main screen
        mMediaRouterButton = AppController.castMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up mirrors onBackPressed, with two differences. A plugging_key extra also routes to
     * MainActivity, and that branch finishes this activity. The first branch starts MainActivity
     * but does not finish. A launch intent without extras takes the last branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                Intent intent = getIntent();
                // An empty Bundle stands in for null extras so the key checks below need no null
                // guard.
                Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                String intentAdapter = extras.getString(getString(R.string.adapter));

                if (extras.containsKey(getString(R.string.playlist_key))
                        || extras.containsKey(getString(R.string.search_key))
                        || extras.containsKey(getString(R.string.search_song_key))
                        || extras.containsKey(getString(R.string.playlist_song_key))) {

                    //	activity called from notification, send appController to main activity
                    Intent main = new Intent(this, MainActivity.class);
                    startActivity(main);

                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                } else if (extras.containsKey(getString(R.string.plugging_key)) ||
                        (intentAdapter != null && intentAdapter.equalsIgnoreCase("SONGS_PLAYLIST_ADAPTER")) ||
                        (intentAdapter != null && intentAdapter.equalsIgnoreCase("FAV_LIST_ADAPTER")) ||
                        (intentAdapter != null && intentAdapter.equalsIgnoreCase("LOCAL_PLAYLIST_ADAPTER"))
                        ) {

                    //	activity called from notification, send appController to main activity
                    Intent main = new Intent(this, MainActivity.class);
                    startActivity(main);

                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                    finish();

                } else {

                    FragmentManager fm = getSupportFragmentManager();
                    // super.onBackPressed here is the framework's implementation, not this class's
                    // override. It pops the top fragment transaction, usually returning from a
                    // pushed list to the song list.
                    if (fm.getBackStackEntryCount() > 0) {
                        super.onBackPressed();

                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    } else if ((contentFragment instanceof FragmentSongList) || (fm.getBackStackEntryCount() == 0)) {

                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                        finish();
                    }
                }

                break;
            // Refresh recreates the activity only when online, otherwise a yellow snackbar warns.
            // The item then falls through to the superclass result.
            case R.id.action_refresh:
                if (AppController.isDataConnectionAvailable(this)) {

                    // restart albumSongs activity
                    recreate();

                } else {

                    AppController.showSnack(albumSongsLayout, getString(R.string.network_a_must), Color.YELLOW);

                }

                return super.onOptionsItemSelected(item);
            case R.id.action_share:

                AppController.shareThePlug(this);

                return super.onOptionsItemSelected(item);
            case R.id.action_plug_request:

                if (AppController.isDataConnectionAvailable(this)) {
                    AppController.sendRequest(this);
                } else {

                    AppController.showSnack(albumSongsLayout,
                            getString(R.string.network_a_must),
                            Color.YELLOW);
                }

                return super.onOptionsItemSelected(item);

            // Opens favourites from the menu. switchContent first clears any pushed fragment, so
            // favourites always sits directly above the song list.
            case R.id.menu_favourites:

                setFragmentTitle(R.string.title_playlist);

                favListFragment = new FragmentProfileFavouriteList();
                switchContent(favListFragment, "favourite_list");

                return super.onOptionsItemSelected(item);
            case R.id.action_settings:

                startActivity(new Intent(this, SettingsPrefActivity.class));

                return super.onOptionsItemSelected(item);
            case R.id.menu_logout:

                // Logout is delegated to AppController with the favourites-menu key naming the
                // caller.
                AppController.LogoutUser(this, getString(R.string.fav_menu_key));

                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the fragment back stack, then replaces content_frame with the given fragment under
     * its tag. The song list is not added to the back stack and becomes the root, while any other
     * fragment is added so Back returns to what it replaced. commit is asynchronous, so
     * findFragmentByTag may not see the new fragment until the transaction runs.
     */
    private void switchContent(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        while (fragmentManager.popBackStackImmediate()) ;

        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragmentManager.popBackStackImmediate();

            transaction.replace(R.id.content_frame, fragment, tag);

            if (!(fragment instanceof FragmentSongList)) {
                transaction.addToBackStack(tag);
            }

            // Commit the transaction
            transaction.commit();

            // contentFragment is updated even before the commit executes, so later checks see the
            // new fragment at once.
            contentFragment = fragment;
        }
    }

    private void setFragmentTitle(int resourseId) {
        setTitle(resourseId);
        setTitle(resourseId);
    }

    /**
     * A launch intent without extras takes the last branch. With the
     * playlist, search, search-song or playlist-song keys, MainActivity is started and this
     * activity stays alive. With one of the three adapters, the activity finishes without starting
     * MainActivity. Otherwise Back pops a fragment when the back stack has entries and finishes
     * the activity when it is empty.
     */
    @Override
    public void onBackPressed() {

        //get intent data
        Intent intent = getIntent();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String intentAdapter = extras.getString(getString(R.string.adapter));

        if (extras.containsKey(getString(R.string.playlist_key))
                || extras.containsKey(getString(R.string.search_key))
                || extras.containsKey(getString(R.string.search_song_key))
                || extras.containsKey(getString(R.string.playlist_song_key))) {

            //	activity called from notification, send appController to main activity
            Intent main = new Intent(this, MainActivity.class);
            // Starts MainActivity but keeps this activity alive, unlike the adapter branch below,
            // which finishes.
            startActivity(main);

            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

        } else if ((intentAdapter != null && intentAdapter.equalsIgnoreCase("SONGS_PLAYLIST_ADAPTER")) ||
                (intentAdapter != null && intentAdapter.equalsIgnoreCase("FAV_LIST_ADAPTER")) ||
                (intentAdapter != null && intentAdapter.equalsIgnoreCase("LOCAL_PLAYLIST_ADAPTER"))
                ) {

            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

            finish();

        } else {
            FragmentManager fm = getSupportFragmentManager();
            // A pushed fragment is popped first, so Back from favourites or search returns to the
            // song list before leaving.
            if (fm.getBackStackEntryCount() > 0) {
                super.onBackPressed();

                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

            } else if ((contentFragment instanceof FragmentSongList) || (fm.getBackStackEntryCount() == 0)) {

                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                finish();
            } else if ((contentFragment instanceof FragmentSearchList) || (contentFragment instanceof FragmentSongList)) {
                FragmentTransaction trans = fm.beginTransaction();
                trans.remove(songListFragment);
                trans.commit();
                fm.popBackStack();

                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

            }
        }

    }

    /**
     * Unregisters the UI receivers, the download receivers and the network receiver, in that
     * order, with each guarded by its flag. Unregistering here means broadcasts are no longer
     * delivered to this activity after it leaves the foreground.
     */
    @Override
    protected void onPause() {

        //unregister broadcast receiver
        unregisterReceivers();

        //	AppController.receiverNotificationClicked
        if (AppController.receiverNotificationClickedIsRegistered) {
            // The download receivers' flags live on AppController, so another activity that
            // registers them sees the same flags.
            try {
                unregisterReceiver(AppController.receiverNotificationClicked);
                AppController.receiverNotificationClickedIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // AppController.receiverDownloadComplete
        if (AppController.receiverDownloadCompleteIsRegistered) {
            try {
                unregisterReceiver(AppController.receiverDownloadComplete);
                AppController.receiverDownloadCompleteIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // app is pausing
        AppController.activityPaused();

        //detect network state
        if (albumSongsNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(albumSongsNetworkReceiver);
                albumSongsNetworkBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        super.onPause();
    }

    /**
     * Preferences are re-read on every resume so changes made in Settings apply on return.
     * Receivers are registered before initializeViews so broadcasts arriving during setup update
     * views that are already bound.
     */
    @Override
    protected void onResume() {

        // app is resuming
        AppController.activityResumed();

        //	get appController user preferences
        AppController.prefCloseAddDialog = AppController.defaultSharedPrefs.getBoolean(getString(R.string.key_close_dialog_on_add), false);
        AppController.prefUseRemoteView = AppController.defaultSharedPrefs.getBoolean(getString(R.string.key_remote_view_notification), false);
        AppController.prefHideSlideController = AppController.defaultSharedPrefs.getBoolean(getString(R.string.key_hide_slide_menu_media_controller), false);
        AppController.prefControllerVisibility = AppController.defaultSharedPrefs.getString(getString(R.string.key_controller_visibility), "1");

        //detect network state
        if (!AppController.isDataConnectionAvailable(AlbumSongsActivity.this)) {
            AppController.showIndefiniteSnack(
                    albumSongsLayout,
                    getString(R.string.OFFLINE),
                    Color.RED);
        } else {
            if (AppController.offlineSnackBar != null) {
                AppController.offlineSnackBar.dismiss();
            }
        }

        //register broadcast receiver
        registerReceivers();

        //	Initialize thePlug controller
        initializeViews();

        // Initialize audio manager
        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        FloatingActionButton fab_albumDownload = (FloatingActionButton) findViewById(R.id.fb_download);
        if (fab_albumDownload != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (audioManager != null && audioManager.isMusicActive()) {
                    fab_albumDownload.setVisibility(View.GONE);
                }
            }
        }

        // Delay the execution of any code in this block by 2 seconds
        Handler handler = new Handler();
        // Two seconds after resuming, if nothing plays and a non-empty footer message was fetched,
        // the controller shows only that message and the banner is hidden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (audioManager != null && !audioManager.isMusicActive() && (controllerMessageJSON != null) && (!controllerMessageJSON.equals(""))) {
                    //	Hide notification playback data information from user
                    hideControllerViewItems();
                    if (asControllerView != null) {
                        asControllerView.setVisibility(View.VISIBLE);
                    }
                    controllerMessage.setVisibility(View.VISIBLE);
                    if (mAdView != null) {
                        mAdView.setVisibility(View.GONE);
                        mAdView.hideBanner();
                    }
                }

            }
        }, 2000);

        // receiver that re-enables the start view (never registered)
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                findViewById(R.id.start).setEnabled(true);
            }
        };

        // creating an intent for receiving notifications
        final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        // defining and assigning a notification receiver
        AppController.receiverNotificationClicked = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra holds the ids of the downloads whose notification was clicked. A match
                // with AppController.myDownloadReference opens the system downloads screen.
                String extraId = DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS;

                // getting the id of the download
                long[] references = intent.getLongArrayExtra(extraId);

                for (long reference : references) {
                    if (reference == AppController.myDownloadReference) {

                        // clicked
                        startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                    }
                }
            }
        };

        // register the receiver for notifications
        if (!AppController.receiverNotificationClickedIsRegistered) {
            // A new receiver object is created on every resume but registered only when the flag
            // is clear. Because onPause clears the flag after unregistering, each resume normally
            // registers the fresh object.
            registerReceiver(AppController.receiverNotificationClicked, filter);
            AppController.receiverNotificationClickedIsRegistered = true;
        }

        IntentFilter filterDownload = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Each download-complete broadcast is checked against DownloadManager for its final
        // status.
        AppController.receiverDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                checkDownloadStatus(intent);

            }
        };

        if (!AppController.receiverDownloadCompleteIsRegistered) {
            registerReceiver(AppController.receiverDownloadComplete, filterDownload);
            AppController.receiverDownloadCompleteIsRegistered = true;
        }

        // app is resuming
        super.onResume();

        // app is resuming
        AppController.activityResumed();

    }

    /**
     * Looks up the finished download by the id in the broadcast, with -1 when the extra is
     * missing. Success shows a short toast, paused reasons are ignored, and a failure shows its
     * reason name. For example, STATUS_FAILED with ERROR_INSUFFICIENT_SPACE shows "#ThePlug
     * Download FAILED: ERROR_INSUFFICIENT_SPACE". An unlisted failure reason leaves the name
     * empty.
     */
    private void checkDownloadStatus(Intent intent) {
        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        //	get completed download object by id
        DownloadManager.Query reqQuery = new DownloadManager.Query();
        reqQuery.setFilterById(referenceId);
        Cursor c = AppController.downloadManager.query(reqQuery);

        //check if file downloaded successfully
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = c.getInt(columnIndex);
            int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = c.getInt(columnReason);

            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:

                    AppController.showToastShort(this, getString(R.string.download_complete));
                    break;
                case DownloadManager.STATUS_PAUSED:
                    switch (reason) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:

                            break;
                        case DownloadManager.PAUSED_UNKNOWN:

                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:

                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:

                            break;
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    String failedReason = "";

                    switch (reason) {
                        case DownloadManager.ERROR_CANNOT_RESUME:

                            failedReason = "ERROR_CANNOT_RESUME";

                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:

                            failedReason = "ERROR_DEVICE_NOT_FOUND";

                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:

                            failedReason = "ERROR_FILE_ALREADY_EXISTS";

                            break;
                        case DownloadManager.ERROR_FILE_ERROR:

                            failedReason = "ERROR_FILE_ERROR";

                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:

                            failedReason = "ERROR_HTTP_DATA_ERROR";

                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:

                            failedReason = "ERROR_INSUFFICIENT_SPACE";

                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:

                            failedReason = "ERROR_TOO_MANY_REDIRECTS";

                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:

                            failedReason = "ERROR_UNHANDLED_HTTP_CODE";

                            break;
                        case DownloadManager.ERROR_UNKNOWN:

                            failedReason = "ERROR_UNKNOWN";

                            break;
                    }

                    AppController.showToastShort(this, "#ThePlug Download FAILED: " + failedReason);

                    break;
            }

        }
        c.close();

    }

    public void registerReceivers() {
        //detect network state
        if (albumSongsNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(albumSongsNetworkReceiver);
                albumSongsNetworkBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // Listens for connectivity changes so NetworkChangeReceiver can show the offline
            // snackbar and reload after reconnection.
            IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);

            albumSongsNetworkReceiver = new NetworkChangeReceiver();
            registerReceiver(albumSongsNetworkReceiver, filter);

            albumSongsNetworkBroadcastIsRegistered = true;
        }

        // The four playback receivers are guarded by flags on AppController rather than fields, so
        // the flags are shared with any other code that reads or sets them. Each action string
        // must match what ThePlugService broadcasts.
        if (!AppController.mBufferBroadcastIsRegistered) {
            registerReceiver(broadcastBufferReceiver, new IntentFilter("com.dradelia.theplug.broadcastbuffer"));
            AppController.mBufferBroadcastIsRegistered = true;
        }

        if (!AppController.mBroadcastIsRegistered) {
            registerReceiver(UIBroadcastReceiver, new IntentFilter("com.dradelia.theplug.seekprogress"));
            AppController.mBroadcastIsRegistered = true;
        }

        if (!AppController.pauseBroadcastIsRegistered) {
            registerReceiver(pauseReceiver, new IntentFilter("com.dradelia.theplug.action.pause"));
            AppController.pauseBroadcastIsRegistered = true;
        }

        if (!AppController.playBroadcastIsRegistered) {
            registerReceiver(playReceiver, new IntentFilter("com.dradelia.theplug.action.play"));
            AppController.playBroadcastIsRegistered = true;
        }
    }

    /**
     * Each receiver is unregistered in its own try block, so one failure does not stop the rest. A
     * flag is cleared only after its unregister succeeds, and a failure is reported by toast.
     */
    public void unregisterReceivers() {
        if (AppController.mBufferBroadcastIsRegistered) {
            try {
                unregisterReceiver(broadcastBufferReceiver);
                AppController.mBufferBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        //unregister broadcast receiver
        if (AppController.mBroadcastIsRegistered) {
            try {
                unregisterReceiver(UIBroadcastReceiver);
                AppController.mBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        if (AppController.pauseBroadcastIsRegistered) {
            try {
                unregisterReceiver(pauseReceiver);
                AppController.pauseBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        if (AppController.playBroadcastIsRegistered) {
            try {
                unregisterReceiver(playReceiver);
                AppController.playBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

    }

    //notify changes onto adapters
    public void notifyAdapter() {
        // Each list adapter is a static field on its fragment class and is refreshed only when it
        // exists. This lets rows redraw after playback changes, as in onSessionStarted.
        if (FragmentSongList.songListAdapter != null) {
            FragmentSongList.songListAdapter.notifyDataSetChanged();
        }
        if (FragmentProfileFavouriteList.favListAdapter != null) {
            FragmentProfileFavouriteList.favListAdapter.notifyDataSetChanged();
        }
        if (FragmentSearchList.searchListAdapter != null) {
            FragmentSearchList.searchListAdapter.notifyDataSetChanged();
        }
        if (FragmentPlaylistSongs.playlistSongsAdapter != null) {
            FragmentPlaylistSongs.playlistSongsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Releases what onCreate registered: the network receiver and, with Play Services, the three
     * Cast listener roles.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (albumSongsNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(albumSongsNetworkReceiver);
                albumSongsNetworkBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        if (AppController.isGooglePlayServicesAvailable(this)) {
            CastContext.getSharedInstance(this).removeAppVisibilityListener(this);
            CastContext.getSharedInstance(this).removeCastStateListener(this);
            CastContext.getSharedInstance(this).getSessionManager().removeSessionManagerListener(this);
        }

    }

    /**
     * Unregisters the progress receiver, stops the service through the shared
     * AppController.serviceIntent, then unregisters the pause and play receivers. Each step
     * reports its own failure by toast without stopping the rest.
     */
    public void stopMyPlayService() {

        if (AppController.mBroadcastIsRegistered) {
            try {
                unregisterReceiver(UIBroadcastReceiver);
                AppController.mBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        //Stop Service
        try {
            stopService(AppController.serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        //	unregistering pauseReceiver
        if (AppController.pauseBroadcastIsRegistered) {
            try {

                unregisterReceiver(pauseReceiver);
                AppController.pauseBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        //	unregistering playReceiver
        if (AppController.playBroadcastIsRegistered) {
            try {
                unregisterReceiver(playReceiver);
                AppController.playBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Asks for confirmation before downloading the album cover, and the dialog cannot be dismissed
     * without choosing. On Marshmallow and later the download goes through
     * AppController.checkAppPermission with the image type, which may lead to
     * onRequestPermissionsResult. Earlier versions download directly because runtime permissions
     * do not exist there.
     */
    public void PromptToDownloadImage(final Context context,
                                      final String album_Name,
                                      final String a_Artist,
                                      final String a_Image) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.IntoxDarkPDialog);

        // set title
        alertDialogBuilder.setTitle(R.string.app_name);

        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.cover_download_prompt))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            AppController.checkAppPermission(
                                    AlbumSongsActivity.this,
                                    "",
                                    0,
                                    "",
                                    album_Name,
                                    a_Artist,
                                    a_Image,
                                    AppController.Type_IMAGE);

                        } else {

                            AppController.downloadAlbumImage(album_Name, a_Artist, a_Image);

                        }

                    }
                }).setNegativeButton(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * An empty grantResults array, which Android delivers when a request is interrupted, counts as
     * denied. Request codes Type_ALBUM, Type_SONG and Type_IMAGE start the album file, track and
     * album image downloads. Each uses arguments stored beforehand in AppController.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {

        // Only the first result is checked, matching a request for a single permission.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ThePlugLog.i(TAG, "Permission to download denied by user");
        } else {
            ThePlugLog.i(TAG, "Permission to download granted");

            // The switch runs only after a grant. An unknown request code is logged as granted but
            // starts nothing.
            switch (requestCode) {

                case AppController.Type_ALBUM:

                    AppController.downloadAlbumFile(AppController.app_Album_Name, AppController.app_Artist_Name, AppController.app_Link);

                    break;
                case AppController.Type_SONG:

                    AppController.downloadTrack(
                            AppController.app_Link,
                            AppController.app_Track_Num,
                            AppController.app_Track_Name,
                            AppController.app_Album_Name,
                            AppController.app_Artist_Name);

                    break;
                case AppController.Type_IMAGE:

                    AppController.downloadAlbumImage(AppController.app_Album_Name, AppController.app_Artist_Name, AppController.app_Album_Image);

                    break;
            }
        }


    }

    /**
     * Removes the fragment without touching the back stack or contentFragment, so callers must
     * keep contentFragment in step themselves.
     */
    public void removeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    /**
     * Downloads the first URL argument to a fixed file, downloadedfile.mp3, at the external
     * storage root, showing a non-cancelable progress dialog until the task ends. A second
     * download overwrites the same file.
     */
    public class DownloadFileFromURL extends AsyncTask<String, String, String> {

        ProgressDialog pDialog;

        /**
         * Before starting background thread Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("Starting download");
            pDialog = new ProgressDialog(AlbumSongsActivity.this);
            pDialog.setMessage("Loading... Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                String root = Environment.getExternalStorageDirectory().toString();
                System.out.println("Downloading");


                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();
                System.out.println("Size: " + lenghtOfFile);


                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(root + "/downloadedfile.mp3");

                // Copies in 1 KB chunks until read returns -1 at end of stream, adding each
                // chunk's size to total.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure, including a bad URL or write error, is logged and the task still
                // ends normally, so onPostExecute dismisses the dialog either way.
                ThePlugLog.e("Error: ", e.getMessage());
            }

            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            System.out.println("Downloaded");

            // The result is always null, so nothing about success reaches this point.
            pDialog.dismiss();
        }

    }

    /**
     * Tracks connectivity changes. Going offline shows an indefinite red snackbar and sets
     * hasRecreated. The first connection after that shows the online snackbar, clears the flag,
     * and two seconds later recreates the activity if the current fragment's refresh flag is set.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ThePlugLog.v(TAG, getString(R.string.receive_network_status));
            if (NetworkUtils.isConnected(context)) {
                ThePlugLog.v(TAG, getString(R.string.internet_plugged_in));
                if (hasRecreated) {
                    AppController.showSnack(albumSongsLayout, AppController.isOnline, Color.GREEN);

                    hasRecreated = false;

                    // reload current fragment
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                            if (currentFragment instanceof FragmentSongList) {

                                // Each refresh flag is cleared before recreate, so the new
                                // instance does not recreate again on its own first connectivity
                                // broadcast.
                                if (AppController.REFRESH_SONGLIST) {

                                    AppController.REFRESH_SONGLIST = false;

                                    // restart activity
                                    recreate();
                                }

                            } else if (currentFragment instanceof FragmentProfileFavouriteList) {

                                if (AppController.REFRESH_FAV) {

                                    AppController.REFRESH_FAV = false;

                                    // restart activity
                                    recreate();
                                }

                            } else if (currentFragment instanceof FragmentPlaylistSongs) {
                                if (AppController.REFRESH_SONGPLAYLIST) {

                                    AppController.REFRESH_SONGPLAYLIST = false;

                                    // restart activity
                                    recreate();
                                }
                            }


                        }
                    }, 2000);


                }

            } else {
                ThePlugLog.v(TAG, getString(R.string.internet_unplugged));
                AppController.showIndefiniteSnack(
                        albumSongsLayout,
                        getString(R.string.OFFLINE),
                        Color.RED);

                // set re-created flag
                hasRecreated = true;
            }
        }
    }

    /**
     * Fetches the footer message off the main thread and applies it on the main thread. A result
     * shaped as success "1" plus a notification object holding a controller string is stored in
     * controllerMessageJSON and shown when nothing is playing.
     */
    private class GetFooterMessageTask extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            Functions userFunction = new Functions();
            // getFooterMessage may return null, which onPostExecute skips.
            JSONObject json = userFunction.getFooterMessage();
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            AudioManager audioManager = (AudioManager) AlbumSongsActivity.this.getSystemService(Context.AUDIO_SERVICE);

            try {
                if (json != null) {
                    if (json.getString("success") != null) {
                        String res = json.getString("success");
                        // Only a success value of 1 is applied. A missing key throws
                        // JSONException, which is caught below.
                        if (Integer.parseInt(res) == 1) {
                            JSONObject json_controller = json.getJSONObject(getString(R.string.notification));

                            final String controller = json_controller.getString(getString(R.string.notification_controller));

                            controllerMessageJSON = controller;

                            // An empty message, or music currently playing, leaves the controller
                            // as it is. The text is still stored for the delayed check in
                            // onResume.
                            if (audioManager != null && !controller.equalsIgnoreCase("") && !audioManager.isMusicActive()) {
                                //	Hide notification playback data information from user
                                hideControllerViewItems();
                                asControllerView.setVisibility(View.VISIBLE);
                                controllerMessage.setVisibility(View.VISIBLE);
                                controllerMessage.setText(controller);
                                // Selecting the view lets a marquee TextView scroll long text, the
                                // same way the track title is selected in updateUI.
                                controllerMessage.setSelected(true);
                                if (mAdView != null) {
                                    mAdView.setVisibility(View.GONE);
                                    mAdView.hideBanner();
                                }
                            }

                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
