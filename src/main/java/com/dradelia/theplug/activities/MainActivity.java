/*
 * Runs the app's main screen: a tabbed ViewPager, a navigation drawer, a floating action menu and
 * two playback controllers. One controller slides out of the drawer; the other is a mini
 * controller that is set up only for logged-in ad-free users. Playback lives in ThePlugService,
 * which this activity drives with action intents through startService. The service's broadcasts
 * (seek progress, buffering, play, pause, next, previous, repeat) come back through receivers
 * registered in onResume and removed in onPause. Most shared state sits in static AppController
 * fields, such as preferences, receiver registration flags and the last played track that
 * initializeViews reloads from SQLite. Background tasks fetch the banner message, account details
 * and launch-count sync data, and Cast session callbacks hand the current track to a remote
 * device.
 */
package com.dradelia.theplug.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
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
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.dradelia.theplug.R;
import com.dradelia.theplug.adapters.MainPagerAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ChangeLogDialog;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.app.ThePlugService;
import com.dradelia.theplug.databases.SQLite_Albums;
import com.dradelia.theplug.databases.SQLite_Artists;
import com.dradelia.theplug.databases.SQLite_Playlist;
import com.dradelia.theplug.databases.SQLite_Settings;
import com.dradelia.theplug.databases.SQLite_Users;
import com.dradelia.theplug.fragments.FragmentAlbums;
import com.dradelia.theplug.fragments.FragmentArtists;
import com.dradelia.theplug.fragments.FragmentPlaylists;
import com.dradelia.theplug.fragments.ProfileImageDialogFragment;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Song;
import com.dradelia.theplug.slidemenuitems.DrawerListAdapter;
import com.dradelia.theplug.slidemenuitems.NavItem;
import com.dradelia.theplug.utils.NetworkUtils;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the mini controller's seek bar, for taps on controller buttons and
 * drawer profile views, and for Cast state, app visibility and session events. The Cast listeners
 * are attached in onCreate and detached in onDestroy, both only when Google Play services are
 * available.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, CastStateListener,
        AppVisibilityListener, SessionManagerListener<Session> {

    /**
     * Passed as the caller key to FragmentPlaylists.getPlaylists from onResume. onBackPressed
     * passes a separate literal key and countLaunch passes TAG, so the fragment can tell these
     * callers apart.
     */
    public final static String MAIN_ACTIVITY = "MAIN_ACTIVITY";
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Built in onCreate from the stored profile picture base URL, the user ID and ".jpg".
     * pictureFileCheck probes it with a HEAD request before anything loads it.
     */
    public static String PROFILE_IMAGE_URL;
    /**
     * Static so other classes can call showMainProgressDialogs and hideMainProgressDialogs without
     * an instance. It refers to the views of the most recently created MainActivity.
     */
    public static ProgressBar mainProgressBar;
    public static Toolbar mainToolbar;
    /**
     * Static so the static sqliteStorePrompt can reach them. They are replaced on each onCreate,
     * and in this class they are used only to call their load methods: getAlbums, getArtists and
     * getPlaylists.
     */
    static FragmentAlbums fragAlbums;
    static FragmentArtists fragArtists;
    static FragmentPlaylists fragPlaylists;
    public static CoordinatorLayout mainLayout;
    /**
     * Read from the key_adfree preference at the start of onCreate and not re-read afterwards, so
     * a value written by GetDetails applies from the next creation. Together with a logged-in
     * session it selects the layout with the mini controller, skips the ad SDK and hides the
     * banner.
     */
    boolean ad_free;
    AudioManager audioManager;
    FragmentManager fragmentManager;
    /**
     * Each use is null-checked because findViewById returns null when the current layout has no
     * view with that ID.
     */
    Banner mAdView;
    private SQLite_Users usersSQLiteDatabase;
    private Button buttonNext;
    private Button buttonPrevious;
    private Button buttonRepeat;
    private Button slideButtonPlayPause;
    private Button asButtonPlayPause;
    private TextView slideTrackTitle;
    private ImageView slideAlbumImage;
    private ImageView asAlbumImageController;
    private ImageView avatar, avatar_bg;
    private final ArrayList<NavItem> mNavItems = new ArrayList<>();
    private TextView bannerMessage;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private RelativeLayout mDrawerPane;
    private ActionBarDrawerToggle mDrawerToggle;
    private ViewPager viewPager;
    private IntroductoryOverlay mIntroductoryOverlay;
    private FloatingActionMenu fab_Menu;
    private FloatingActionButton fab_share, fab_search, fab_favourites;
    private RelativeLayout slideControllerLayout;
    private SeekBar asSeekBar;
    private TextView slideTrackLength, asTrackLength;
    private TextView slideTrackDuration, asTrackDuration;
    private MenuItem mMediaRouterButton;
    private String bannerMessageJSONData;
    private TextView asTrackTitle;
    private RelativeLayout profileBox;
    /**
     * Snapshot of the track most recently reported by the service's seek-progress broadcast,
     * filled by updateUI. onSessionStarted and showControllerView read these fields while audio is
     * active instead of the values restored from SQLite.
     */
    private String service_AlbumName;
    private int service_AlbumLength;
    private String service_AudioLink;
    private String service_AlbumImage;
    private String service_TrackTitle;
    private int service_Position;
    private int trackID;
    private int trackLength;
    /**
     * Seek bar values from the latest broadcast: bufferingLevel becomes the secondary progress,
     * counter the progress and mediamax the maximum. counter and trackLength also feed
     * getCounterTime and getMilliTime for the elapsed and total time labels.
     */
    private int bufferingLevel;
    private String service_TrackArtist;
    private String service_Adapter;
    private int counter;
    private int service_AlbumID;
    private String service_AlbumYear;
    private int service_AlbumNdisc;
    private String service_AlbumGenre;
    private int service_PlaylistID;
    private int service_ItemCount;
    private String service_PlaylistName;
    private String service_AlbumFile;
    private int mediamax;
    /**
     * Per-instance flag that keeps register and unregister calls for mainNetworkReceiver paired.
     * Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean mainNetworkBroadcastIsRegistered;
    private NetworkChangeReceiver mainNetworkReceiver;
    /**
     * Set by NetworkChangeReceiver when the connection drops and cleared on the first
     * reconnection. The reconnect snackbar and the delayed recreate check therefore run at most
     * once per outage.
     */
    private boolean hasRecreated = false;
    /**
     * Handles pause broadcasts
     */
    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        // Handles the service's pause broadcast. The slide controller's button gets the play icon
        // and a listener that sends the play action, replacing this activity as its click handler.
        // The mini controller's button gets the same treatment when the user is logged in and
        // ad-free.
        @Override
        public void onReceive(Context context, Intent pauseIntent) {
            slideButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
            slideButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent playIntent = new Intent(getApplicationContext(), ThePlugService.class);
                    playIntent.setAction("com.dradelia.theplug.action.play");
                    startService(playIntent);
                }
            });
            // The mini button is touched only in the logged-in ad-free case, where initializeViews
            // has looked it up.
            if (AppController.session.isLoggedIn() && ad_free) {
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
        }
    };
    /**
     * Handles play broadcasts
     */
    private final BroadcastReceiver playReceiver = new BroadcastReceiver() {
        // Mirror of pauseReceiver for the play broadcast. The buttons switch to the pause icon
        // and, when tapped, send the pause action to ThePlugService.
        @Override
        public void onReceive(Context context, Intent playIntent) {
            slideButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
            slideButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pauseIntent = new Intent(getApplicationContext(), ThePlugService.class);
                    pauseIntent.setAction("com.dradelia.theplug.action.pause");
                    startService(pauseIntent);
                }
            });
            if (AppController.session.isLoggedIn() && ad_free) {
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
        }
    };
    /**
     * Whenever the service broadcasts the next action, re-enables the next button and restores
     * this activity as its click handler, so onClick sends the next intent again.
     */
    private final BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            buttonNext.setOnClickListener(MainActivity.this);
            buttonNext.setEnabled(true);

        }
    };
    /**
     * Same as nextReceiver, for the previous button and the prev action.
     */
    private final BroadcastReceiver prevReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            buttonPrevious.setOnClickListener(MainActivity.this);
            buttonPrevious.setEnabled(true);
        }
    };
    /**
     * Keeps the repeat icon and the AppController repeat flags in step with the mode the service
     * broadcasts. "0" clears both flags, "1" sets repeatOnce and "2" sets repeatAll, so after any
     * of these at most one flag is true.
     */
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent repeatIntent) {
            String repeatValue = repeatIntent.getStringExtra(getString(R.string.repeat_intent));
            // A broadcast without the repeat extra, or with a value other than "0", "1" or "2",
            // leaves the icon and flags unchanged.
            if (repeatValue == null) {
                return;
            }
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
    /**
     * Root view of the mini controller. It is assigned in initializeViews only for logged-in
     * ad-free users and otherwise stays null, so most uses check it first.
     */
    private View asControllerView;
    /**
     * Forwards each seek-progress broadcast from the service to updateUI, which refreshes both
     * controllers with the track data carried in the extras.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
        }
    };
    /**
     * Forwards buffering broadcasts to showPD, which parses the buffering state and shows or hides
     * the progress bar.
     */
    private final BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent bufferIntent) {
            showPD(bufferIntent);
        }
    };

    /**
     * Order matters here. The ad-free flag is read before the layout is chosen, and
     * initializeViews must run before setListeners because it assigns the seek bar. The profile
     * picture URL is built only after initializeViews has loaded its base URL from preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the preference was never written, so a fresh install starts in
        // ad-supported mode and initialises the ad SDK below.
        ad_free = AppController.defaultSharedPrefs.getBoolean(
                this.getString(R.string.key_adfree), false);

        if (!ad_free) {
            StartAppSDK.init(this, getString(R.string.startapp_ad_app_id), true);
            StartAppAd.disableSplash();
        }

        // Only a logged-in ad-free user gets the layout with the mini controller. Every other
        // combination, including an ad-free flag with a logged-out session, uses the layout
        // without it.
        if (AppController.session.isLoggedIn() && ad_free) {
            setContentView(R.layout.activity_main);
        } else {
            setContentView(R.layout.activity_main_no_mini_controller);
        }

        AppController.getAPI();

        usersSQLiteDatabase = new SQLite_Users();
        HashMap<String, String> user = usersSQLiteDatabase.getUserDetails();

        // Restores the stored account into the AppController globals only when a row exists and
        // the session is still logged in. Otherwise USERID and the other globals keep whatever
        // they already held.
        if (!user.isEmpty() && AppController.session.isLoggedIn()) {
            AppController.USERNAME = user.get(getString(R.string.uname));
            AppController.USEREMAIL = user.get(getString(R.string.email));
            AppController.USERID = user.get(getString(R.string.uid));
            AppController.ADFREE = user.get(getString(R.string.adfree));
        }

        AppController.prefCacheAlbums = AppController.defaultSharedPrefs.getBoolean(
                getString(R.string.key_cache_albums), false);

        // With album caching off, the playlist, artist and album tables are deleted on every
        // creation, so no cached lists survive from one launch to the next.
        if (!AppController.prefCacheAlbums) {
            SQLite_Playlist playlistSQL = new SQLite_Playlist(AppController.getAppContext());
            playlistSQL.DeletePlaylistDatabase();

            SQLite_Artists artistsSQL = new SQLite_Artists(AppController.getAppContext());
            artistsSQL.DeleteArtistDatabase();

            SQLite_Albums albumsSQL = new SQLite_Albums(AppController.getAppContext());
            albumsSQL.DeleteAlbumDatabase();
        }

        AppController.prefHideMainFAB = AppController.defaultSharedPrefs.getBoolean(
                getString(R.string.key_remove_main_fab), false);

        // Defaults to "1". The controller code treats "0" as hiding the mini controller.
        AppController.prefControllerVisibility = AppController.defaultSharedPrefs.getString(
                getString(R.string.key_controller_visibility), "1");

        initializeViews();
        // setListeners touches asSeekBar, which initializeViews assigns only in this same
        // logged-in ad-free case. The catch shows any failure as a long toast rather than letting
        // onCreate fail.
        if (AppController.session.isLoggedIn() && ad_free) {
            try {
                setListeners();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // New fragment instances replace the static ones from any earlier instance. countLaunch
        // and sqliteStorePrompt later call their load methods.
        fragAlbums = new FragmentAlbums();
        fragArtists = new FragmentArtists();
        fragPlaylists = new FragmentPlaylists();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // These static views are shared with other classes through showMainProgressDialogs and
        // hideMainProgressDialogs.
        mainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Stored globally so checkDownloadStatus can query the download that finished.
        AppController.downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);

        // Non-null because setSupportActionBar was just called with the toolbar. The home button
        // enabled here is what the drawer toggle consumes in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fragmentManager = this.getSupportFragmentManager();

        mainLayout = (CoordinatorLayout) findViewById(R.id.main_CoordinatorLayout);
        // Combines BaseURLForProfilePics, loaded by initializeViews, with whatever USERID holds at
        // this point. If the resulting URL does not answer 200, pictureFileCheck falls back to the
        // month image.
        PROFILE_IMAGE_URL = AppController.BaseURLForProfilePics + AppController.USERID + ".jpg";

        bannerMessage = (TextView) findViewById(R.id.tvMessage);
        // A marquee scrolls only while the TextView is selected and single-line, hence the three
        // calls together.
        bannerMessage.setSelected(true);
        bannerMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        bannerMessage.setSingleLine(true);

        fab_Menu = (FloatingActionMenu) findViewById(R.id.fb_main_menu);
        // Hidden first and then passed through showFAB, which leaves it hidden when the user has
        // chosen to remove the main FAB in settings.
        fab_Menu.setVisibility(View.GONE);
        showFAB();

        fab_share = (FloatingActionButton) findViewById(R.id.fb_share);
        fab_search = (FloatingActionButton) findViewById(R.id.fb_search);
        fab_favourites = (FloatingActionButton) findViewById(R.id.fb_fav);

        // All three FAB actions open screens or share sheets. Search repeats the network check
        // made in launchSongSearch; favourites opens the playlist screen without a login check.
        fab_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.shareThePlug(MainActivity.this);
            }
        });

        fab_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSongSearch();
            }
        });

        fab_favourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchFav();
            }
        });

        // When a database named the_plug_db is found, it is removed and the session is logged out
        // with it. The user then has to log in again, and the user row read above no longer
        // applies on the next launch.
        if (AppController.databaseExist(AppController.getAppContext(), "the_plug_db")) {
            AppController.getAppContext().deleteDatabase("the_plug_db");
            ThePlugLog.d(TAG, "Deleted all user sqlite database");
            if (AppController.session.isLoggedIn()) {
                AppController.session.setLogin(false);
            }
        }

        // runUserKey is specific to each user. The first time a logged-in ad-free user gets here,
        // the mini controller visibility is reset to "1" and the key is set, so this does not
        // happen again while that preference stays true.
        if (AppController.session.isLoggedIn()) {
            AppController.runUserKey = AppController.adlibKey + "_" + AppController.USERID;
            if (!AppController.defaultSharedPrefs.getBoolean(AppController.runUserKey, false) && ad_free) {
                AppController.defaultPrefEditor = AppController.defaultSharedPrefs.edit();
                AppController.defaultPrefEditor.putString(getString(R.string.key_controller_visibility), "1");
                AppController.defaultPrefEditor.putBoolean(AppController.runUserKey, true);
                AppController.defaultPrefEditor.apply();
            }
            // Both tasks run only with a logged-in session, because they send the stored user
            // email to the server.
            new updateLastOnline().execute();
            new GetDetails().execute();
        }

        if (!"#ThePlug".equalsIgnoreCase("#ThePlug") &&
                !ad_free) {
            SQLite_Settings.updateAdLibBool(true);
        } else if ("#ThePlug".equalsIgnoreCase("#ThePlug") &&
                !ad_free) {
            SQLite_Settings.updateAdLibBool(false);
        }

        // Starts before avatar_bg is looked up a few lines below. This works because onPostExecute
        // runs on the main thread, so it cannot run until onCreate has returned and assigned the
        // field.
        pictureFileCheck(PROFILE_IMAGE_URL);

        profileBox = (RelativeLayout) findViewById(R.id.profileBox);
        // profileBox, avatar and avatar_bg all route to onClick, which opens the playlist screen,
        // the profile image dialog or a login prompt.
        profileBox.setOnClickListener(this);

        //Set up profile avatar image
        avatar = (ImageView) findViewById(R.id.avatar);
        avatar.setOnClickListener(this);
        avatar_bg = (ImageView) findViewById(R.id.avatar_background);
        avatar_bg.setOnClickListener(this);

        try {
            //Show Changelog
            String changelogKey = "ThePlug" + AppController.appVersion();
            // The key includes the app version, so the changelog flag is checked separately for
            // each version. The dialog shows whenever the flag for the current version is not yet
            // true.
            if (!AppController.defaultSharedPrefs.getBoolean(changelogKey, false)) {
                new ChangeLogDialog(this).show();
            }

            // The network check happens once, here. If the connection drops during the two-second
            // delay, the three tasks still start.
            if (AppController.isDataConnectionAvailable(this)) {
                String eulaKey = getString(R.string.app_name) + " " + AppController.appVersion();
                AppController.defaultSharedPrefs.getBoolean(eulaKey, false);

                Handler handler = new Handler();
                // The banner fetch, update check and launch-count request start two seconds after
                // creation, and only if a data connection was available when onCreate ran.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Get remote notification
                        new GetBannerMessageTask().execute();

                        //Check for updates
                        AppController.checkUpdate(MainActivity.this, getString(R.string.auto_key));

                        //Check launch count
                        countLaunch();
                    }
                }, 2000);

            } else {
                // Offline, nothing is fetched; a yellow snackbar asks for a connection instead.
                AppController.showSnack(mainLayout, getString(R.string.network_a_must), Color.YELLOW);
            }

        }
        catch(
                Exception e
                )
        {
            e.printStackTrace();
        }

        viewPager = (ViewPager) findViewById(R.id.mainViewPager);
        // MainPagerAdapter gets the support fragment manager, so its pages are managed separately
        // from the fragments created above.
        viewPager.setAdapter(
                new MainPagerAdapter(getSupportFragmentManager())
                        );
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not destroy and rebuild their fragments.
        viewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The tabs take their titles from the pager adapter and stay in sync with swipes.
        tabLayout.setupWithViewPager(viewPager);

        // Must run before onPostCreate, which calls syncState on the toggle created inside
        // slideMenu.
        slideMenu();

        if (mainNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(mainNetworkReceiver);
                mainNetworkBroadcastIsRegistered = false;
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
     * Static helper for other screens. It shows the shared progress bar and an indefinite yellow
     * snackbar with the message, using the views of the latest MainActivity created.
     */
    public static void showMainProgressDialogs(String message) {
        mainProgressBar.setVisibility(View.VISIBLE);
        AppController.showIndefiniteSnack(mainLayout, message, Color.YELLOW);
    }

    /**
     * Counterpart of showMainProgressDialogs. It hides the shared progress bar and reports a
     * finished database sync with a green snackbar.
     */
    public static void hideMainProgressDialogs() {
        mainProgressBar.setVisibility(View.GONE);
        AppController.showSnack(mainLayout, "Database sync complete", Color.GREEN);
    }

    /**
     * Respects the hide-main-FAB preference. hideFAB has no such check, so a Cast session or the
     * mini controller can hide the menu whatever the preference says.
     */
    private void showFAB() {
        if (fab_Menu != null && !AppController.prefHideMainFAB) {
            fab_Menu.setVisibility(View.VISIBLE);
        }
    }

    private void hideFAB() {
        if (fab_Menu != null) {
            fab_Menu.setVisibility(View.GONE);
        }
    }

    /**
     * On the first page the activity closes outright, even with fragments on the back stack. On
     * other pages the back stack is popped first and the title reset. Only an empty stack reaches
     * the default behaviour.
     */
    @Override
    public void onBackPressed() {

        if (viewPager.getCurrentItem() == 0) {
            ThePlugLog.i(TAG, "calling finish on viewPager item 0");
            finish();
        } else if (fragmentManager.getBackStackEntryCount() > 0) {
            ThePlugLog.i(TAG, "popping backstack");
            fragmentManager.popBackStack();
            mainToolbar.setTitle(
                    getString(R.string.app_name)
            );

            // After popping back on the playlists page (index 2) with PLAYLIST_AMENDED set, the
            // playlists are reloaded through a new FragmentPlaylists instance that is not attached
            // here; only its getPlaylists call is used.
            if (viewPager.getCurrentItem() == 2 && AppController.PLAYLIST_AMENDED) {
                FragmentPlaylists playlist = new FragmentPlaylists();
                playlist.getPlaylists(
                        this,
                        AppController.USERID,
                        "RECREATE_KEY_VALUE"
                );
            }
        } else {
            ThePlugLog.i(TAG, "nothing on backstack, calling super");
            super.onBackPressed();
        }
    }

    /**
     * Assumes each back-stack entry is named after its fragment's tag. Returns null when the stack
     * is empty or when no fragment carries the top entry's name.
     */
    public Fragment getActiveFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        }
        String tag = getSupportFragmentManager().getBackStackEntryAt(
                getSupportFragmentManager().getBackStackEntryCount() - 1)
                .getName();
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void resumeMethod() {
        // A pending settings restart recreates the activity once. The flag is cleared first so the
        // recreated instance does not restart again.
        if (AppController.ApplySettingsRestart) {
            AppController.ApplySettingsRestart = false;
            AppController.recreateActivity(this);
        }

        // Brings FAB visibility in line with the freshly read preference, in both directions.
        if (fab_Menu != null && !AppController.prefHideMainFAB) {
            fab_Menu.setVisibility(View.VISIBLE);
        } else if (fab_Menu != null) {
            fab_Menu.setVisibility(View.GONE);
        }
    }

    /**
     * Tears down everything onResume registers, in matching pairs: the network receiver, the
     * service receivers and the two download receivers. Each guard flag is cleared only after a
     * successful unregister, so a failure leaves its flag set and shows a toast.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Tells AppController the activity is no longer visible; onResume reports the opposite
        // through activityResumed.
        AppController.activityPaused();

        if (mainNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(mainNetworkReceiver);
                mainNetworkBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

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
    }

    /**
     * Re-reads every preference the screen depends on, because the settings screen can change them
     * while this activity is paused. It then re-registers receivers and rebuilds the controller
     * views.
     */
    @Override
    public void onResume() {

        AppController.prefCacheAlbums = AppController.defaultSharedPrefs.getBoolean(
                getString(R.string.key_cache_albums), false);

        AppController.prefHideMainFAB = AppController.defaultSharedPrefs.getBoolean(
                getString(R.string.key_remove_main_fab), false);

        AppController.prefCloseAddDialog = AppController.defaultSharedPrefs.getBoolean(
                getString(R.string.key_close_dialog_on_add), false);

        AppController.prefUseRemoteView = AppController.defaultSharedPrefs.getBoolean(
                getString(R.string.key_remote_view_notification), false);

        AppController.prefHideSlideController = AppController.defaultSharedPrefs.getBoolean(
                getString(R.string.key_hide_slide_menu_media_controller), false);

        AppController.prefControllerVisibility = AppController.defaultSharedPrefs.getString(getString(R.string.key_controller_visibility), "1");

        AppController.prefDisplayAlbumAsList = AppController.defaultSharedPrefs.getBoolean(getString(R.string.key_display_album_as_list), false);
        AppController.prefAlbumDisplayOrder = AppController.defaultSharedPrefs.getString(getString(R.string.key_album_display_order), "0");

        // Must run after prefHideMainFAB is refreshed above, since it sets FAB visibility from it
        // and may recreate the activity for a pending settings restart.
        resumeMethod();

        // Offline shows an indefinite red snackbar; online dismisses the stored offline snackbar
        // if one exists.
        if (!AppController.isDataConnectionAvailable(this)) {
            AppController.showIndefiniteSnack(mainLayout, getString(R.string.OFFLINE), Color.RED);
        } else {
            if (AppController.offlineSnackBar != null) {
                AppController.offlineSnackBar.dismiss();
            }
        }

        registerReceivers();
        // Lets the next seek-progress broadcast write the track title on the mini controller once;
        // updateUI clears the flag after using it.
        AppController.PLAYED_MAIN = true;

        // Reloads playlists when returning to the playlists page after they were amended
        // elsewhere, using MAIN_ACTIVITY as the caller key.
        if (viewPager.getCurrentItem() == 2 && AppController.PLAYLIST_AMENDED) {
            FragmentPlaylists playlist = new FragmentPlaylists();
            playlist.getPlaylists(
                    this,
                    AppController.USERID,
                    MAIN_ACTIVITY
            );
        }

        // A pending account refresh recreates the activity. The flag is cleared first so the new
        // instance does not recreate again.
        if (AppController.USER_ACCOUNT_REFRESH) {
            AppController.USER_ACCOUNT_REFRESH = false;
            this.recreate();
        }

        fab_Menu = (FloatingActionMenu) findViewById(R.id.fb_main_menu);
        showFAB();
        // Runs on every resume so buttons, icons and controller visibility match the latest
        // preferences and the track stored in SQLite. It also resets the controller buttons' click
        // handlers to this activity, undoing listeners set by the receivers.
        initializeViews();

        new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                findViewById(R.id.start).setEnabled(true);
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Handles taps on the system download notification. If any clicked download ID equals
        // AppController.myDownloadReference, the system downloads list opens. A broadcast without
        // the ID array is ignored.
        AppController.receiverNotificationClicked = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extraId = DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS;
                long[] references = intent.getLongArrayExtra(extraId);
                if (references == null) {
                    return;
                }
                for (long reference : references) {
                    if (reference == AppController.myDownloadReference) {
                        startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                    }
                }
            }
        };

        // Receiver objects and their flags live in AppController and are shared with other code.
        // The flag prevents a second registration, and onPause unregisters the receiver and clears
        // it.
        if (!AppController.receiverNotificationClickedIsRegistered) {
            registerReceiver(AppController.receiverNotificationClicked, filter);
            AppController.receiverNotificationClickedIsRegistered = true;
        }

        IntentFilter intentFilter = new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Completion broadcasts go to checkDownloadStatus, which reports success or the failure
        // reason in a toast.
        AppController.receiverDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkDownloadStatus(intent);
            }
        };

        if (!AppController.receiverDownloadCompleteIsRegistered) {
            registerReceiver(AppController.receiverDownloadComplete, intentFilter);
            AppController.receiverDownloadCompleteIsRegistered = true;
        }

        // super.onResume runs after the receivers and views are set up. The framework only
        // requires that it be called before onResume returns.
        super.onResume();
        AppController.activityResumed();

        // Works as a toggle. onPause normally clears the flag, so the usual path is the else
        // branch, which registers a fresh NetworkChangeReceiver for connectivity changes.
        if (mainNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(mainNetworkReceiver);
                mainNetworkBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            //Register BroadcastReceiver to track network connection changes
            IntentFilter mainFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mainNetworkReceiver = new NetworkChangeReceiver();
            registerReceiver(mainNetworkReceiver, mainFilter);
            mainNetworkBroadcastIsRegistered = true;
        }
    }

    /**
     * Looks up the finished download by the ID in the broadcast; the ID defaults to -1 when the
     * extra is missing. Success gives a short toast. Failure shows the matching reason constant by
     * name, or an empty reason for a code not listed. Paused and other states show nothing.
     */
    private void checkDownloadStatus(Intent intent) {
        DownloadManager.Query query = new DownloadManager.Query();
        long id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID,
                -1);
        query.setFilterById(id);
        Cursor cur = AppController.downloadManager.query(query);
        // An empty cursor skips the status checks, but the cursor is still closed below.
        if (cur.moveToFirst()) {
            int colIdx = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cur.getInt(colIdx);
            colIdx = cur.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = cur.getInt(colIdx);
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    AppController.showToastShort(this,
                            getString(R.string.download_complete));
                    break;
                case DownloadManager.STATUS_FAILED:
                    // Failure example: a reason equal to ERROR_INSUFFICIENT_SPACE produces the
                    // toast text ending "Download FAILED: ERROR_INSUFFICIENT_SPACE".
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
                case DownloadManager.STATUS_PAUSED:
                    break;
                default:
                    break;
            }
        }
        cur.close();
    }

    /**
     * Register Broadcasts to receive activity updates
     */
    public void registerReceivers() {
        // Each receiver is registered only if its AppController flag says it is not already
        // registered; the flags are static, so any instance of this activity sees the same values.
        // The action strings must match the ones ThePlugService broadcasts, or the controllers
        // stop updating.
        if (!AppController.mBufferBroadcastIsRegistered) {
            registerReceiver(broadcastBufferReceiver, new IntentFilter(
                    "com.dradelia.theplug.broadcastbuffer"));
            AppController.mBufferBroadcastIsRegistered = true;
        }
        if (!AppController.mBroadcastIsRegistered) {
            registerReceiver(broadcastReceiver, new IntentFilter(
                    "com.dradelia.theplug.seekprogress"));
            AppController.mBroadcastIsRegistered = true;
        }
        if (!AppController.pauseBroadcastIsRegistered) {
            registerReceiver(pauseReceiver, new IntentFilter(
                    "com.dradelia.theplug.action.pause"));
            AppController.pauseBroadcastIsRegistered = true;

        }
        if (!AppController.playBroadcastIsRegistered) {
            registerReceiver(playReceiver, new IntentFilter(
                    "com.dradelia.theplug.action.play"));
            AppController.playBroadcastIsRegistered = true;
        }
        if (!AppController.nextBroadcastIsRegistered) {
            registerReceiver(nextReceiver, new IntentFilter(
                    "com.dradelia.theplug.action.next"));
            AppController.nextBroadcastIsRegistered = true;
        }
        if (!AppController.prevBroadcastIsRegistered) {
            registerReceiver(prevReceiver, new IntentFilter(
                    "com.dradelia.theplug.action.prev"));
            AppController.prevBroadcastIsRegistered = true;
        }
        if (!AppController.repeatBroadcastIsRegistered) {
            registerReceiver(repeatReceiver, new IntentFilter(
                    "com.dradelia.theplug.repeatbroadcastaction"));
            AppController.repeatBroadcastIsRegistered = true;
        }
    }

    /**
     * Unregister Broadcasts to prevent memory leaks
     */
    public void unregisterReceivers() {
        // Undoes registerReceivers one receiver at a time, clearing each flag after a successful
        // unregister. The separate try blocks keep one failure from stopping the rest.
        if (AppController.mBufferBroadcastIsRegistered) {
            try {
                unregisterReceiver(broadcastBufferReceiver);
                AppController.mBufferBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        if (AppController.mBroadcastIsRegistered) {
            try {
                unregisterReceiver(broadcastReceiver);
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

    /**
     * The Cast button item returned by AppController.castMenu is kept in mMediaRouterButton, which
     * showIntroductoryOverlay uses as its anchor. Returning true displays the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the cast menu for logged in users with Google Play services
        mMediaRouterButton = AppController.castMenu(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Settings is handled here and returns true without consulting the drawer toggle. Any
        // other item runs the switch and the share check, then passes through the drawer toggle,
        // which consumes the home button to open or close the drawer. If the toggle declines, the
        // superclass decides.
        boolean handle = item.getItemId() == R.id.action_settings;

        if (handle) {
            startActivity(new Intent(this, SettingsPrefActivity.class));
        } else {
            switch (item.getItemId()) {
                case R.id.action_hashtag:
                    // The hashtag screen needs a session; logged-out users get the login dialog
                    // instead.
                    if (AppController.session.isLoggedIn()) {
                        AppController.launchHashtag(this);
                    } else {
                        AppController.loginDialog(this);
                    }
                    break;
                case R.id.action_plug_request:
                    if (AppController.isDataConnectionAvailable(this)) {
                        AppController.sendRequest(this);
                    } else {
                        AppController.showSnack(mainLayout, getString(R.string.network_a_must), Color.YELLOW);
                    }
                    break;
                case R.id.menu_favourites:
                    launchFav();
                    break;
            }

            if (item.getItemId() == R.id.action_share) {
                AppController.shareThePlug(this);
            }

            // Items already handled by the switch still reach the toggle and then the superclass,
            // so the returned value depends on them rather than on the switch.
            handle = mDrawerToggle.onOptionsItemSelected(item);

            if (!handle) {
                handle = super.onOptionsItemSelected(item);
            }
        }

        return handle;
    }

    /**
     * The order in which items are added fixes their list positions, and selectItemFromDrawer
     * switches on those positions. Adding or reordering items means updating both places: 0
     * search, 1 playlists, 2 share, 3 request, 4 settings, 5 email support, 6 the edition item
     * added for users who are not ad-free.
     */
    private void slideMenu() {
        NavDesc();

        //Populate the Navigation Drawer with options
        mNavItems.add(new NavItem(
                getString(R.string.search_nav),
                getString(R.string.search_nav_text),
                R.drawable.ic_search_white)
        );

        mNavItems.add(new NavItem(
                getString(R.string.playlist_nav),
                getString(R.string.playlist_nav_text),
                R.drawable.ic_playlist_play_white)
        );

        mNavItems.add(new NavItem(
                getString(R.string.plug_love_nav),
                getString(R.string.plug_love_nav_text),
                R.drawable.ic_share_variant_white)
        );

        mNavItems.add(new NavItem(
                getString(R.string.plug_request_nav),
                getString(R.string.plug_request_nav_text),
                R.drawable.ic_cube_send_white)
        );

        mNavItems.add(new NavItem(
                getString(R.string.settings_nav),
                getString(R.string.settings_nav_text),
                R.drawable.ic_settings_white)
        );

        mNavItems.add(new NavItem(
                getString(R.string.email_support),
                getString(R.string.support_text),
                R.drawable.ic_email_white)
        );

        if (!ad_free && "#ThePlug".equalsIgnoreCase("#ThePlug")) {
            mNavItems.add(new NavItem(
                    getString(R.string.title_hashtag_edition),
                    getString(R.string.summary_hashtag_edition),
                    R.drawable.ic_account_key_white)
            );
        }

        //DrawerLayout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        //Pass reference to RelativeLayout which houses the Navigation ListView
        mDrawerPane = (RelativeLayout) findViewById(R.id.drawerPane);
        //ListView Containing Navigation Items
        mDrawerList = (ListView) findViewById(R.id.navList);
        // DrawerListAdapter renders mNavItems. A tap passes the row position straight to
        // selectItemFromDrawer.
        DrawerListAdapter menuAdapter = new DrawerListAdapter(this, mNavItems);
        mDrawerList.setAdapter(menuAdapter);

        //Listener for ListView in Navigation Drawer
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItemFromDrawer(position);
            }
        });

        //Create ActionBarDrawerToggle
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            // Opening or closing the drawer invalidates the options menu, so onCreateOptionsMenu
            // runs again and rebuilds it with the Cast button.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                ThePlugLog.d(TAG, "onDrawerClosed: " + getTitle());
                invalidateOptionsMenu();
            }
        };
        //Link to the mDrawerToggle
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Fills the drawer header. Logged-in users see their username and the app name followed by the
     * separator and a fixed suffix; logged-out users see the app name and a tap-to-login hint.
     * Both texts get the same black shadow.
     */
    private void NavDesc() {
        TextView navUsername = (TextView) findViewById(R.id.userName);
        TextView navItemProfileDesc = (TextView) findViewById(R.id.desc);

        if (AppController.session.isLoggedIn()) {
            navUsername.setText(AppController.USERNAME);
            navItemProfileDesc.setText(this.getResources().getString(R.string.app_name) +
                    this.getResources().getString(R.string.title_separator) +
                    "CT");
            navUsername.setShadowLayer(3, 0, 0, Color.BLACK);
            navItemProfileDesc.setShadowLayer(3, 0, 0, Color.BLACK);
        } else {
            navUsername.setText(this.getResources().getString(R.string.app_name));
            navItemProfileDesc.setText(this.getResources().getString(R.string.tap_to_login));
            navUsername.setShadowLayer(3, 0, 0, Color.BLACK);
            navItemProfileDesc.setShadowLayer(3, 0, 0, Color.BLACK);
        }
    }

    /**
     * Positions match the order of the items added in slideMenu. A position with no case does
     * nothing, but the row is still marked checked and the drawer closes.
     */
    private void selectItemFromDrawer(int position) {
        switch (position) {
            case 0:
                launchSongSearch();
                break;
            case 1:
                launchFav();
                break;
            case 2:
                AppController.shareThePlug(this);
                break;
            case 3:
                // Sending a request needs a data connection; offline, a yellow snackbar says so.
                if (AppController.isDataConnectionAvailable(this)) {
                    AppController.sendRequest(this);
                } else {
                    AppController.showSnack(mainLayout, getString(R.string.network_a_must), Color.YELLOW);
                }
                break;
            case 4:
                startActivity(new Intent(this, SettingsPrefActivity.class));
                break;
            case 5:
                AppController.emailSupport(this);
                break;
            case 6:
                if (AppController.session.isLoggedIn()) {
                    AppController.launchHashtag(this);
                } else {
                    AppController.loginDialog(this);
                }
                break;
        }
        //Close navigation drawer
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerPane);
    }

    /**
     * mDrawerToggle is created in slideMenu during onCreate, so it exists by the time onPostCreate
     * runs. Syncing here sets the toggle icon to match the drawer's restored open or closed state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //Synchronize the state of drawerToggle after onRestoreInstanceState has occurred
        mDrawerToggle.syncState();
    }


    @Override
    public void onSessionStarting(Session session) {
    }

    /**
     * Hands local playback to the Cast device, but only when music is playing locally. The local
     * service is paused, metadata is built from the last track reported by updateUI, and
     * service_AudioLink is loaded on the remote client to autoplay from position 0. Without a
     * track link nothing is loaded, but the FAB is still hidden.
     */
    @Override
    public void onSessionStarted(Session session, String sessionId) {

        if (AppController.isGooglePlayServicesAvailable(this)) {
            if (CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession() != null) {
                RemoteMediaClient remoteMediaClient = CastContext.getSharedInstance(getApplicationContext()).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
                if (remoteMediaClient != null) {

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // isMusicActive reports audio from any app on the device, so audio from
                    // another player also takes this branch.
                    if (audioManager.isMusicActive()) {
                        Intent pauseIntent = new Intent(getApplicationContext(), ThePlugService.class);
                        pauseIntent.setAction("com.dradelia.theplug.action.pause");
                        startService(pauseIntent);
                        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                        metadata.putString(MediaMetadata.KEY_TITLE, service_TrackTitle);
                        metadata.putString(MediaMetadata.KEY_SUBTITLE, service_TrackArtist);
                        metadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, service_TrackArtist);
                        metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, service_AlbumName);
                        String imageURL = AppController.BaseURLForAlbumsImage + service_AlbumImage;
                        // Every whitespace character in the image path becomes %20; for example,
                        // an image named "Best Of.jpg" becomes "Best%20Of.jpg" after the base URL.
                        final String tempURL = imageURL.replaceAll("\\s", "%20");
                        metadata.addImage(new WebImage(Uri.parse(tempURL)));
                        metadata.addImage(new WebImage(Uri.parse(tempURL)));
                        String mediaURL = AppController.BaseURLForSongs + "Bashy/Catch Me If You Can (2009)/02-bashy-before_before_(produced_by_naughty_boy).mp3";

                        mediaURL = mediaURL.replaceAll("\\s", "%20");
                        // service_AudioLink is filled only by updateUI, so a session started
                        // before any progress broadcast loads nothing.
                        if (service_AudioLink != null && !service_AudioLink.isEmpty()) {
                            MediaInfo mediaInfo = new MediaInfo.Builder(service_AudioLink)
                                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                    .setContentType("audio/mp3")
                                    .setMetadata(metadata)
                                    .build();
                            remoteMediaClient.load(mediaInfo, true, 0);
                        }
                        hideFAB();
                    }
                }
            }
        }
    }

    /**
     * The FAB is hidden while a Cast session runs, either after a start with local playback or
     * after a resume. It comes back when a session fails to start, ends or fails to resume.
     */
    @Override
    public void onSessionStartFailed(Session session, int errorCode) {
        showFAB();
    }

    @Override
    public void onSessionEnding(Session session) {
    }

    @Override
    public void onSessionEnded(Session session, int errorCode) {
        showFAB();
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        hideFAB();
    }

    @Override
    public void onSessionResumeFailed(Session session, int errorCode) {
        showFAB();
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
    }

    @Override
    public void onCastStateChanged(int newState) {
    }

    @Override
    public void onAppEnteredForeground() {
    }

    @Override
    public void onAppEnteredBackground() {

    }

    /**
     * Replaces any overlay already shown and builds a new one only when the Cast button exists and
     * is visible. Posting to a Handler defers the build to a later pass of the main loop.
     * setSingleTime limits the overlay to a single showing, and the dismiss listener clears the
     * field.
     */
    private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        if (mMediaRouterButton != null && mMediaRouterButton.isVisible()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            MainActivity.this, mMediaRouterButton)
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

    /**
     * Removes the network receiver if it is still registered, and detaches the Cast listeners that
     * onCreate added under the same Play services check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mainNetworkBroadcastIsRegistered) {
            try {
                unregisterReceiver(mainNetworkReceiver);
                mainNetworkBroadcastIsRegistered = false;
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
     * Opens AlbumSongsActivity in search mode only when a data connection is available. The extra
     * uses the same string as key and value, and the screen slides in from the right.
     */
    private void launchSongSearch() {
        if (AppController.isDataConnectionAvailable(MainActivity.this)) {
            Intent songSearch = new Intent(this, AlbumSongsActivity.class);
            songSearch.putExtra(
                    getString(R.string.search_key),
                    getString(R.string.search_key)
            );
            startActivity(songSearch);
            MainActivity.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } else {
            AppController.showSnack(MainActivity.mainLayout, getString(R.string.network_a_must), Color.YELLOW);
        }
    }

    /**
     * Opens AlbumSongsActivity with the playlist extra without checking the session or adding a
     * transition; launchFavLogin does both.
     */
    public void launchFav() {
        Intent fav = new Intent(this, AlbumSongsActivity.class);
        fav.putExtra(
                getString(R.string.playlist_key),
                getString(R.string.playlist_key)
        );
        startActivity(fav);
    }

    /**
     * Logged-out users get the login dialog instead of the playlist screen.
     */
    public void launchFavLogin() {
        if (AppController.session.isLoggedIn()) {
            Intent fav = new Intent(this, AlbumSongsActivity.class);
            fav.putExtra(
                    getString(R.string.playlist_key),
                    getString(R.string.playlist_key)
            );
            startActivity(fav);
            MainActivity.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } else {
            AppController.loginDialog(this);
        }
    }

    /**
     * One handler for the controller buttons and drawer profile views registered with
     * setOnClickListener(this). Both play/pause buttons go through buttonPlayPauseClick, and next
     * and previous send their actions straight to ThePlugService.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.MbtnPlayPause:
                buttonPlayPauseClick();
                break;
            case R.id.avatar:
                launchFavLogin();
                mDrawerLayout.closeDrawer(mDrawerPane);
                break;
            case R.id.avatar_background:
                // The user's own picture opens full screen; logged out it asks for a login.
                if (AppController.session.isLoggedIn()) {
                    new ProfileImageDialogFragment().show(getSupportFragmentManager(),
                            ProfileImageDialogFragment.PROFILE_IMAGE_DIALOG_FRAGMENT_TAG);
                } else {
                    launchFavLogin();
                }
                mDrawerLayout.closeDrawer(mDrawerPane);
                break;
            case R.id.btnNext:
                Intent nextIntent = new Intent(getApplicationContext(), ThePlugService.class);
                nextIntent.setAction("com.dradelia.theplug.action.next");
                startService(nextIntent);
                break;
            case R.id.btnPause:
                buttonPlayPauseClick();
                break;
            case R.id.btnRepeat:
                Intent repeatIntent = new Intent(getApplicationContext(), ThePlugService.class);
                // Repeat cycles on the AppController flags: neither set sends repeat, repeatOnce
                // sends repeatall, and repeatAll sends clearrepeat. The service's repeat broadcast
                // then updates the icon and flags through repeatReceiver.
                repeatIntent.setAction(AppController.repeatOnce ? "com.dradelia.theplug.action.repeatall"
                        : AppController.repeatAll ? "com.dradelia.theplug.action.clearrepeat" : "com.dradelia.theplug.action.repeat");
                startService(repeatIntent);
                break;
            case R.id.btnPrev:
                Intent prevIntent = new Intent(getApplicationContext(), ThePlugService.class);
                prevIntent.setAction("com.dradelia.theplug.action.prev");
                startService(prevIntent);
                break;
            case R.id.profileBox:
                launchFavLogin();
                mDrawerLayout.closeDrawer(mDrawerPane);
                break;
        }
    }

    /**
     * Counts the app launch and checks the album sync date reported by the server
     */
    private void countLaunch() {

        // Local AsyncTask. doInBackground posts the launch count through Functions. onPostExecute
        // compares the server's album sync date with the newest album stored locally and decides
        // whether to reload data or prompt for a sync.
        class UserCheck extends AsyncTask<String, String, JSONObject> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected JSONObject doInBackground(String... args) {
                Functions userFunction = new Functions();
                JSONObject json = userFunction.countLaunch();
                return json;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                try {
                    if (json != null) {
                        // org.json getString throws JSONException for a missing key rather than
                        // returning null, so a reply lacking success or error ends in the catch
                        // below.
                        if (json.getString("success") != null) {
                            ThePlugLog.e(TAG, "JSON: " + json);
                            String res = json.getString("success");
                            String red = json.getString("error");
                            // A success value of "1" means the reply carries an applaunchcount
                            // object; otherwise an error value of "1" is only logged.
                            if (Integer.parseInt(res) == 1) {
                                JSONObject sync_date = json.getJSONObject("applaunchcount");
                                //Get Sync Data from JSON
                                String album_updated_at = sync_date.getString(getString(R.string.sync_date));
                                String delete_sqlite = sync_date.getString(getString(R.string.delete_sqlite));

                                SQLite_Albums sqLite_albums = new SQLite_Albums(AppController.getAppContext());
                                HashMap<String, String> added_date = sqLite_albums.getLastAddedAlbum();
                                HashMap<String, String> first_album_id = sqLite_albums.getFirstAlbumID();

                                // Dates are compared at day precision in yyyy-MM-dd form, and
                                // after is strict, so equal days trigger nothing. For example, a
                                // server date one day later than the newest local album's added
                                // date sets the delete flag from delete_sqlite and, with caching
                                // on, reloads playlists, artists and albums.
                                if (added_date != null) {
                                    String added = added_date.get("added");
                                    DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");

                                    if (added != null) {
                                        try {
                                            // Parse the sync_date
                                            Date syncDate = inputFormat.parse(album_updated_at);

                                            // Parse the album last added date
                                            Date lastAddedDate = inputFormat.parse(added);

                                            if (syncDate.after(lastAddedDate)) {

                                                // A delete_sqlite value of "1" sets
                                                // DELETE_SQLITE_DATABASE and anything else clears
                                                // it, so the flag follows the latest newer-sync
                                                // reply.
                                                if (delete_sqlite.equalsIgnoreCase("1")) {
                                                    AppController.DELETE_SQLITE_DATABASE = true;
                                                } else {
                                                    AppController.DELETE_SQLITE_DATABASE = false;
                                                }

                                                if (AppController.prefCacheAlbums) {
                                                    // Uses the static fragments created in onCreate,
                                                    // with TAG as the caller key for the playlists.
                                                    fragPlaylists.getPlaylists(MainActivity.this, AppController.USERID, MainActivity.TAG);
                                                    fragArtists.getArtists(MainActivity.this);
                                                    fragAlbums.getAlbums(MainActivity.this);
                                                }
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // If the first stored album ID is not "1", an album update
                                // preference is written and, with caching on, the user is offered
                                // a manual sync reporting an incomplete database.
                                if (first_album_id != null) {
                                    String album_id = first_album_id.get("id");

                                    if (album_id != null) {
                                        if (!album_id.equalsIgnoreCase("1")) {
                                            AppController.thePlugSharedPrefs.albumUpdatePref(
                                                    getApplicationContext()
                                            );

                                            if (AppController.prefCacheAlbums) {
                                                // The manual key makes sqliteStorePrompt skip its
                                                // JSON-to-SQLite step and only reload the three
                                                // lists.
                                                sqliteStorePrompt(
                                                        MainActivity.this,
                                                        getString(R.string.database_sync_incomplete),
                                                        getString(R.string.manual_key)
                                                );
                                            }
                                        }
                                    }
                                }
                            } else if (Integer.parseInt(red) == 1) {
                                ThePlugLog.d(TAG, "Error getting sync_date");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        UserCheck userCheck = new UserCheck();
        userCheck.execute();
    }

    /**
     * Probes the profile picture with a HEAD request before loading it. When it is missing, the
     * month image is set directly and Picasso is not asked to load the URL at all.
     */
    private void pictureFileCheck(String url) {
        class PictureCheckTask extends AsyncTask<String, Void, Boolean> {

            @Override
            protected void onPreExecute() {
            }

            protected Boolean doInBackground(String... params) {
                Boolean available;

                try {
                    // setFollowRedirects is static and affects every HttpURLConnection in the
                    // process. With it off, a redirect answers 3xx, so the picture counts as
                    // unavailable.
                    HttpURLConnection.setFollowRedirects(false);

                    HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();
                    con.setRequestMethod("HEAD");
                    ThePlugLog.e(TAG, String.valueOf(con.getResponseCode()));
                    // Only a 200 answer counts as available. Any exception, such as a malformed
                    // URL or no network, also yields false.
                    available = con.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (Exception e) {
                    e.printStackTrace();
                    available = false;
                }

                return available;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                boolean bResponse = result;
                if (bResponse) {
                    ThePlugLog.i(TAG, "Picture is Available = " + result);
                    // The error drawable covers a picture that passed the HEAD check but then
                    // fails to load.
                    Picasso.with(MainActivity.this).load(url).error(R.drawable.albumcover_placeholder).noFade().into(avatar_bg);
                } else {
                    ThePlugLog.i(TAG, "Picture Unavailable = " + result);
                    //Set Generic User Avatar Icon
                    avatar_bg.setImageResource(AppController.getMonthImageResource());
                }
            }
        }

        PictureCheckTask check = new PictureCheckTask();
        check.execute(url);
    }

    /**
     * Called for every seek-progress broadcast. It copies the track fields from the extras into
     * the service_* fields and AppController.playingSongID. It then refreshes the slide controller
     * and, for logged-in ad-free users, the mini controller and seek bar, and finally rebinds the
     * repeat button. Bundle.getInt yields 0 for a missing key, so absent numbers show as zero.
     */
    private void updateUI(Intent serviceIntent) {

        Bundle bundle = serviceIntent.getExtras();
        if (bundle != null) {
            service_AlbumName = bundle.getString(getString(R.string.album_name));
            service_AudioLink = bundle.getString(getString(R.string.audioLink));
            service_AlbumImage = bundle.getString(getString(R.string.image));
            service_TrackTitle = bundle.getString(getString(R.string.name));
            trackID = bundle.getInt(getString(R.string.song_id));
            trackLength = bundle.getInt(getString(R.string.song_length));
            mediamax = bundle.getInt(getString(R.string.mediamax));
            counter = bundle.getInt(getString(R.string.counter));
            bufferingLevel = bundle.getInt(getString(R.string.buffering_level));
            service_TrackArtist = bundle.getString(getString(R.string.artist_name));
            service_Position = bundle.getInt(getString(R.string.pos));
            service_PlaylistID = bundle.getInt(getString(R.string.playlist_id));
            service_Adapter = bundle.getString(getString(R.string.adapter));
            // Published globally so other code can tell which song the service reports as playing.
            AppController.playingSongID = trackID;

            service_AlbumFile = bundle.getString(getString(R.string.album_file));
            service_AlbumYear = bundle.getString(getString(R.string.year));
            service_AlbumNdisc = bundle.getInt(getString(R.string.ndisc));
            service_AlbumGenre = bundle.getString(getString(R.string.genre_name));
            service_AlbumLength = bundle.getInt(getString(R.string.album_length));
            service_AlbumID = bundle.getInt(getString(R.string.id));
            service_ItemCount = bundle.getInt(getString(R.string.item_count));

        }

        // Show the playing track on the ad-free controller once after resuming
        if (AppController.PLAYED_MAIN) {
            // PLAYED_MAIN is a one-shot flag set in onResume and by showPD. Clearing it here means
            // the title is written once for each time it is set.
            AppController.PLAYED_MAIN = false;
            if (AppController.session.isLoggedIn() && ad_free) {
                asTrackTitle.setVisibility(View.VISIBLE);

                String playing = service_TrackTitle + getString(R.string.title_separator) + service_TrackArtist;
                asTrackTitle.setText(playing);

                asTrackTitle.setSelected(true);

            }
        }

        // A progress broadcast means playback is running, so the mini play/pause button shows
        // pause and sends the pause action. The lookup returns null when the layout lacks the mini
        // controller.
        asButtonPlayPause = (Button) findViewById(R.id.MbtnPlayPause);
        if (asButtonPlayPause != null) {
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

        // Visibility values "1" and "2" show the mini controller here; "0" is handled by the
        // ad-free block below, which hides it.
        if ((AppController.prefControllerVisibility.equalsIgnoreCase("1") ||
                AppController.prefControllerVisibility.equalsIgnoreCase("2"))
                && asControllerView != null) {
            asControllerView.setVisibility(View.VISIBLE);
        }

        String playing = service_TrackTitle + getString(R.string.title_separator) + service_TrackArtist;
        // The slide controller title is written on every broadcast, unlike the mini controller
        // title above.
        slideTrackTitle.setText(playing);

        String imageURL = AppController.BaseURLForAlbumsImage + service_AlbumImage;
        final String tempURL = imageURL.replaceAll("\\s", "%20");

        // The slide controller is shown only if its layout exists and the user has not hidden it
        // in settings. The elapsed time comes from getCounterTime with the track length and
        // counter, and the total time from getMilliTime.
        if (slideControllerLayout != null && !AppController.prefHideSlideController) {

            slideControllerLayout.setVisibility(View.VISIBLE);
            slideTrackTitle.setVisibility(View.VISIBLE);
            slideTrackLength.setVisibility(View.VISIBLE);
            slideTrackDuration.setVisibility(View.VISIBLE);
            slideButtonPlayPause.setVisibility(View.VISIBLE);
            slideButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
            buttonRepeat.setVisibility(View.VISIBLE);

            slideTrackDuration.setText(AppController.getCounterTime(trackLength, counter));
            slideTrackLength.setText(AppController.getMilliTime(trackLength));

            slideAlbumImage = (ImageView) findViewById(R.id.albumImageController);
            Picasso.with(getApplicationContext()).load(tempURL).
                    placeholder(R.drawable.albumcover_placeholder).
                    error(android.R.drawable.stat_notify_error).into(slideAlbumImage);
            slideAlbumImage.setVisibility(View.VISIBLE);

            // Tapping the album art opens NowPlayingActivity, clearing any activities above an
            // existing instance.
            slideAlbumImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent playing = new Intent(MainActivity.this, NowPlayingActivity.class);
                    playing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(playing);
                }
            });
            // While audio is active, the play/pause button sends pause; otherwise it keeps
            // whatever listener it already had.
            if (audioManager.isMusicActive()) {
                slideButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
                slideButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent pauseIntent = new Intent(getApplicationContext(), ThePlugService.class);
                        pauseIntent.setAction("com.dradelia.theplug.action.pause");
                        startService(pauseIntent);
                    }
                });
            }
        }

        // For logged-in ad-free users the banner is hidden, and the seek bar takes mediamax as its
        // maximum, counter as progress and the buffered level as secondary progress. The mini
        // controller is shown with the FAB hidden unless visibility is "0".
        if (AppController.session.isLoggedIn() && ad_free) {

            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
                mAdView.hideBanner();
            }

            asSeekBar.setMax(mediamax);
            asSeekBar.setProgress(counter);
            asSeekBar.setSecondaryProgress(bufferingLevel);

            asSeekBar.setVisibility(View.VISIBLE);
            asTrackLength.setVisibility(View.VISIBLE);
            asTrackDuration.setVisibility(View.VISIBLE);
            asButtonPlayPause.setVisibility(View.VISIBLE);
            if (AppController.session.isLoggedIn() && ad_free &&
                    !AppController.prefControllerVisibility.equalsIgnoreCase("0")) {
                asControllerView.setVisibility(View.VISIBLE);
                hideFAB();
            } else {
                asControllerView.setVisibility(View.GONE);
                showFAB();
            }

            asTrackDuration.setText(AppController.getCounterTime(trackLength, counter));
            asTrackLength.setText(AppController.getMilliTime(trackLength));

            asAlbumImageController = (ImageView) findViewById(R.id.MalbumImageController);
            Picasso.with(getApplicationContext()).load(tempURL).
                    placeholder(R.drawable.albumcover_placeholder).
                    error(android.R.drawable.stat_notify_error).into(asAlbumImageController);
            asAlbumImageController.setVisibility(View.VISIBLE);

            asAlbumImageController.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent playing = new Intent(MainActivity.this, NowPlayingActivity.class);
                    playing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(playing);
                }
            });
        }

        /**
         * Handles different repeat logic
         * Once - repeats once
         * All - repeats all songs
         * Off - does nothing
         *
         */
        if (AppController.repeatOnce) {
            // Each repeat branch sends the next mode to the service and updates the local flags at
            // once, without waiting for repeatReceiver. Going from repeatOnce to repeatall sets
            // repeatAll and leaves repeatOnce as it was until the service's broadcast sets both.
            buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_once_white);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), ThePlugService.class);
                    intent.setAction("com.dradelia.theplug.action.repeatall");
                    startService(intent);
                    AppController.repeatAll = true;
                }
            });
        } else if (AppController.repeatAll) {
            buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_white);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), ThePlugService.class);
                    intent.setAction("com.dradelia.theplug.action.clearrepeat");
                    startService(intent);
                    AppController.repeatOnce = false;
                    AppController.repeatAll = false;
                }
            });
        } else {
            buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_off_white);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), ThePlugService.class);
                    intent.setAction("com.dradelia.theplug.action.repeat");
                    startService(intent);
                    AppController.repeatOnce = true;
                }
            });
        }
    }

    /**
     * Loads the stored URLs and last played track, and sets up the controller views
     */
    private void initializeViews() {

        // Each fallback is the preference key's own name, so a missing setting yields that
        // placeholder string rather than null.
        AppController.BaseURLForFileDownload = AppController.defaultSharedPrefs.getString(
                getString(R.string.base_download_url), "base_download_url");

        AppController.URLForUpdateDownload = AppController.defaultSharedPrefs.getString(
                getString(R.string.update_url), "update_url");

        AppController.BaseURLForSongs = AppController.defaultSharedPrefs.getString(
                getString(R.string.base_songs_url), "base_songs_url");

        AppController.BaseURLForAlbumsImage = AppController.defaultSharedPrefs.getString(
                getString(R.string.base_album_image_url), "base_album_image_url");

        AppController.NoImageURL = AppController.defaultSharedPrefs.getString(
                getString(R.string.no_image_url), "no_image_url");

        AppController.BaseURLForProfilePics = AppController.defaultSharedPrefs.getString(
                getString(R.string.base_profile_pic_url), "base_profile_pic_url");

        AppController.SearchSongsURL = AppController.defaultSharedPrefs.getString(
                getString(R.string.search_song_url), "search_song_url");

        AppController.VideoDemoUrl = AppController.defaultSharedPrefs.getString(
                getString(R.string.video_demo_url), "video_demo_url");

        AppController.APIUpdatedAt = AppController.defaultSharedPrefs.getString(
                getString(R.string.updated_at), "updated_at");


        // Restores the last played track from SQLite into AppController. Each numeric column goes
        // through Integer.parseInt, so it must hold a decimal integer. An empty result leaves the
        // previous values in place.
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

        //Setup AdView
        mAdView = (Banner) findViewById(R.id.adView);

        // Logged-in ad-free users get no banner; everyone else sees it whenever the layout has
        // one.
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

        fab_Menu = (FloatingActionMenu) findViewById(R.id.fb_main_menu);

        //Setup slide out controller layout
        slideControllerLayout = (RelativeLayout) findViewById(R.id.mainSlideControllerLayout);
        // The slide controller follows the hide preference here; hideControllerView may still hide
        // it below when the stored counter is 0 or -1.
        if (!AppController.prefHideSlideController) {
            slideControllerLayout.setVisibility(View.VISIBLE);
        } else {
            slideControllerLayout.setVisibility(View.GONE);
        }

        slideAlbumImage = (ImageView) findViewById(R.id.albumImageController);

        // The icon shows pause while any audio is active on the device and play otherwise. The
        // button routes taps to onClick, which calls buttonPlayPauseClick.
        slideButtonPlayPause = (Button) findViewById(R.id.btnPause);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null && !audioManager.isMusicActive()) {
            slideButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
        } else {
            slideButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
        }
        slideButtonPlayPause.setOnClickListener(this);

        buttonNext = (Button) findViewById(R.id.btnNext);
        // next, previous and repeat are bound to this activity on every call, undoing listeners
        // set by the receivers or updateUI.
        buttonNext.setBackgroundResource(android.R.drawable.ic_media_next);
        buttonNext.setOnClickListener(this);

        buttonPrevious = (Button) findViewById(R.id.btnPrev);
        buttonPrevious.setBackgroundResource(android.R.drawable.ic_media_previous);
        buttonPrevious.setOnClickListener(this);

        buttonRepeat = (Button) findViewById(R.id.btnRepeat);
        // The initial repeat icon follows the AppController flags, with repeatOnce taking
        // precedence.
        if (AppController.repeatOnce) {
            buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_once_white);
        } else if (AppController.repeatAll) {
            buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_white);
        } else {
            buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_off_white);
        }
        buttonRepeat.setOnClickListener(this);

        slideTrackTitle = (TextView) findViewById(R.id.scrollingTicker);
        slideTrackLength = (TextView) findViewById(R.id.tLength);
        slideTrackDuration = (TextView) findViewById(R.id.songDuration);

        /**
         * If user is loggedin and ad-free edition
         * set visibility of ad-free controller
         */
        if (AppController.session.isLoggedIn() && ad_free) {
            // Ad-free path: the mini controller is shown unless visibility is "0", its views are
            // looked up, and the seek bar and thumb are tinted white. getThumb exists only from
            // API 16, hence the version check.
            asControllerView = findViewById(R.id.mControlView);
            if (asControllerView != null &&
                    !AppController.prefControllerVisibility.equalsIgnoreCase("0")) {
                asControllerView.setVisibility(View.VISIBLE);
                hideFAB();
            }

            asButtonPlayPause = (Button) findViewById(R.id.MbtnPlayPause);
            if (audioManager != null && !audioManager.isMusicActive()) {
                asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
            } else {
                asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_pause);
            }

            asButtonPlayPause.setOnClickListener(this);

            asSeekBar = (SeekBar) findViewById(R.id.MseekBar);
            asSeekBar.getProgressDrawable().setColorFilter(
                    Color.WHITE, PorterDuff.Mode.SRC_IN
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                asSeekBar.getThumb().setColorFilter(
                        Color.WHITE, PorterDuff.Mode.SRC_IN
                );
            }

            asTrackTitle = (TextView) findViewById(R.id.MscrollingTicker);
            asTrackLength = (TextView) findViewById(R.id.MtLength);
            asTrackDuration = (TextView) findViewById(R.id.MsongDuration);
            asAlbumImageController = (ImageView) findViewById(R.id.MalbumImageController);
        } else if (asControllerView != null) {
            asControllerView.setVisibility(View.GONE);
            showFAB();
        }

        // A stored counter of 0 or -1 hides the controllers; any other value shows them filled
        // with the restored track.
        if (AppController.COUNTER == -1 || AppController.COUNTER == 0) {
            hideControllerView();
        } else {
            showControllerView();
        }
    }

    /**
     * Method to trigger song playback
     */
    private void buttonPlayPauseClick() {
        //Check if no music is playing
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // With nothing playing, restarts the stored track through AppController.getFileSize,
        // passing the saved queue, position and counter and marking it with the paused key. With
        // audio active, sends the play action, but only while ThePlugService is running.
        if (audioManager != null && !audioManager.isMusicActive()) {
            String type = getString(R.string.paused_key);
            ArrayList<Song> audio = AppController.nowPlayingPrefs.loadAudio();

            AppController.getFileSize(
                    this, AppController.NAME, AppController.ARTIST_NAME,
                    AppController.ALBUM_NAME, AppController.ALBUM_IMAGE, null,
                    AppController.AUDIOLINK, AppController.PPOSITION, type,
                    AppController.SONG_ID, AppController.PLAYLIST_ID,
                    AppController.ITEM_COUNT, audio, AppController.MEDIAMAX,
                    AppController.COUNTER
            );
        } else {
            if (AppController.isMyServiceRunning(ThePlugService.class, this)) {
                Intent playIntent = new Intent(this.getApplicationContext(), ThePlugService.class);
                playIntent.setAction("com.dradelia.theplug.action.play");
                startService(playIntent);
            }
        }
    }

    /**
     * Requires asSeekBar, which exists only on the ad-free path of initializeViews; onCreate calls
     * this under the same condition.
     */
    private void setListeners() {
        asSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          /* Progress changed by user*/
        if (fromUser) {
            // Only user drags are forwarded. setProgress calls made in updateUI report fromUser as
            // false, so they are not echoed back to the service. The shared seekbarIntent carries
            // the new position.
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
     * Handles buffering level of song
     *
     * @param bufferIntent - buffering notification from ThePlugService
     */
    private void showPD(Intent bufferIntent) {
        // The buffering extra is a string. A null or non-numeric value makes parseInt throw
        // NumberFormatException, which returns early. "0" hides the progress bar, "1" shows it and
        // "2" means playback was dismissed; other numbers do nothing. Each handled case sets every
        // AppController PLAYED flag.
        String bufferValue = bufferIntent.getStringExtra(getString(R.string.buffering_intent));

        int bufferIntValue;
        try {
            bufferIntValue = Integer.parseInt(bufferValue);
        } catch (NumberFormatException e) {
            return;
        }
        switch (bufferIntValue) {
            case 0:
                //Hide progress bar
                AppController.PLAYED = true;
                AppController.PLAYED_MAIN = true;
                AppController.PLAYED_SONG = true;
                AppController.PLAYED_PLAYLIST_SONG = true;
                AppController.PLAYED_FAV_LIST = true;
                AppController.PLAYED_SEARCH = true;
                AppController.PLAYED_NOW_PLAYING = true;
                mainProgressBar.setVisibility(View.GONE);
                break;
            case 1:
                //Show progress bar
                AppController.PLAYED = true;
                AppController.PLAYED_MAIN = true;
                AppController.PLAYED_SONG = true;
                AppController.PLAYED_PLAYLIST_SONG = true;
                AppController.PLAYED_FAV_LIST = true;
                AppController.PLAYED_SEARCH = true;
                AppController.PLAYED_NOW_PLAYING = true;
                mainProgressBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                //Dismiss song
                if (!ad_free &&
                        !AppController.prefControllerVisibility.equalsIgnoreCase("1")) {
                    // After a dismissal, users who are not ad-free lose the controllers unless
                    // visibility is "1".
                    hideControllerView();
                }

                if (slideButtonPlayPause != null) {
                    slideButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
                    // Both play/pause buttons revert to the play icon and this activity's handler,
                    // which restarts the stored track through buttonPlayPauseClick.
                    slideButtonPlayPause.setOnClickListener(this);
                }

                if (asButtonPlayPause != null) {
                    asButtonPlayPause.setBackgroundResource(android.R.drawable.ic_media_play);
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
     * Hides the ad-free controller
     */
    private void hideControllerView() {

        // Hides the slide controller and every part of the mini controller, brings the FAB back
        // subject to its preference, and shows the banner to users who are not ad-free. Each view
        // is null-checked because the mini controller views are assigned only on the ad-free path.
        if (slideControllerLayout != null) {
            slideControllerLayout.setVisibility(View.GONE);
        }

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

        showFAB();

        if (asControllerView != null) {
            asControllerView.setVisibility(View.GONE);
        }

        if (!ad_free && mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.showBanner();
        }
    }

    /**
     * Shows the ad-free controller
     */
    public void showControllerView() {

        // Shows the mini controller parts and hides ads for logged-in ad-free users. Unless the
        // stored track has length -1 and counter 0, it fills both controllers with track data.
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

        if (AppController.session.isLoggedIn() && ad_free && mAdView != null) {
            mAdView.setVisibility(View.GONE);
            mAdView.hideBanner();
        }

        // Unlike updateUI, which shows the container for any value but "0", here the container
        // stays visible only for visibility "1".
        if (AppController.session.isLoggedIn() && ad_free && asControllerView != null) {
            if (AppController.prefControllerVisibility.equalsIgnoreCase("1")) {
                asControllerView.setVisibility(View.VISIBLE);
                hideFAB();
            } else {
                asControllerView.setVisibility(View.GONE);
                showFAB();
            }
        }

        // Excludes only the combination of length -1 with counter 0; either value alone still
        // fills the controllers.
        if (!(AppController.SONG_LENGTH == -1 &&
                AppController.COUNTER == 0)) {

            final String tempURL;
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // While audio plays, the latest broadcast fields are current; otherwise the track
            // restored from SQLite by initializeViews is used.
            if (audioManager != null && audioManager.isMusicActive()) {
                //Music is playing (or has played) in ThePlugService
                String imageURL = AppController.BaseURLForAlbumsImage + service_AlbumImage;
                tempURL = imageURL.replaceAll("\\s", "%20");
            } else {
                //No music is playing (or has played) in ThePlugService
                String imageURL = AppController.BaseURLForAlbumsImage + AppController.ALBUM_IMAGE;
                tempURL = imageURL.replaceAll("\\s", "%20");
            }

            if (slideControllerLayout != null && !AppController.prefHideSlideController) {
                slideControllerLayout.setVisibility(View.VISIBLE);

                // The slide controller text always comes from the restored AppController values,
                // even while audio is active.
                String track = AppController.NAME + getString(R.string.title_separator) + AppController.ARTIST_NAME;
                slideTrackTitle.setText(track);
                slideTrackLength.setText(AppController.getMilliTime(AppController.SONG_LENGTH));
                slideTrackDuration.setText(AppController.getCounterTime(AppController.SONG_LENGTH, AppController.COUNTER));

                Picasso.with(getApplicationContext()).load(tempURL).
                        placeholder(R.drawable.albumcover_placeholder).
                        error(android.R.drawable.stat_notify_error).into(slideAlbumImage);

                slideAlbumImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent playing = new Intent(MainActivity.this, NowPlayingActivity.class);
                        playing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MainActivity.this.startActivity(playing);
                    }
                });

                // The slide controller's play button resumes through the running service. When the
                // service is not running, it restarts the stored track at its saved counter
                // through getFileSize, passing the ViewPager.
                slideButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (AppController.isMyServiceRunning(ThePlugService.class, MainActivity.this)) {
                            Intent playIntent = new Intent(MainActivity.this.getApplicationContext(), ThePlugService.class);
                            playIntent.setAction("com.dradelia.theplug.action.play");
                            startService(playIntent);
                        } else {
                            String type;

                            type = getString(R.string.paused_key);

                            AppController.getFileSize(
                                    MainActivity.this, AppController.NAME, AppController.ARTIST_NAME, AppController.ALBUM_NAME,
                                    AppController.ALBUM_IMAGE, viewPager, AppController.AUDIOLINK, AppController.PPOSITION,
                                    type, AppController.SONG_ID, AppController.PLAYLIST_ID, AppController.ITEM_COUNT,
                                    AppController.nowPlayingPrefs.loadAudio(), AppController.MEDIAMAX, AppController.COUNTER
                            );
                        }
                    }
                });
            }

            // With audio active, the mini controller uses the broadcast fields, including buffered
            // progress. Otherwise it uses the restored AppController values, without secondary
            // progress.
            if (AppController.session.isLoggedIn() && ad_free) {
                if (audioManager != null && audioManager.isMusicActive()) {

                    String playing = service_TrackTitle + getString(R.string.title_separator) + service_TrackArtist;
                    asTrackTitle.setText(playing);
                    asTrackTitle.setSelected(true);
                    asTrackDuration.setText(AppController.getCounterTime(trackLength, counter));
                    asTrackLength.setText(AppController.getMilliTime(trackLength));

                    asSeekBar.setMax(mediamax);
                    asSeekBar.setProgress(counter);
                    asSeekBar.setSecondaryProgress(bufferingLevel);
                } else {
                    String track = AppController.NAME + getString(R.string.title_separator) + AppController.ARTIST_NAME;
                    asTrackTitle.setText(track);
                    asTrackDuration.setText(AppController.getCounterTime(AppController.SONG_LENGTH, AppController.COUNTER));
                    asTrackLength.setText(AppController.getMilliTime(AppController.SONG_LENGTH));

                    asSeekBar.setMax(AppController.MEDIAMAX);
                    asSeekBar.setProgress(AppController.COUNTER);
                }

                Picasso.with(getApplicationContext()).load(tempURL).
                        placeholder(R.drawable.albumcover_placeholder).
                        error(android.R.drawable.stat_notify_error).into(asAlbumImageController);

                asAlbumImageController.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent playing = new Intent(MainActivity.this, NowPlayingActivity.class);
                        playing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MainActivity.this.startActivity(playing);
                    }
                });

                // Same resume-or-restart logic as the slide controller's button.
                asButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (AppController.isMyServiceRunning(ThePlugService.class, MainActivity.this)) {
                            Intent playIntent = new Intent(MainActivity.this.getApplicationContext(), ThePlugService.class);
                            playIntent.setAction("com.dradelia.theplug.action.play");
                            startService(playIntent);
                        } else {
                            String type;

                            type = getString(R.string.paused_key);

                            AppController.getFileSize(
                                    MainActivity.this, AppController.NAME, AppController.ARTIST_NAME, AppController.ALBUM_NAME,
                                    AppController.ALBUM_IMAGE, viewPager, AppController.AUDIOLINK, AppController.PPOSITION,
                                    type, AppController.SONG_ID, AppController.PLAYLIST_ID, AppController.ITEM_COUNT,
                                    AppController.nowPlayingPrefs.loadAudio(), AppController.MEDIAMAX, AppController.COUNTER
                            );
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true if app is running in background, and false if running in foreground
     *
     * @param context - application Context
     */
    private boolean isAppIsInBackground(Context context) {
        // Starts from true and turns false when any foreground-importance process lists this
        // package. The loops do not stop at the first match, which does not change the result.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }

        return isInBackground;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handles only the update download request. An empty result array means the request was
        // cancelled and counts as denied.
        switch (requestCode) {
            case AppController.UPDATE_REQUEST_CODE: {
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission denied
                    ThePlugLog.i("Main Permissions", "Permission to download UPDATE denied by user");
                } else {
                    // permission was granted
                    ThePlugLog.i("Main Permissions", "Permission to download UPDATE granted");
                    // When permission is granted, the APK URL is built from the download base URL.
                    // If the file exists it goes to AppController.UpdateApp; otherwise a toast
                    // says the update is unavailable.
                    String temp = AppController.BaseURLForFileDownload +
                            "ThePlug.apk".replaceAll("\\s", "%20");

                    if (AppController.fileExists(temp)) {
                        AppController.UpdateApp(this, temp);
                    } else {
                        AppController.showToastShort(this, getString(R.string.update_file_unavailable));
                    }
                }
                return;
            }
        }
    }

    /**
     * Static so other code can prompt without an instance, and the dialog cannot be cancelled by
     * back or outside taps. OK with the auto key first saves stored JSON into SQLite; with any
     * other key, such as the manual key countLaunch passes, only the reload runs.
     */
    public static void sqliteStorePrompt(final Activity activity, String message, final String key_value) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.IntoxDarkPDialog);

        // set title
        alertDialogBuilder.setTitle(R.string.app_name);

        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (key_value.equalsIgnoreCase(activity.getString(R.string.auto_key))) {
                            AppController.thePlugSharedPrefs.saveJSONToSQLite(
                                    AppController.getAppContext()
                            );
                        }

                        // The reload waits one second and goes through the static fragments, which
                        // onCreate must already have created.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragPlaylists.getPlaylists(activity, AppController.USERID, TAG);
                                fragArtists.getArtists(activity);
                                fragAlbums.getAlbums(activity);
                            }
                        }, 1000);
                    }
                })
                .setNegativeButton(activity.getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Async task to get the banner message
     */
    private class GetBannerMessageTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Fetches the remote banner text on a background thread and shows it in the scrolling
         * banner. A blank message leaves the banner as it was.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            Functions userFunction = new Functions();
            JSONObject json = userFunction.getBannerMessage();
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                if (json != null) {
                    if (json.getString("success") != null) {
                        String res = json.getString("success");
                        // Missing keys raise JSONException, caught below, so a malformed reply
                        // leaves the banner untouched.
                        if (Integer.parseInt(res) == 1) {
                            JSONObject notification = json.getJSONObject(getString(R.string.notification));
                            //Get Banner Message from JSON
                            String message = notification.getString(
                                    getString(R.string.notification_banner)
                            );
                            // The latest server text is kept in bannerMessageJSONData and copied
                            // into the view when it is not blank.
                            bannerMessageJSONData = message;

                            if (!message.equalsIgnoreCase("")) {
                                if (bannerMessageJSONData.equals("")) {
                                    if (bannerMessage.length() == 0) {
                                        bannerMessage.setVisibility(View.GONE);
                                    }
                                } else {
                                    bannerMessage.setVisibility(View.VISIBLE);
                                    bannerMessage.setText(bannerMessageJSONData);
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

    /**
     * Async task to get user details
     */
    private class GetDetails extends AsyncTask<String, String, JSONObject> {
        /**
         * Reloads the account from the server by email and applies it: identity globals,
         * subscription expiry text, ban and forced logout, the ad-free preference, a temporary
         * password prompt, and the download and stream stop flags. The local String ad_free
         * shadows the boolean field, so changes here reach only the preference, which onCreate
         * reads next time.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            Functions userFunction = new Functions();
            JSONObject json = userFunction.userDetails(AppController.USEREMAIL);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                if (json != null) {
                    if (json.getString("success") != null) {
                        String res = json.getString("success");
                        String red = json.getString("error");
                        if (Integer.parseInt(res) == 1) {
                            JSONObject user = json.getJSONObject(getString(R.string.user));
                            //Get User Data from JSON
                            String unique_id = user.getString(getString(R.string.uid));
                            String uname = user.getString(getString(R.string.uname));
                            String email = user.getString(getString(R.string.email));
                            String created_at = user.getString(getString(R.string.created_at));
                            String ad_free = user.getString(getString(R.string.adfree));
                            String tempPassword = user.getString(getString(R.string.temp_password));
                            String banStatus = user.getString(getString(R.string.banned));
                            String forceLogout = user.getString(getString(R.string.force_logout));
                            String logout_reason = user.getString(getString(R.string.logout_reason));
                            String app_version = user.getString(getString(R.string.app_version));
                            String stop_download = user.getString(getString(R.string.stop_download));
                            String stop_stream = user.getString(getString(R.string.stop_stream));
                            String purchase_date = user.getString(getString(R.string.purchase_date));
                            String user_flag = user.getString(getString(R.string.user_flag));

                            // Server values overwrite the globals restored from SQLite in
                            // onCreate.
                            AppController.USERNAME = uname;
                            AppController.USEREMAIL = email;
                            AppController.USERID = unique_id;
                            AppController.ADFREE = ad_free;

                            //Check if the purchase date exceeds 365 days and the user didn't pay for lifetime
                            Calendar calendar = Calendar.getInstance();
                            Date thisDate = calendar.getTime();
                            // Purchase dates use day precision in yyyy-MM-dd form, compared with
                            // today through AppController.daysBetween.
                            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");

                            try {
                                // Parse the purchase date
                                Date purchaseDate = inputFormat.parse(purchase_date);

                                // A subscription lasts 365 days from purchase unless the lifetime
                                // flag is "1". For example, 400 days after purchase with ad_free
                                // "1" and flag "0", ad-free is removed and the local value becomes
                                // "0", so the "0" preference branch below runs.
                                if (AppController.daysBetween(purchaseDate, thisDate) >= 365 &&
                                        ad_free.equalsIgnoreCase("1") &&
                                        !user_flag.equalsIgnoreCase("1")) {
                                    //User has reached the limit, remove ad-free
                                    AppController.removeAdfree(
                                            MainActivity.this
                                    );
                                    ad_free = "0";
                                }

                                // Lifetime users store a fixed label; all others store the days
                                // remaining. 300 days after purchase gives "Expires in 65 days",
                                // and 364 days gives "Expires in 1 day". A parse failure skips
                                // this whole block, but the checks below still run.
                                if (ad_free.equalsIgnoreCase("1") &&
                                        user_flag.equalsIgnoreCase("1")) {
                                    //Life time subscription
                                    AppController.defaultPrefEditor = AppController.defaultSharedPrefs.edit();
                                    AppController.defaultPrefEditor.putString(
                                            AppController.daysSincePurchase,
                                            getString(R.string.lifetime_subscription)
                                    );
                                    AppController.defaultPrefEditor.apply();
                                } else {
                                    //Time subscription
                                    long remaining = 365 - AppController.daysBetween(purchaseDate, thisDate);
                                    String remainingDays;

                                    if (remaining > 1) {
                                        remainingDays = "Expires in " + remaining + " days";
                                    } else {
                                        remainingDays = "Expires in " + remaining + " day";
                                    }

                                    AppController.defaultPrefEditor = AppController.defaultSharedPrefs.edit();
                                    AppController.defaultPrefEditor.putString(AppController.daysSincePurchase, remainingDays);
                                    AppController.defaultPrefEditor.apply();

                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                            // A banned user sees a toast, and the logout follows two seconds later
                            // with the banned reason.
                            if (banStatus.equalsIgnoreCase("1")) {
                                AppController.showToastShort(
                                        MainActivity.this,
                                        getString(R.string.banned_from) + getString(R.string.blank_space) +
                                                getString(R.string.app_name) + getString(R.string.tripple_exclamation_mark)
                                );
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppController.LogoutUser(
                                                MainActivity.this,
                                                getString(R.string.banned)
                                        );
                                    }
                                }, 2000);
                            }

                            //If user is ad-free
                            if (ad_free.equalsIgnoreCase("1")) {
                                // Only "1" and "0" change the stored ad-free preference; any other
                                // value leaves it as it was.
                                AppController.defaultPrefEditor = AppController.defaultSharedPrefs.edit();
                                AppController.defaultPrefEditor.putBoolean(getString(R.string.key_adfree), true);
                                AppController.defaultPrefEditor.apply();
                            }

                            //If user is not ad-free
                            if (ad_free.equalsIgnoreCase("0")) {
                                AppController.defaultPrefEditor = AppController.defaultSharedPrefs.edit();
                                AppController.defaultPrefEditor.putBoolean(getString(R.string.key_adfree), false);
                                AppController.defaultPrefEditor.apply();
                            }


                            // A server-issued temporary password triggers a toast followed by the
                            // change-password dialog.
                            if (tempPassword.equalsIgnoreCase("1")) {
                                //Temporary password: prompt the user to change it
                                AppController.showToastShort(
                                        MainActivity.this,
                                        getString(R.string.change_temp_password)
                                );

                                AppController.changePasswordDialog(
                                        MainActivity.this,
                                        getString(R.string.new_pass_key));
                            }

                            // A forced logout shows the server's reason and logs out two seconds
                            // later.
                            if (forceLogout.equalsIgnoreCase("1")) {
                                if (logout_reason != null) {
                                    AppController.showToastLong(MainActivity.this, logout_reason);
                                }
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppController.LogoutUser(
                                                MainActivity.this,
                                                getString(R.string.force_logout)
                                        );
                                    }
                                }, 2000);
                            }

                            // Both stop flags follow each reply exactly: "1" sets them and any
                            // other value clears them.
                            if (stop_download.equalsIgnoreCase("1")) {
                                AppController.userStopDownload = true;
                            } else {
                                AppController.userStopDownload = false;
                            }

                            if (stop_stream.equalsIgnoreCase("1")) {
                                AppController.userStopStream = true;
                            } else {
                                AppController.userStopStream = false;
                            }

                        } else if (Integer.parseInt(red) == 1) {
                            //Notify user that there was an error
                            AppController.showToastShort(
                                    MainActivity.this,
                                    getString(R.string.error_occurred)
                            );
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Class run in background thread to update lastOnline field on user_info table
     */
    private class updateLastOnline extends AsyncTask<String, String, JSONObject> {

        /**
         * Sends the user email and this device's ANDROID_ID through Functions.updateLoginTime; the
         * reply is not read.
         */
        @Override
        protected JSONObject doInBackground(String... args) {
            //Get the unique android device ID of this device
            String device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            Functions userFunction = new Functions();
            JSONObject json = userFunction.updateLoginTime(AppController.USEREMAIL, device_id);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            //The result is not used
        }
    }

    /**
     * NetworkChange Receiver
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * Registered in onResume for connectivity changes. Going offline shows an indefinite red
         * snackbar and sets hasRecreated. The next connected event shows the online snackbar and,
         * two seconds later, recreates the activity if the album or artist model is still null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ThePlugLog.v(TAG, getString(R.string.receive_network_status));
            if (NetworkUtils.isConnected(context)) {
                ThePlugLog.v(TAG, getString(R.string.internet_plugged_in));

                //If network was down in previous state and has reconnected, but refresh needs to be done to redisplay items removed from view
                if (hasRecreated) {
                    AppController.showSnack(mainLayout, AppController.isOnline, Color.GREEN);
                    hasRecreated = false;

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If both models have loaded by then, no recreate happens.
                            if (FragmentAlbums.albumModel == null ||
                                    FragmentArtists.artistModel == null) {
                                MainActivity.this.recreate();
                            }
                        }
                    }, 2000);
                }

            } else {
                ThePlugLog.v(TAG, getString(R.string.internet_unplugged));
                AppController.showIndefiniteSnack(mainLayout, getString(R.string.OFFLINE), Color.RED);
                hasRecreated = true;
            }
        }
    }
}
