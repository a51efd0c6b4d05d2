/*
 * Shows the play queue and transport controls for audio played by ThePlugService, and hands the
 * current track to a Cast device when a session starts. The screen is driven mostly by broadcasts:
 * seekprogress intents feed updateUI, which refreshes the seek bar, titles and button listeners,
 * while buffer, play, pause, next, prev, repeat and shuffle intents each adjust a single control.
 * User actions go back to the service as startService intents carrying action strings. Receiver
 * registration is tracked by boolean flags, most of them static in AppController; receivers are
 * registered in onResume and removed in onPause. Until the first broadcast arrives, titles and
 * progress come from the last-played row restored into AppController fields.
 */
package com.dradelia.theplug.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.dradelia.theplug.adapters.NowPlayingAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.app.ThePlugService;
import com.dradelia.theplug.models.Song;
import com.dradelia.theplug.utils.NetworkUtils;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is also the listener for the seek bar, for the play/pause, forward and rewind
 * clicks, and for Cast state, app visibility and session changes. The Cast roles are attached to
 * the shared CastContext in onCreate and detached in onDestroy.
 */
public class NowPlayingActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        CastStateListener, AppVisibilityListener, SessionManagerListener<Session> {

    /**
     * Fields prefixed service_, together with bufferingLevel, counter, mediamax, trackID and
     * trackLength, hold the latest values from a seekprogress broadcast. They are written only in
     * updateUI and keep their defaults (0 or null) until the first such broadcast arrives. Because
     * of that, several places fall back to the restored AppController values when no music is
     * active.
     */
    private int service_AlbumID;
    private int service_ItemCount;
    private int service_PlaylistID;
    private String service_AlbumYear;
    private int bufferingLevel;
    private int counter;
    private int mediamax;
    private int service_AlbumLength, service_AlbumNdisc;
    /**
     * True while nowPlayingNetworkReceiver is registered with this activity. It is checked before
     * each unregisterReceiver call on that receiver, so the call is skipped when nothing is
     * registered.
     */
    private boolean nowPlayingNetworkBroadcastIsRegistered;
    private NetworkChangeReceiver nowPlayingNetworkReceiver;
    public ImageView nowPlayingImg;
    CollapsingToolbarLayout collapsingToolbar;
    CoordinatorLayout nowPlayingLayout;
    private TextView songArtist;
    private String playing_Details;
    private TextView playlistDetails;
    /**
     * Album values read from the launching intent's extras in onCreate. The album name is also
     * written to the default shared preferences there.
     */
    private int albumID;
    private int albumLength;
    private int albumNdisc;
    private String albumName;
    private String artistName;
    private String albumFile;
    private String albumImage;
    private String albumYear;
    private int trackID;
    private int trackLength;
    private String albumGenre;
    private String service_AlbumFile;
    private String service_TrackArtist;
    private String service_AlbumImage;
    private String service_AlbumGenre;
    private String service_PlaylistName;
    private String service_AudioLink;
    private String service_AlbumName;
    private String service_TrackTitle;
    private String service_Adapter;
    private int service_Position;
    private ListView nowPlayingListView;
    /**
     * Static and public, so the adapter built in getNowPlayingList can be reached from outside
     * this instance. notifyAdapter and the shuffle button act on whichever adapter was assigned
     * last.
     */
    public static NowPlayingAdapter nowPlayingAdapter;
    /**
     * Queue loaded once in onCreate. When it is null, getNowPlayingList sends the user to
     * MainActivity. Otherwise its song lengths are summed for the playlist details line.
     */
    private ArrayList<Song> nowPlayingSongArray;
    private ProgressBar progressBar;
    private SeekBar asSeekBar;
    private TextView asTrackDuration;
    private TextView asTrackLength;
    private TextView asTrackTitle;
    private Button buttonRewind;
    private Button buttonForward;
    private Button buttonShuffle;
    private Button buttonRepeat;
    private Button asButtonPlayPause;
    /**
     * Cast intro overlay currently built, or null once it has been dismissed or before one is
     * made. showIntroductoryOverlay removes any previous overlay before building another.
     */
    private IntroductoryOverlay mIntroductoryOverlay;
    private InterstitialAd mInterstitialAd;
    /**
     * Cast menu item returned by AppController.castMenu in onCreateOptionsMenu. It stays null
     * until the menu is created, and no intro overlay is shown while it is null.
     */
    private MenuItem mMediaRouterButton;
    /**
     * Built during field initialization with this activity. onCreate calls showAd unless the
     * ad_free preference is set, and onResume forwards the resume event to it.
     */
    private StartAppAd startAppAd = new StartAppAd(NowPlayingActivity.this);
    Toolbar toolbar;
    private static final String TAG = NowPlayingActivity.class.getSimpleName();
    /**
     * Set when NetworkChangeReceiver sees the connection drop, and cleared by the next broadcast
     * that reports a connection.
     */
    private boolean hasRecreated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Read before any ad call so that showAd further down is skipped when the ad_free
        // preference is set. A missing key defaults to false, so ads show.
        final boolean ad_free = AppController.defaultSharedPrefs.getBoolean(getString(R.string.key_adfree), false);
        // The ICS layout has no collapsing header. The header views (collapsingToolbar,
        // songArtist, playlistDetails, nowPlayingImg) are looked up only on Lollipop and later, so
        // they stay null on older devices. Every use of them sits behind the same SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.activity_now_playing);
        }
        else {
            setContentView(R.layout.activity_now_playing_ics);
        }
        // setListeners depends on asSeekBar, which initializeViews assigns, so the two run in this
        // order inside one try block. An exception in initializeViews, such as a
        // NumberFormatException from a bad field in the played row, skips setListeners. It is then
        // shown as a long toast rather than ending the activity.
        try {
            initializeViews();
            setListeners();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // The toolbar is installed as the action bar so the Up arrow appears.
        // onOptionsItemSelected handles that arrow under android.R.id.home.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Stored statically so checkDownloadStatus, which runs from the download-complete
        // receiver, can query it.
        AppController.downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        nowPlayingSongArray = AppController.nowPlayingPrefs.loadAudio();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        Bundle extras = getIntent().getExtras();
        // Extras are optional. Without them, every album field keeps its default (0 or null) and
        // the stored album name is left unchanged. With them, a key that is absent gives 0 from
        // getInt and null from getString.
        if(extras != null) {
            albumID = extras.getInt(getString(R.string.id));
            albumName = extras.getString(getString(R.string.album_name));
            artistName = extras.getString(getString(R.string.artist_name));
            albumFile = extras.getString(getString(R.string.album_file));
            albumImage = extras.getString(getString(R.string.image));
            albumYear = extras.getString(getString(R.string.year));
            albumGenre = extras.getString(getString(R.string.genre_name));
            albumLength = extras.getInt(getString(R.string.album_length));
            albumNdisc = extras.getInt(getString(R.string.ndisc));
            // Store the album name in the shared preferences
            AppController.defaultPrefEditor = AppController.defaultSharedPrefs.edit();
            // The key is the album_name string resource. apply updates the in-memory preferences
            // at once and writes them to disk in the background.
            AppController.defaultPrefEditor.putString(AppController.getAppContext().getString(R.string.album_name), albumName);
            AppController.defaultPrefEditor.apply();
        }
        if (nowPlayingNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(nowPlayingNetworkReceiver);
                nowPlayingNetworkBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // These base URLs are cached in static AppController fields for later image and song URLs.
        // When a preference is absent, the default is the literal key text, such as
        // "base_songs_url", rather than a URL.
        AppController.BaseURLForSongs = AppController.defaultSharedPrefs.getString(
                getString(R.string.base_songs_url), "base_songs_url");
        AppController.BaseURLForAlbumsImage = AppController.defaultSharedPrefs.getString(
                getString(R.string.base_album_image_url), "base_album_image_url");
        AppController.NoImageURL = AppController.defaultSharedPrefs.getString(
                getString(R.string.no_image_url), "no_image_url");
        // Restores the last-played row into AppController, repeating what initializeViews has just
        // done. An empty map leaves the earlier values in place. Integer.parseInt throws
        // NumberFormatException for a missing or non-numeric value, and here that exception
        // propagates out of onCreate.
        HashMap<String, String> played = AppController.playingSQLiteDatabase.getPlayed();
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
        nowPlayingLayout = (CoordinatorLayout) findViewById(R.id.now_playing_layout);
        // Repeats the header lookups that initializeViews made, and also finds collapsingToolbar.
        // On its run from onCreate, initializeViews could not use collapsingToolbar because it was
        // still null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            songArtist = (TextView) findViewById(R.id.song_artist);
            playlistDetails = (TextView) findViewById(R.id.playingListDetails);
            nowPlayingImg = (ImageView) findViewById(R.id.headerImg);
        }
        nowPlayingListView = (ListView) findViewById(R.id.now_playlist_listview);
        // setNestedScrollingEnabled is an API 21 method. Enabling it lets scrolling the list drive
        // the collapsing header.
        if (nowPlayingListView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nowPlayingListView.setNestedScrollingEnabled(true);
            }
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // isMusicActive reports whether any app on the device is playing music, not only this one.
        // When it is, the title uses the service_ fields, which stay null until the first
        // seekprogress broadcast. Otherwise the title uses the restored AppController name and
        // artist, joined by the title_separator string.
        if (audioManager != null && audioManager.isMusicActive()) {
            toolbar.setTitle(service_TrackTitle + getString(R.string.title_separator) + service_TrackArtist);
        }
        else {
            toolbar.setTitle(AppController.NAME + getString(R.string.title_separator) + AppController.ARTIST_NAME);
        }
        // Called after the base URLs and the restored AppController fields are set, because the
        // header image URL and the artist line are built from them.
        getNowPlayingList();
        if (!ad_free) {
            //Start App Ads
            startAppAd.showAd();
        }
        // Cast listeners, removed again in onDestroy; CastContext.getSharedInstance needs Play Services.
        if (AppController.isGooglePlayServicesAvailable(this)) {
            // getSharedInstance returns the app-wide CastContext. These three registrations match
            // the three removals in onDestroy, which checks Play Services the same way.
            CastContext.getSharedInstance(this).addAppVisibilityListener(this);
            CastContext.getSharedInstance(this).addCastStateListener(this);
            CastContext.getSharedInstance(this).getSessionManager().addSessionManagerListener(this);
        }
    }

    /**
     * Binds the saved queue to the list and, on Lollipop, fills the header with the album image,
     * the track and artist line, and a details line giving the song count and total length. When
     * the queue loaded in onCreate is null, it shows a toast and starts MainActivity; this
     * activity is not finished.
     */
    private void getNowPlayingList() {
        if(nowPlayingSongArray != null) {
            // The adapter gets a fresh loadAudio result rather than nowPlayingSongArray. The row
            // count and the summed lengths below therefore come from two separate loads.
            nowPlayingAdapter = new NowPlayingAdapter(this, AppController.nowPlayingPrefs.loadAudio());
            nowPlayingListView.setAdapter(nowPlayingAdapter);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The URL is the base album image URL plus the restored ALBUM_IMAGE. Whitespace is
                // replaced by %20 before loading, so a path "My Album.jpg" becomes
                // "My%20Album.jpg". Picasso shows the placeholder while loading and the system
                // error icon if the load fails.
                final String albumImageUrl = AppController.BaseURLForAlbumsImage + AppController.ALBUM_IMAGE;
                Picasso.with(this.getApplicationContext()).load(albumImageUrl.replaceAll("\\s", "%20")).placeholder(R.drawable.albumcover_placeholder).error(android.R.drawable.stat_notify_error).into(nowPlayingImg);
                songArtist.setText(AppController.NAME + AppController.getAppContext().getString(R.string.title_separator) + AppController.ARTIST_NAME);
                songArtist.setShadowLayer(3, 0, 0, Color.BLACK);
                String ListTotal;
                String song = "song";
                String songs = "songs";
                int playingListTotal = 0;
                // The count comes from the adapter, so it matches the rows the list shows.
                playingListTotal = nowPlayingAdapter.getCount();
                int total = 0;
                // Calculate the total length of the now playing list
                if (nowPlayingSongArray != null) {
                    // Adds up getLength over the queue. For three songs of lengths 200, 180 and
                    // 220 the total is 600, which getMilliTime formats for display. An empty queue
                    // gives 0.
                    for (Song queuedSong : nowPlayingSongArray) {
                        total += queuedSong.getLength();
                    }
                }
                // The singular is used only for exactly one item; 0 and 2 or more take the plural.
                // For three rows the text is "3", then the blank_space string, then "songs".
                if(playingListTotal == 1) {
                    ListTotal = (playingListTotal) + AppController.getAppContext().getString(R.string.blank_space) + song;
                }
                else {
                    ListTotal = (playingListTotal) + AppController.getAppContext().getString(R.string.blank_space) + songs;
                }
                AppController.defaultSharedPrefs.getString(getString(R.string.album_name), "album_name");
                // The details line is the count text, the title_separator string, then the
                // formatted total length.
                playing_Details = ListTotal + AppController.getAppContext().getString(R.string.title_separator) + AppController.getMilliTime(total);
                if(playlistDetails != null) {
                    playlistDetails.setText(playing_Details);
                    playlistDetails.setShadowLayer(3, 0, 0, Color.BLACK);
                }
            }
        }
        else {
            AppController.showToastLong(NowPlayingActivity.this, "No item in the now playing list");
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
        }
    }

    /**
     * Rebuilds the header line and playlist details for the track and artist named by the service.
     * It is reached only from updateUI on Lollipop, where the views it looks up exist. It reads
     * the count from nowPlayingAdapter, set in getNowPlayingList, and the lengths from
     * nowPlayingSongArray, loaded in onCreate.
     */
    private void calculateTotalLength(String track, String artist) {
        songArtist = (TextView) findViewById(R.id.song_artist);
        playlistDetails = (TextView) findViewById(R.id.playingListDetails);
        songArtist.setText(track + AppController.getAppContext().getString(R.string.title_separator) + artist);
        songArtist.setShadowLayer(3, 0, 0, Color.BLACK);
        String ListTotal;
        String song = "song";
        String songs = "songs";
        int playingListTotal = 0;
        playingListTotal = nowPlayingAdapter.getCount();
        int total = 0;
        // Calculate the total length of the now playing list
        if (nowPlayingSongArray != null) {
            for (Song queuedSong : nowPlayingSongArray) {
                total += queuedSong.getLength();
            }
        }
        // Same wording rule as getNowPlayingList: exactly one row gives the singular, and any
        // other count gives the plural.
        if(playingListTotal == 1) {
                ListTotal = (playingListTotal)+AppController.getAppContext().getString(R.string.blank_space)+song;
        }
        else {
                ListTotal = (playingListTotal)+AppController.getAppContext().getString(R.string.blank_space)+songs;
        }
        AppController.defaultSharedPrefs.getString(getString(R.string.album_name), "album_name");
        playing_Details = ListTotal + AppController.getAppContext().getString(R.string.title_separator) + AppController.getMilliTime(total);
        if(playlistDetails != null) {
            playlistDetails.setText(playing_Details);
            playlistDetails.setShadowLayer(3, 0, 0, Color.BLACK);
        }
    }

    /**
     * Create and show interstitial ads by Admob
     */
    private void interstitialAd() {
        // Each call creates a new InterstitialAd. Its unit ID comes from the
        // interstitial_full_screen string resource.
        mInterstitialAd = new InterstitialAd(this);
        // set the ad unit ID
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        // setRequestAgent labels the ad request with the app_name string.
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent(getString(R.string.app_name)).build();
        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);
        // The listener is attached after loadAd. Loading runs asynchronously, so onAdLoaded still
        // reaches this listener and shows the ad as soon as it is ready.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }
        });
    }

    private void showInterstitial() {
        // Show ads
        if (mInterstitialAd.isLoaded()) {
            // show runs only after isLoaded confirms a loaded ad. When called from onAdLoaded,
            // that check passes.
            mInterstitialAd.show();
        }
    }

    /**
     * Handles each seekprogress broadcast from the service. It copies the bundle into the service_
     * and track fields and moves the seek bar. When the one-shot PLAYED_NOW_PLAYING flag is set,
     * it also refreshes the list and header. It then rewrites the time labels and titles and
     * re-installs listeners on the header image, play/pause and repeat buttons, so these follow
     * the service's latest state on every tick.
     */
    private void updateUI(Intent serviceIntent) {
        final Bundle bundle = serviceIntent.getExtras();
        // Without extras, the fields keep the previous broadcast's values, and the steps below
        // redraw from those.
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
            service_Position = bundle.getInt(getString(R.string.pos));
            service_Adapter = bundle.getString(getString(R.string.adapter));
            // Copied to AppController so other screens can see which song id is playing.
            AppController.playingSongID = trackID;
            // The max is set before the progress because SeekBar clamps progress to the current
            // max. Suppose the previous max was 100 and the new max is 300 with counter 250:
            // setting progress first would clamp 250 to 100.
            asSeekBar.setMax(mediamax);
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
        // PLAYED_NOW_PLAYING is raised by onResume and by each handled showPD value. Clearing it
        // here means the adapter refresh, image load and recount happen once per such event, not
        // on every progress tick.
        if (AppController.PLAYED_NOW_PLAYING) {
            AppController.PLAYED_NOW_PLAYING = false;
            notifyAdapter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nowPlayingImg = (ImageView) findViewById(R.id.headerImg);
                final String albumImageUrl = AppController.BaseURLForAlbumsImage + service_AlbumImage;
                // Same %20 URL rule as getNowPlayingList, but built from the broadcast's image
                // name and with the splash drawable as the error image.
                Picasso.with(this.getApplicationContext()).load(albumImageUrl.replaceAll("\\s", "%20")).placeholder(R.drawable.albumcover_placeholder).error(R.drawable.theplug_black_splash).into(nowPlayingImg);
                calculateTotalLength(service_TrackTitle, service_TrackArtist);
            }
        }
        FloatingActionButton fab_albumDownload = (FloatingActionButton) findViewById(R.id.fb_download);
        if (fab_albumDownload != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Hide the download fab below API 21
                fab_albumDownload.setVisibility(View.GONE);
            }
        }
        // The left label is the elapsed time that getCounterTime derives from the track length and
        // the counter. The right label is the full track length.
        asTrackDuration.setText(AppController.getCounterTime(trackLength, counter));
        asTrackLength.setText(AppController.getMilliTime(trackLength));

        // Rewritten on every broadcast, so a track change reaches the toolbar on the next tick.
        toolbar.setTitle(service_TrackTitle+getString(R.string.title_separator)+service_TrackArtist);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (collapsingToolbar != null) {
                collapsingToolbar.setTitle(service_TrackTitle+getString(R.string.title_separator)+service_TrackArtist);
                // A transparent expanded title leaves only the header image visible while
                // expanded. The white title appears once the header collapses.
                collapsingToolbar.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
                collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(android.R.color.white));
            }
            nowPlayingImg.setVisibility(View.VISIBLE);
            // The listener is replaced on every broadcast and reads the service_ fields only when
            // tapped. It therefore opens AlbumSongsActivity for the album of the latest broadcast,
            // passing the playlist and item count along.
            nowPlayingImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent album = new Intent(NowPlayingActivity.this, AlbumSongsActivity.class);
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
                    serviceBundle.putInt(getString(R.string.item_count), service_ItemCount);
                    album.putExtras(serviceBundle);
                    startActivity(album);
                }
            });
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // While music is active, the button shows pause and a tap sends the pause action to the
        // service. Otherwise the listener set earlier by initializeViews, showPD or pauseReceiver
        // stays in place.
        if (audioManager != null && audioManager.isMusicActive()) {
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
        // The icon and tap action follow the shared flags. With repeat off, a tap sends repeat and
        // sets repeatOnce. With repeatOnce, a tap sends repeatall and sets repeatAll. With
        // repeatAll, a tap sends clearrepeat and clears both flags. repeatOnce is tested first, so
        // it wins when both flags are set.
        if (buttonRepeat != null) {
            if (AppController.repeatOnce) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_once_white);
                buttonRepeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(),
                                ThePlugService.class);
                        intent.setAction("com.dradelia.theplug.action.repeatall");
                        startService(intent);
                        AppController.repeatAll = true;
                    }
                });
            }
            else if (AppController.repeatAll) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_white);
                buttonRepeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(),
                                ThePlugService.class);
                        intent.setAction("com.dradelia.theplug.action.clearrepeat");
                        startService(intent);
                        AppController.repeatOnce = false;
                        AppController.repeatAll = false;
                    }
                });
            }
            else {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_off_white);
                buttonRepeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(),
                                ThePlugService.class);
                        intent.setAction("com.dradelia.theplug.action.repeat");
                        startService(intent);
                        AppController.repeatOnce = true;
                    }
                });
            }
        }
    }
    /**
     * Method to initialize the variables
     */
    private void initializeViews() {
        // Looks up the controls and sets their starting state. It uses this activity's service_
        // fields when music is active, and otherwise the last-played row restored into
        // AppController. It runs from onCreate before setListeners and again from every onResume,
        // and each run only reassigns views, icons and listeners and overwrites the same
        // AppController fields.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        HashMap<String, String> played = AppController.playingSQLiteDatabase.getPlayed();
        // An empty map means no played row is stored, and the AppController fields then keep
        // whatever they held before.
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
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (audioManager != null && audioManager.isMusicActive()) {
            toolbar.setTitle(service_TrackTitle+getString(R.string.title_separator)+service_TrackArtist);
        }
        else {
            toolbar.setTitle(AppController.NAME+getString(R.string.title_separator)+AppController.ARTIST_NAME);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // During the call from onCreate, collapsingToolbar has not been looked up yet. This
            // block therefore takes effect only on later calls, such as from onResume.
            if (collapsingToolbar != null) {
                if (audioManager != null && audioManager.isMusicActive()) {
                    collapsingToolbar.setTitle(service_TrackTitle + getString(R.string.title_separator) + service_TrackArtist);
                }
                else {
                    collapsingToolbar.setTitle(AppController.NAME + getString(R.string.title_separator) + AppController.ARTIST_NAME);
                }
                collapsingToolbar.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
                collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(android.R.color.white));
            }
            songArtist = (TextView) findViewById(R.id.song_artist);
            playlistDetails = (TextView) findViewById(R.id.playingListDetails);
            nowPlayingImg = (ImageView) findViewById(R.id.headerImg);
        }
        asSeekBar = (SeekBar) findViewById(R.id.trackSeekBar);
        asButtonPlayPause = (Button) findViewById(R.id.btnPlayPause);
        // When music is not playing, the seek bar shows the restored MEDIAMAX and COUNTER. When it
        // is playing, or when no AudioManager is returned, it uses the fields from the latest
        // broadcast, which are 0 before the first one.
        if (audioManager != null && !audioManager.isMusicActive()) {
            asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
            asSeekBar.setMax(AppController.MEDIAMAX);
            asSeekBar.setProgress(AppController.COUNTER);
        }
        else {
            asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
            asSeekBar.setMax(mediamax);
            asSeekBar.setProgress(counter);
            asSeekBar.setSecondaryProgress(bufferingLevel);
        }
        // Routes taps to onClick and from there to buttonPlayPauseClick. Later broadcasts may swap
        // in other listeners.
        asButtonPlayPause.setOnClickListener(this);
        // SRC_IN tints the drawable white while keeping its shape. The thumb is tinted only from
        // Jelly Bean on, the level where SeekBar.getThumb exists.
        asSeekBar.getProgressDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            asSeekBar.getThumb().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // pLength shows the elapsed time and tLenght shows the total length; both are written
        // later from getCounterTime and getMilliTime.
        asTrackDuration = (TextView) findViewById(R.id.pLength);
        asTrackLength = (TextView) findViewById(R.id.tLenght);
        buttonForward = (Button) findViewById(R.id.forward);
        buttonRewind = (Button) findViewById(R.id.rewind);
        buttonForward.setBackgroundResource(android.R.drawable.ic_media_next);
        buttonForward.setOnClickListener(this);
        buttonRewind.setBackgroundResource(android.R.drawable.ic_media_previous);
        buttonRewind.setOnClickListener(this);
        buttonShuffle = (Button) findViewById(R.id.shuffle);
        buttonShuffle.setBackgroundResource(R.drawable.ic_shuffle_white);
        // Shuffle is handled by the adapter's shufflePlay, not by a service intent. A tap does
        // nothing while no adapter exists.
        buttonShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nowPlayingAdapter != null) {
                    nowPlayingAdapter.shufflePlay();
                }
            }
        });
        buttonRepeat = (Button) findViewById(R.id.repeat);
        // Only the icon is set here. The repeat tap actions are installed by updateUI on each
        // broadcast.
        if (buttonRepeat != null) {
            if (AppController.repeatOnce) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_once_white);
            } else if (AppController.repeatAll) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_white);
            } else {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_off_white);
            }
        }
        // The time labels are written when the restored length is not -1 or the counter is
        // nonzero; otherwise they keep the layout's text. For example, SONG_LENGTH -1 with COUNTER
        // 0 skips both labels, while SONG_LENGTH -1 with COUNTER 5 writes them.
        if (AppController.SONG_LENGTH != -1 || AppController.COUNTER != 0) {
            if (audioManager != null && audioManager.isMusicActive()) {
                asTrackDuration.setText(AppController.getCounterTime(trackLength, counter));
                asTrackLength.setText(AppController.getMilliTime(trackLength));
            }
            else {
                asTrackDuration.setText(AppController.getCounterTime(AppController.SONG_LENGTH,
                        AppController.COUNTER));
                asTrackLength.setText(AppController.getMilliTime(AppController.SONG_LENGTH));
            }
        }
    }

    /**
     * When no music is active, the stored track state is handed to AppController.getFileSize
     * together with the paused_key string and the layout view. That state covers the names, image,
     * link, position, ids, the saved queue, MEDIAMAX and COUNTER.
     */
    private void buttonPlayPauseClick() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null && !audioManager.isMusicActive()) {
            AppController.getFileSize(this, AppController.NAME, AppController.ARTIST_NAME, AppController.ALBUM_NAME,
                    AppController.ALBUM_IMAGE, findViewById(R.id.now_playing_layout), AppController.AUDIOLINK,
                    AppController.PPOSITION, getString(R.string.paused_key), AppController.SONG_ID,
                    AppController.PLAYLIST_ID, AppController.ITEM_COUNT, AppController.nowPlayingPrefs.loadAudio(),
                    AppController.MEDIAMAX, AppController.COUNTER);
        } else {
            // With music active, the play action is sent only if ThePlugService is already
            // running. This avoids creating the service just to deliver this intent.
            if (AppController.isMyServiceRunning(ThePlugService.class, this)) {
                Intent playIntent = new Intent(getApplicationContext(), ThePlugService.class);
                playIntent.setAction("com.dradelia.theplug.action.play");
                startService(playIntent);
            }
        }
    }

    private void setListeners() {
        // Must run after initializeViews has assigned asSeekBar.
        asSeekBar.setOnSeekBarChangeListener(this); // Important
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only changes made by the user are forwarded. setProgress calls from updateUI arrive with
        // fromUser false, so progress broadcasts do not echo back as seeks. The shared
        // seekbarIntent is reused, with its seekpos extra overwritten each time.
        if (fromUser) {
            int seekPos = seekBar.getProgress();
            AppController.seekbarIntent.putExtra(getString(R.string.seekpos), seekPos);
            sendBroadcast(AppController.seekbarIntent);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Update the progress bar every time to let user know what is going on
     * with their request.
     *
     * @param bufferIntent intent
     */
    private void showPD(Intent bufferIntent) {
        String bufferValue = bufferIntent.getStringExtra(getString(R.string.buffering_intent));
        bufferIntent.getStringExtra(getString(R.string.adapter));
        // The buffering value arrives as a numeric string, and Integer.parseInt throws
        // NumberFormatException on null or non-digit text. Values 0, 1 and 2 all raise every
        // PLAYED_* flag, so each list screen and the next updateUI refresh. Then 0 hides the
        // progress bar, 1 shows it, and 2 restores the play icon with this activity as listener.
        // Any other value changes nothing.
        int bufferIntValue = Integer.parseInt(bufferValue);
        switch (bufferIntValue) {
            case 0:
                progressBar.setVisibility(View.GONE);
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
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                AppController.PLAYED = true;
                AppController.PLAYED_MAIN = true;
                AppController.PLAYED_SONG = true;
                AppController.PLAYED_PLAYLIST_SONG = true;
                AppController.PLAYED_FAV_LIST = true;
                AppController.PLAYED_SEARCH = true;
                AppController.PLAYED_NOW_PLAYING = true;
                asButtonPlayPause = (Button) findViewById(R.id.btnPlayPause);
                asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
                // Puts the click back on onClick, replacing any pause listener set by updateUI or
                // playReceiver.
                asButtonPlayPause.setOnClickListener(this);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here do nothing. The shuffle and repeat buttons have their own listeners.
        switch (v.getId()) {
            case R.id.btnPlayPause:
                buttonPlayPauseClick();
                break;
            case R.id.forward:
                // Next and previous are commands to ThePlugService. The screen catches up through
                // the following seekprogress broadcast and the next or prev broadcast.
                Intent nextIntent = new Intent(getApplicationContext(), ThePlugService.class);
                nextIntent.setAction("com.dradelia.theplug.action.next");
                startService(nextIntent);
                break;
            case R.id.rewind:
                Intent prevIntent = new Intent(getApplicationContext(), ThePlugService.class);
                prevIntent.setAction("com.dradelia.theplug.action.prev");
                startService(prevIntent);
                break;
        }
    }

    // Start Google Cast

    @Override
    public void onSessionStarting(Session session) {

    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {

        // Acts only when a Cast session with a RemoteMediaClient exists and music is active on the
        // device. It then pauses local playback through the service, refreshes the list, and loads
        // the latest broadcast track on the receiver.
        if (AppController.isGooglePlayServicesAvailable(this)) {
            if (CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession() != null
                    && CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager.isMusicActive()) {
                    Intent pauseIntent = new Intent(getApplicationContext(),
                            ThePlugService.class);
                    pauseIntent.setAction("com.dradelia.theplug.action.pause");
                    startService(pauseIntent);
                    notifyAdapter();
                    // The metadata comes from the service_ fields of the latest seekprogress
                    // broadcast. These are null if no broadcast has arrived since this activity
                    // was created.
                    MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                    mediaMetadata.putString(MediaMetadata.KEY_TITLE, service_TrackTitle);
                    mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, service_TrackArtist);
                    mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, service_TrackArtist);
                    mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, service_AlbumName);
                    final String albumImageUrl = AppController.BaseURLForAlbumsImage + service_AlbumImage;
                    mediaMetadata.addImage(new WebImage(Uri.parse(albumImageUrl)));
                    mediaMetadata.addImage(new WebImage(Uri.parse(albumImageUrl)));
                    RemoteMediaClient remoteMediaClient = CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
                    // The stream is loaded as buffered audio/mp3 with autoplay on and start
                    // position 0, so the receiver starts at the beginning of the track rather than
                    // at the local counter. Loading is skipped when no link has arrived.
                    if (service_AudioLink != null && !service_AudioLink.isEmpty()) {
                        MediaInfo mediaInfo = new MediaInfo.Builder(service_AudioLink)
                                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                .setContentType("audio/mp3")
                                .setMetadata(mediaMetadata)
                                .build();
                        remoteMediaClient.load(mediaInfo, true, 0);
                    }
                }
            }
        }
    }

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

    private void showIntroductoryOverlay() {
        // Any overlay still present is removed first, so only one is attached at a time.
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        if ((mMediaRouterButton != null) && mMediaRouterButton.isVisible()) {
            // Building is queued on the main looper so it runs after the current callback returns.
            // setSingleTime lets the library show the overlay only once, and the dismiss listener
            // clears the field.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            NowPlayingActivity.this, mMediaRouterButton)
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

        // The overlay is offered only when some Cast device is available, the user is logged in
        // according to AppController.session, and Play Services are present.
        if (newState != CastState.NO_DEVICES_AVAILABLE
                && AppController.session.isLoggedIn()
                && AppController.isGooglePlayServicesAvailable(this)) {
            showIntroductoryOverlay();
        }
    }

    @Override
    public void onAppEnteredForeground() {
    }

    @Override
    public void onAppEnteredBackground() {
    }
    // End Google Cast

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cast menu, as on the main screen
        mMediaRouterButton = AppController.castMenu(this, menu);
        // Returning true displays the menu. The Cast item is kept in mMediaRouterButton for
        // showIntroductoryOverlay.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the activity was opened with a notification_key extra, Up starts
                // MainActivity and finishes this activity, so leaving goes to the main screen.
                // Otherwise Up behaves like Back.
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                if(extras != null && extras.containsKey(getString(R.string.notification_key))) {
                    Intent main = new Intent(this, MainActivity.class);
                    startActivity(main);
                    finish();
                }
                else {
                    super.onBackPressed();
                }
                break;
            case R.id.action_plug_request:
                // A request needs a data connection. Without one, only a short toast with the
                // network_a_must text is shown.
                if (AppController.isDataConnectionAvailable(this)) {
                    AppController.sendRequest(NowPlayingActivity.this);
                } else {
                    AppController.showToastShort(NowPlayingActivity.this, getString(R.string.network_a_must));
                    return super.onOptionsItemSelected(item);
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_refresh:
                // recreate rebuilds the activity through onPause, onDestroy, onCreate and
                // onResume. That re-reads the preferences, the played row and the queue.
                recreate();
                return super.onOptionsItemSelected(item);
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsPrefActivity.class));
                return super.onOptionsItemSelected(item);
            case R.id.action_share:
                AppController.shareThePlug(NowPlayingActivity.this);
                return super.onOptionsItemSelected(item);
            case R.id.menu_favourites:
                // The favourites list opens AlbumSongsActivity with the playlist_key string as
                // both the extra's key and its value.
                Intent fav = new Intent(this, AlbumSongsActivity.class);
                fav.putExtra(getString(R.string.playlist_key), getString(R.string.playlist_key));
                startActivity(fav);
                return super.onOptionsItemSelected(item);
            case R.id.menu_logout:
                AppController.LogoutUser(this, getString(R.string.fav_menu_key));
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // Every receiver registered in onResume is unregistered here, before super.onPause. Each
        // flag is cleared only when its unregister call succeeds. On failure the exception is
        // printed and toasted and the flag stays set, so the next onResume skips registering that
        // receiver.
        unregisterReceivers();
        if (AppController.receiverNotificationClickedIsRegistered) {
            try {
                unregisterReceiver(AppController.receiverNotificationClicked);
                AppController.receiverNotificationClickedIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        if (AppController.receiverDownloadCompleteIsRegistered) {
            try {
                unregisterReceiver(AppController.receiverDownloadComplete);
                AppController.receiverDownloadCompleteIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        AppController.activityPaused();
        if (nowPlayingNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(nowPlayingNetworkReceiver);
                nowPlayingNetworkBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        // activityResumed is called both before and after super.onResume.
        AppController.activityResumed();
        // Forces the next updateUI to refresh the list, header image and totals once.
        AppController.PLAYED_NOW_PLAYING = true;
        // Receivers run on the main thread, so none of them fires before this method returns. By
        // then initializeViews has reassigned the views they touch.
        registerReceivers();
        initializeViews();
        notifyAdapter();
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                findViewById(R.id.start).setEnabled(true);
            }
        };
        // Each resume builds new DownloadManager receivers into static AppController fields.
        // Registration happens only when the matching flag is clear, which a successful unregister
        // in onPause ensures.
        IntentFilter filterNotificationClicked = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        AppController.receiverNotificationClicked = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long[] references = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                // Opens the system downloads screen when a clicked notification's id matches the
                // download recorded in myDownloadReference.
                for (long reference : references) {
                    if (reference == AppController.myDownloadReference) {
                        startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                    }
                }
            }
        };
        if (!AppController.receiverNotificationClickedIsRegistered) {
            registerReceiver(AppController.receiverNotificationClicked, filterNotificationClicked);
            AppController.receiverNotificationClickedIsRegistered = true;
        }
        IntentFilter filterDownload = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        AppController.receiverDownloadComplete = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Completion is reported through checkDownloadStatus, which queries the
                // DownloadManager stored in onCreate.
                checkDownloadStatus(intent);
            }
        };
        if (!AppController.receiverDownloadCompleteIsRegistered) {
            registerReceiver(AppController.receiverDownloadComplete, filterDownload);
            AppController.receiverDownloadCompleteIsRegistered = true;
        }
        // StartApp
        startAppAd.onResume();
        super.onResume();
        AppController.activityResumed();
    }

    /**
     * Checks download status
     * @param intent
     */
    private void checkDownloadStatus(Intent intent) {
        DownloadManager.Query query =
                new DownloadManager.Query();
        // When the id extra is missing, -1 is used, the query finds no row, and only the cursor is
        // closed.
        long id = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        query.setFilterById(id);
        Cursor cursor = AppController.downloadManager.query(query);
        if(cursor.moveToFirst()){
            int columnIndex =
                    cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            int columnReason =
                    cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cursor.getInt(columnReason);
            // A failed download shows a toast with the DownloadManager reason name; any code not
            // listed here leaves the name empty. A successful download shows the download_complete
            // text. Paused, pending and running changes are ignored.
            switch(status) {
                case DownloadManager.STATUS_FAILED:
                    String failedReason = "";
                    switch(reason){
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
                    AppController.showToastShort(NowPlayingActivity.this, "#ThePlug Download FAILED: "+failedReason);
                    break;
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    AppController.showToastShort(NowPlayingActivity.this, getString(R.string.download_complete));
                    break;
            }
        }
        // Closed after the query, whether or not a row was found.
        cursor.close();
    }

    public void registerReceivers() {
        // The network receiver toggles. When its flag is set, this call unregisters it and does
        // not register a new one; when the flag is clear, it registers a fresh
        // NetworkChangeReceiver for connectivity changes. For example, a flag that is true on
        // entry ends false, with no network receiver registered.
        if (nowPlayingNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(nowPlayingNetworkReceiver);
                nowPlayingNetworkBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            nowPlayingNetworkReceiver = new NetworkChangeReceiver();
            registerReceiver(nowPlayingNetworkReceiver, filter);
            nowPlayingNetworkBroadcastIsRegistered = true;
        }
        // Each service receiver is registered only when its static AppController flag is clear.
        // The flags are shared across activities, and unregisterReceivers clears them again.
        if (!AppController.mBufferBroadcastIsRegistered) {
            registerReceiver(broadcastBufferReceiver,
                    new IntentFilter("com.dradelia.theplug.broadcastbuffer"));
            AppController.mBufferBroadcastIsRegistered = true;
        }
        if (!AppController.mBroadcastIsRegistered) {
            registerReceiver(UIBroadcastReceiver,
                    new IntentFilter("com.dradelia.theplug.seekprogress"));
            AppController.mBroadcastIsRegistered = true;
        }
        if (!AppController.pauseBroadcastIsRegistered) {
            registerReceiver(pauseReceiver,
                    new IntentFilter("com.dradelia.theplug.action.pause"));
            AppController.pauseBroadcastIsRegistered = true;
        }
        if (!AppController.playBroadcastIsRegistered) {
            registerReceiver(playReceiver,
                    new IntentFilter("com.dradelia.theplug.action.play"));
            AppController.playBroadcastIsRegistered = true;
        }
        if (!AppController.nextBroadcastIsRegistered) {
            registerReceiver(nextReceiver,
                    new IntentFilter("com.dradelia.theplug.action.next"));
            AppController.nextBroadcastIsRegistered = true;
        }
        if (!AppController.prevBroadcastIsRegistered) {
            registerReceiver(prevReceiver,
                    new IntentFilter("com.dradelia.theplug.action.prev"));
            AppController.prevBroadcastIsRegistered = true;
        }
        if (!AppController.shuffleBroadcastIsRegistered) {
            registerReceiver(shuffleReceiver,
                    new IntentFilter("com.dradelia.theplug.action.shuffle"));
            AppController.shuffleBroadcastIsRegistered = true;
        }
        if (!AppController.repeatBroadcastIsRegistered) {
            registerReceiver(repeatReceiver,
                    new IntentFilter("com.dradelia.theplug.repeatbroadcastaction"));
            AppController.repeatBroadcastIsRegistered = true;
        }
    }

    /**
     * Counterpart of registerReceivers for the service broadcast receivers. Each receiver is
     * unregistered only when its flag is set, and the flag is cleared only after
     * unregisterReceiver returns. The network and download receivers are handled separately in
     * onPause.
     */
    public void unregisterReceivers() {
        if (AppController.mBufferBroadcastIsRegistered) {
            try {
                unregisterReceiver(broadcastBufferReceiver);
                AppController.mBufferBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG)
                        .show();
            }
        }
        if (AppController.mBroadcastIsRegistered) {
            try {
                unregisterReceiver(UIBroadcastReceiver);
                AppController.mBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG)
                        .show();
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
        if (AppController.nextBroadcastIsRegistered) {
            try {
                unregisterReceiver(nextReceiver);
                AppController.nextBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        if (AppController.prevBroadcastIsRegistered) {
            try {
                unregisterReceiver(prevReceiver);
                AppController.prevBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        if (AppController.shuffleBroadcastIsRegistered) {
            try {
                unregisterReceiver(shuffleReceiver);
                AppController.shuffleBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        if (AppController.repeatBroadcastIsRegistered) {
            try {
                unregisterReceiver(repeatReceiver);
                AppController.repeatBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void notifyAdapter() {
        // Update list data
        if (nowPlayingAdapter != null) {
            // notifyDataSetChanged makes the list redraw from the adapter's data. Before an
            // adapter exists, notifyAdapter does nothing.
            nowPlayingAdapter.notifyDataSetChanged();
        }
    }

    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A pause broadcast from the service shows the play icon and makes a tap send the play
            // action. playReceiver does the reverse, so the button alternates between the two
            // listeners as the service reports state.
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
    private final BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the pause icon and makes a tap send the pause action.
            asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
            asButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pauseIntent = new Intent(getApplicationContext(),
                            ThePlugService.class);
                    pauseIntent.setAction("com.dradelia.theplug.action.pause");
                    startService(pauseIntent);
                }
            });
        }
    };
    private final BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Next and previous broadcasts put this activity back as the button's click listener
            // and enable the button.
            buttonForward.setOnClickListener(NowPlayingActivity.this);
            buttonForward.setEnabled(true);
        }
    };
    private final BroadcastReceiver prevReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            buttonRewind.setOnClickListener(NowPlayingActivity.this);
            buttonRewind.setEnabled(true);
        }
    };
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String repeatValue = intent.getStringExtra(getString(R.string.repeat_intent));
            // Repeat values "0", "1" and "2" select the off, once and all icons and set both
            // shared flags to match; any other value changes nothing. updateUI reads these flags
            // to choose the next tap action.
            if (repeatValue.equalsIgnoreCase("0")) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_off_white);
                AppController.repeatOnce = false;
                AppController.repeatAll = false;
            } else if (repeatValue.equalsIgnoreCase("1")) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_once_white);
                AppController.repeatOnce = true;
                AppController.repeatAll = false;
            } else if (repeatValue.equalsIgnoreCase("2")) {
                buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_white);
                AppController.repeatOnce = false;
                AppController.repeatAll = true;
            }
        }
    };
    private final BroadcastReceiver shuffleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String shuffleValue = intent.getStringExtra(getString(R.string.shuffle_intent));
            // A shuffle value of "1" sets AppController.shuffleTracks and "0" clears it; other
            // values leave it unchanged.
            if (shuffleValue.equalsIgnoreCase("0")) {
                AppController.shuffleTracks = false;
            } else if (shuffleValue.equalsIgnoreCase("1")) {
                AppController.shuffleTracks = true;
            }
        }
    };
    public BroadcastReceiver UIBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each seekprogress broadcast is passed to updateUI.
            updateUI(intent);
        }
    };
    private final BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent bufferIntent) {
            // Each broadcastbuffer intent is passed to showPD.
            showPD(bufferIntent);
        }
    };

    @Override
    public void onDestroy() {
        // After onPause the network receiver is normally gone already, and then the flag check
        // skips the call. The Cast listeners are removed behind the same Play Services check used
        // when they were added in onCreate.
        super.onDestroy();
        if (nowPlayingNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(nowPlayingNetworkReceiver);
                nowPlayingNetworkBroadcastIsRegistered = false;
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
     * Only the first result is checked. An empty grantResults array, from an interrupted request,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ThePlugLog.i(TAG, "Permission to download denied by user");
        }
        else {
            ThePlugLog.i(TAG, "Permission to download granted");
            // The request code chooses what to download. The arguments are read from
            // AppController's app_ fields, which must hold the pending download's values when the
            // result arrives. An unknown code does nothing.
            switch (requestCode) {
                case AppController.Type_ALBUM:
                    // Start downloading the album.
                    AppController.downloadAlbumFile(AppController.app_Album_Name,
                            AppController.app_Artist_Name, AppController.app_Link);
                    break;
                case AppController.Type_SONG:
                    // Start downloading the track.
                    AppController.downloadTrack(AppController.app_Link,
                            AppController.app_Track_Num, AppController.app_Track_Name,
                            AppController.app_Album_Name, AppController.app_Artist_Name);
                    break;
                case AppController.Type_IMAGE:
                    // Start downloading the album cover.
                    AppController.downloadAlbumImage(AppController.app_Album_Name,
                            AppController.app_Artist_Name, AppController.app_Album_Image);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered by registerReceivers for connectivity changes. It logs each change and sets
     * hasRecreated when a disconnect is seen; the next broadcast that reports a connection clears
     * it.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ThePlugLog.v(TAG, getString(R.string.receive_network_status));
            if (NetworkUtils.isConnected(context)) {
                ThePlugLog.v(TAG, getString(R.string.internet_plugged_in));
                if (hasRecreated) {
                    hasRecreated = false;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 2000);
                }
            } else {
                ThePlugLog.v(TAG, getString(R.string.internet_unplugged));
                hasRecreated = true;
            }
        }
    }
}
