/*
 * Sets up process-wide state when the app starts and serves the screens through static helpers: a
 * Volley queue with a 20-entry image cache, server calls, account and support dialogs, playback
 * hand-off, downloads and UI utilities. Screens and ThePlugService share state through the public
 * static fields. onCreate must therefore have run before any helper that reaches getAppContext or
 * defaultSharedPrefs. Server work goes through ServerCall, which runs a Functions request on a
 * background thread and then handles the JSON reply on the main thread, usually by updating static
 * fields, preferences or SQLite tables and refreshing the caller. Dialogs with input are built by
 * formDialog, which validates the fields before handing them to a Form that starts a ServerCall.
 */
package com.dradelia.theplug.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dradelia.theplug.R;
import com.dradelia.theplug.SharedPrefs.NowPlayingPrefs;
import com.dradelia.theplug.SharedPrefs.ThePlugSharedPrefs;
import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.HashtagActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.adapters.ArtistAlbumsAdapter;
import com.dradelia.theplug.adapters.PlaylistAlbumsAdapter;
import com.dradelia.theplug.adapters.SongsPlaylistAdapter;
import com.dradelia.theplug.databases.SQLite_API;
import com.dradelia.theplug.databases.SQLite_Playing;
import com.dradelia.theplug.databases.SQLite_Settings;
import com.dradelia.theplug.databases.SQLite_Users;
import com.dradelia.theplug.fragments.FragmentArtistAlbums;
import com.dradelia.theplug.fragments.FragmentPlaylistAlbums;
import com.dradelia.theplug.fragments.FragmentPlaylistSongs;
import com.dradelia.theplug.helper.CustomWatcher;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Album;
import com.dradelia.theplug.models.Song;
import com.dradelia.theplug.utils.NetworkUtils;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.paypal.android.sdk.payments.PayPalConfiguration;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: shared state, settings, server calls, dialogs and helpers of every screen.
 */
public class AppController extends Application {

    /**
     * Set in onCreate. Until then getInstance returns null and getAppContext throws.
     */
    private static AppController mInstance;
    /**
     * Made on first use; addToRequestQueue and the image loader share this one queue.
     */
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private static boolean activityVisible;

    public static SessionManager session;
    public static SharedPreferences defaultSharedPrefs;
    public static SharedPreferences.Editor defaultPrefEditor;
    public static ThePlugSharedPrefs thePlugSharedPrefs;
    public static NowPlayingPrefs nowPlayingPrefs;
    public static SQLite_Playing playingSQLiteDatabase;
    public static DownloadManager downloadManager;
    /**
     * Holds the id of the most recent enqueue. Each download overwrites it, so it only identifies
     * the latest one.
     */
    public static long myDownloadReference;
    public static BroadcastReceiver receiverDownloadComplete, receiverNotificationClicked;
    public static Intent serviceIntent, seekbarIntent;
    public static PayPalConfiguration payPalConfiguration;
    public static Snackbar offlineSnackBar;

    // Server; FunctionsURL comes from R.string.server_url, the URL bases from getAPI
    public static String FunctionsURL, BaseURLForSongs, BaseURLForAlbumsImage, NoImageURL,
            BaseURLForProfilePics, BaseURLForFileDownload, URLForUpdateDownload, SearchSongsURL,
            VideoDemoUrl, APIUpdatedAt;

    public static String USERNAME, USEREMAIL, USERID, ADFREE, GCM_Token;

    // Last played track; SONG_LENGTH -1 with COUNTER 0 means nothing is stored
    public static String NAME, ARTIST_NAME, ALBUM_NAME, ADAPTER, AUDIOLINK, ALBUM_IMAGE;
    public static int BUFFERING_LEVEL, COUNTER = 0, MEDIAMAX, SONG_LENGTH = -1, SONG_ID, PLAYLIST_ID,
            ITEM_COUNT, PPOSITION, ALBUM_ID, playingSongID;

    public static boolean PLAYED, PLAYED_MAIN, PLAYED_SONG, PLAYED_PLAYLIST_SONG, PLAYED_FAV_LIST,
            PLAYED_SEARCH, PLAYED_NOW_PLAYING, REFRESH_SONGLIST, REFRESH_FAV, REFRESH_SONGPLAYLIST,
            PLAYLIST_AMENDED, PlaylistLoaded, USER_ACCOUNT_REFRESH, ApplySettingsRestart,
            DELETE_SQLITE_DATABASE, CHECK_VERSION, userStopDownload, userStopStream, repeatOnce,
            repeatAll, shuffleTracks;

    public static boolean mBufferBroadcastIsRegistered, mBroadcastIsRegistered, broadcastIsRegistered,
            pauseBroadcastIsRegistered, playBroadcastIsRegistered, nextBroadcastIsRegistered,
            prevBroadcastIsRegistered, repeatBroadcastIsRegistered, shuffleBroadcastIsRegistered,
            receiverNotificationClickedIsRegistered, receiverDownloadCompleteIsRegistered;

    public static boolean prefCacheAlbums, prefHideMainFAB, prefCloseAddDialog, prefUseRemoteView,
            prefHideSlideController, prefDisplayAlbumAsList;
    public static String prefControllerVisibility = "1", prefAlbumDisplayOrder = "0";

    // Texts set by ThePlugService (isOnline also here, for screens shown before it starts)
    public static String isOnline, watchVideoDemo, updateAvailablePermission, channelName1,
            channelName2, channelDescription;
    public static String append_song, append_songs, append_album, append_albums;

    // Preference keys
    public static final String daysSincePurchase = "days_since_purchase";
    public static final String adlibKey = "adlib_run";
    public static final String DEMO_VID = "demo_video_seen";
    public static String runUserKey;

    // smallestScreenWidthDp above this uses the big-screen notification layout
    public static int normalDPI = 600;

    public static final int PlaylistTypeID_SONG = 1, PlaylistTypeID_ALBUM = 2, PlaylistTypeID_ARTIST = 3;

    // Download types; each is also the permission request code the activities handle
    public static final int Type_ALBUM = 104, Type_SONG = 105, Type_IMAGE = 106;
    public static final int UPDATE_REQUEST_CODE = 100;

    // Stash for the permission callbacks
    public static String app_Link, app_Track_Name, app_Album_Name, app_Artist_Name, app_Album_Image;
    public static int app_Track_Num;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getAppContext and str work for everything that follows, including the
        // string lookups below.
        mInstance = this;
        FunctionsURL = getString(R.string.server_url) + "functions";
        session = new SessionManager(this);
        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is made here, but the helpers below still call edit() again before each
        // write.
        defaultPrefEditor = defaultSharedPrefs.edit();
        thePlugSharedPrefs = new ThePlugSharedPrefs();
        nowPlayingPrefs = new NowPlayingPrefs();
        playingSQLiteDatabase = new SQLite_Playing();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        serviceIntent = new Intent(this, ThePlugService.class);
        seekbarIntent = new Intent(ThePlugService.BROADCAST_SEEKBAR);
        SQLite_Settings.insertDefaultValues();
        payPalConfiguration = new PayPalConfiguration()
                .environment(PayPalConfiguration.ENVIRONMENT_SANDBOX)
                .clientId(getString(R.string.paypal_client_id));
        // Read once from resources, so these fields keep the texts as resolved when the process
        // started.
        isOnline = getString(R.string.app_name) + " " + getString(R.string.online);
        append_song = getString(R.string.append_song);
        append_songs = getString(R.string.append_songs);
        append_album = getString(R.string.append_album);
        append_albums = getString(R.string.append_albums);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public static Context getAppContext() {
        return mInstance.getApplicationContext();
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // LruCache counts entries rather than bytes because sizeOf is not overridden. It
                // keeps the 20 most recently used bitmaps keyed by URL, whatever their size, and
                // the loader built around it is reused for the life of the process.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * Resolves resource strings through the application context, for code that has no Context
     * passed in.
     */
    private static String str(int id) {
        return getAppContext().getString(id);
    }

    /**
     * Returns the manifest versionName, or an empty string when the package lookup fails;
     * checkUpdate, emailSupport and appEULA all build on it.
     */
    public static String appVersion() {
        try {
            return getAppContext().getPackageManager()
                    .getPackageInfo(getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ============================================================== server calls

    /**
     * Runs one Functions request off the main thread and hands the reply (null on failure) to
     * reply() on the main thread.
     */
    private abstract static class ServerCall extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Runs on the background thread with a fresh Functions per call, so implementations must
         * not touch views.
         */
        abstract JSONObject request(Functions functions);

        /**
         * Does nothing by default, so subclasses that don't override it, such as
         * updatePlaylistCount and sendRegistrationToken, fire and forget.
         */
        void reply(JSONObject json) throws JSONException {
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return request(new Functions());
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // A JSONException thrown by reply is printed and swallowed. Work done before the
            // failing key stays done, and the rest of reply is skipped.
            try {
                reply(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean success(JSONObject json) {
        // optInt gives 0 for a missing or non-numeric "success", so anything but an explicit 1, or
        // a null reply, counts as failure.
        return json != null && json.optInt("success") == 1;
    }

    private static String errorMessage(JSONObject json) {
        // Falls back to the generic error text both for a null reply and for a reply without
        // "error_msg".
        return json == null ? str(R.string.error_occurred) : json.optString("error_msg", str(R.string.error_occurred));
    }

    /**
     * Fetches the URL bases and stores them in the default preferences the screens read, in the
     * static fields and in SQLite_API.
     */
    public static void getAPI() {
        new ServerCall() {
            JSONObject request(Functions functions) {
                return functions.getAPI();
            }

            void reply(JSONObject json) throws JSONException {
                if (!success(json)) {
                    return;
                }
                // Each string resource names both the JSON key inside "api" and the preference
                // key, so a value is read and written under the same name.
                JSONObject api = json.getJSONObject("api");
                // Each storeAPI throws if its key is missing. Fields stored before that point keep
                // their new values, the later ones keep their old values, and the SQLite copy is
                // not rewritten.
                BaseURLForFileDownload = storeAPI(api, R.string.base_download_url);
                URLForUpdateDownload = storeAPI(api, R.string.update_url);
                BaseURLForSongs = storeAPI(api, R.string.base_songs_url);
                BaseURLForAlbumsImage = storeAPI(api, R.string.base_album_image_url);
                NoImageURL = storeAPI(api, R.string.no_image_url);
                BaseURLForProfilePics = storeAPI(api, R.string.base_profile_pic_url);
                SearchSongsURL = storeAPI(api, R.string.search_song_url);
                VideoDemoUrl = storeAPI(api, R.string.video_demo_url);
                APIUpdatedAt = storeAPI(api, R.string.updated_at);

                SQLite_API apiDatabase = new SQLite_API(getAppContext());
                // deleteAPI runs only after all nine values parsed, so a failed parse never leaves
                // the table emptied.
                apiDatabase.deleteAPI();
                apiDatabase.addAPI(BaseURLForFileDownload, URLForUpdateDownload, BaseURLForSongs,
                        BaseURLForAlbumsImage, NoImageURL, BaseURLForProfilePics, SearchSongsURL,
                        VideoDemoUrl, APIUpdatedAt);
            }
        }.execute();
    }

    private static String storeAPI(JSONObject api, int key) throws JSONException {
        String value = api.getString(str(key));
        // Each call opens a new editor and applies at once. apply updates memory immediately and
        // writes to disk asynchronously.
        defaultPrefEditor = defaultSharedPrefs.edit();
        defaultPrefEditor.putString(str(key), value).apply();
        return value;
    }

    public static void updatePlaylistCount(final int playlistId, final int count) {
        // The reply is ignored, so the caller never learns whether the count was updated.
        new ServerCall() {
            JSONObject request(Functions functions) {
                return functions.updatePlaylistCount(String.valueOf(playlistId), String.valueOf(count));
            }
        }.execute();
    }

    public static void sendRegistrationToken(final String model, final String deviceId,
                                             final String fcmToken, final String gcmToken) {
        new ServerCall() {
            JSONObject request(Functions functions) {
                return functions.storeToken(model, deviceId, fcmToken, gcmToken);
            }
        }.execute();
    }

    /**
     * Asks the server for the newest version; when it differs, offers the update, which needs the
     * storage permission (request code 100, handled by the calling activity).
     */
    public static void checkUpdate(final Activity activity, final String modeKey) {
        new ServerCall() {
            JSONObject request(Functions functions) {
                return functions.getUpdate();
            }

            void reply(JSONObject json) throws JSONException {
                // A modeKey equal to auto_key means a silent check: failures and the up-to-date
                // case show nothing, and only an available update shows the dialog. Any other key
                // also shows those toasts.
                boolean manual = !activity.getString(R.string.auto_key).equals(modeKey);
                if (!success(json)) {
                    if (manual) {
                        showToastShort(activity, errorMessage(json));
                    }
                    return;
                }
                String version = json.getJSONObject("update").getString(str(R.string.app_version));
                // Plain string equality, so any difference offers the update, including a server
                // version older than the installed one. An empty appVersion differs from any
                // non-empty server version.
                if (version.equals(appVersion())) {
                    if (manual) {
                        showToastShort(activity, str(R.string.no_update_available));
                    }
                    return;
                }
                new AlertDialog.Builder(activity, R.style.IntoxDarkPDialog)
                        .setTitle(R.string.app_name)
                        .setMessage(str(R.string.app_name) + " " + str(R.string.update_available_permission))
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        UPDATE_REQUEST_CODE);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, null)
                        .show();
            }
        }.execute();
    }

    /**
     * HEAD request; true on 200. Runs on the calling thread.
     */
    public static boolean fileExists(String url) {
        // Any exception, such as a malformed URL or a network failure, gives false. So does any
        // status other than 200, including 404 or a redirect status.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads the update into Downloads; once it is there, opens the package installer on it.
     */
    public static void UpdateApp(Activity activity, String url) {
        // The apk is saved as ThePlug.apk in the public Downloads directory, through the same
        // enqueue the music downloads use.
        enqueue(url, activity.getString(R.string.app_name), Environment.DIRECTORY_DOWNLOADS, "ThePlug.apk");
        // Copied at once because myDownloadReference is shared and the next enqueue overwrites it,
        // possibly before this download completes.
        final long update = myDownloadReference;
        // Registered on the application context so it outlives the calling activity. It stays
        // registered until its own download completes.
        getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The completion broadcast arrives for each of this app's downloads. Other ids, or
                // a missing id read as -1, are ignored.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != update) {
                    return;
                }
                context.unregisterReceiver(this);
                // Null when the download failed or its file is gone; then no installer opens, and
                // the receiver is already unregistered either way.
                Uri apk = downloadManager.getUriForDownloadedFile(update);
                if (apk != null) {
                    // NEW_TASK is required because the receiver's context is not an activity. The
                    // read grant lets the installer open the content Uri.
                    context.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apk, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    // ============================================================== ad-free edition

    /**
     * Called after a PayPal confirmation: records the purchase, then unlocks and reopens the main
     * screen.
     */
    public static void purchaseAdfree(Activity activity) {
        // USERID is read on the main thread before the task starts, so a later login or logout
        // doesn't change which account the request names.
        final String userId = USERID;
        new ServerCall() {
            JSONObject request(Functions functions) {
                return functions.purchaseAdfree(userId);
            }

            void reply(JSONObject json) {
                if (!success(json)) {
                    showToastLong(getAppContext(), errorMessage(json));
                    return;
                }
                // On success the unlock is recorded twice: in the ADFREE field and in the
                // key_adfree preference. On failure only the toast appears and nothing local
                // changes.
                ADFREE = "1";
                defaultPrefEditor = defaultSharedPrefs.edit();
                defaultPrefEditor.putBoolean(str(R.string.key_adfree), true).apply();
                openMain();
            }
        }.execute();
    }

    /**
     * Ends the ad-free edition on the server (the caller locks it locally), then reopens the screen.
     */
    public static void removeAdfree(final Activity activity) {
        final String userId = USERID;
        new ServerCall() {
            JSONObject request(Functions functions) {
                return functions.removeAdfree(userId);
            }

            void reply(JSONObject json) {
                // A failed reply is silent and the screen is not recreated.
                if (success(json)) {
                    activity.recreate();
                }
            }
        }.execute();
    }

    private static void openMain() {
        Intent main = new Intent(getAppContext(), MainActivity.class);
        // NEW_TASK allows starting from the application context; CLEAR_TOP removes screens above
        // an existing MainActivity.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getAppContext().startActivity(main);
    }

    // ============================================================== lists

    /**
     * Fills the statics of the fragment named by fragTag from the reply's "albums". An empty
     * playlist leaves FragmentPlaylistAlbums' adapter null.
     */
    public static void parseAlbumsResult(Activity activity, String json, String fragTag) throws JSONException {
        // A reply without "albums" yields an empty list rather than an error, while malformed JSON
        // throws to the caller.
        JSONArray albums = new JSONObject(json).optJSONArray("albums");
        ArrayList<Album> model = new ArrayList<>();
        if (albums != null) {
            model.addAll(Arrays.asList(new Gson().fromJson(albums.toString(), Album[].class)));
        }
        // Only ARTIST_ALBUMS_FRG_TAG selects the artist fragment; any other tag, including null,
        // fills the playlist fragment.
        if (FragmentArtistAlbums.ARTIST_ALBUMS_FRG_TAG.equals(fragTag)) {
            FragmentArtistAlbums.artistAlbumModel = model;
            FragmentArtistAlbums.artistAlbumsAdapter = new ArtistAlbumsAdapter(activity, model);
            // This branch sets the adapter on the artist fragment's recycler view without a null
            // check, so that view must exist when this runs.
            FragmentArtistAlbums.artistAlbumsRecyclerView.setAdapter(FragmentArtistAlbums.artistAlbumsAdapter);
        } else {
            FragmentPlaylistAlbums.playlistAlbumModel = model;
            // A reply with "albums": [] sets the model to an empty list and the adapter to null,
            // so the view is left with no adapter.
            FragmentPlaylistAlbums.playlistAlbumsAdapter = model.isEmpty() ? null : new PlaylistAlbumsAdapter(activity, model);
            if (FragmentPlaylistAlbums.playlistAlbumsRecyclerView != null) {
                FragmentPlaylistAlbums.playlistAlbumsRecyclerView.setAdapter(FragmentPlaylistAlbums.playlistAlbumsAdapter);
            }
        }
    }

    /**
     * Fills FragmentPlaylistSongs' list and adapter from the reply's "songs".
     */
    public static void parseSongsResult(Activity activity, String json, String fragTag) throws JSONException {
        // As with albums, a missing "songs" array gives an empty list and still installs a fresh
        // adapter.
        JSONArray songs = new JSONObject(json).optJSONArray("songs");
        ArrayList<Song> list = new ArrayList<>();
        if (songs != null) {
            list.addAll(Arrays.asList(new Gson().fromJson(songs.toString(), Song[].class)));
        }
        FragmentPlaylistSongs.songsPlaylist = list;
        FragmentPlaylistSongs.playlistSongsAdapter = new SongsPlaylistAdapter(activity, list);
        // When the view doesn't exist yet, the new adapter is still kept in the static field.
        if (FragmentPlaylistSongs.songsPlaylistView != null) {
            FragmentPlaylistSongs.songsPlaylistView.setAdapter(FragmentPlaylistSongs.playlistSongsAdapter);
        }
    }

    public static void viewAlbum(Context context, int albumId, String albumName, String artistName,
                                 String albumFile, String image, String year, String genre,
                                 int albumLength, int ndisc) {
        Intent album = new Intent(context, AlbumSongsActivity.class);
        // Extra keys come from string resources, so AlbumSongsActivity has to read them under the
        // same resource names.
        album.putExtra(str(R.string.id), albumId);
        album.putExtra(str(R.string.image), image);
        album.putExtra(str(R.string.album_name), albumName);
        album.putExtra(str(R.string.artist_name), artistName);
        album.putExtra(str(R.string.album_length), albumLength);
        album.putExtra(str(R.string.year), year);
        album.putExtra(str(R.string.genre_name), genre);
        album.putExtra(str(R.string.ndisc), ndisc);
        album.putExtra(str(R.string.album_file), albumFile);
        context.startActivity(album);
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns taps and long presses on RecyclerView rows into ClickListener calls with the row's
     * adapter position.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private final GestureDetector gestureDetector;
        private final ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report the up event of a completed tap,
                    // which onInterceptTouchEvent turns into onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses come from the detector's own timer, so the row is looked up
                    // again at the press position. A press over empty space does nothing.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a
                        // row being removed, and the listener receives that value as is.
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // Because of the short-circuit, events over empty space never reach the detector. Over
            // a row it sees each event and returns true only on a completed tap.
            if (child != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
            }
            // Returning false leaves scrolling and the rows' own touch handling to the
            // RecyclerView.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    // ============================================================== playback

    /**
     * Plays list[position] through ThePlugService. row is the tapped row (or null): when playback
     * is refused its spinner is put back to the heart.
     */
    public static void getFileSize(Context context, String trackName, String artistName, String albumName,
                                   String albumImage, View row, String audioLink, int position,
                                   String adapterTag, int songId, int playlistId, int itemCount,
                                   ArrayList<Song> list, int mediamax, int counter) {
        if (userStopStream && row != null) {
            // Each of the two views is looked up and checked separately, so a row layout lacking
            // one still gets the other reset.
            View spinner = row.findViewById(R.id.progress_bar);
            View heart = row.findViewById(R.id.imgbtn_favourite);
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            if (heart != null) {
                heart.setVisibility(View.VISIBLE);
            }
        }
        // When streaming is stopped, playAudio then shows the stopped toast and returns, so
        // nothing plays.
        playAudio(context, audioLink, position, adapterTag, songId, playlistId, itemCount, list, mediamax, counter);
    }

    /**
     * Stores the queue and index, then starts ThePlugService with the extras it reads. The adapter
     * tag paused_key makes the service resume at counter.
     */
    public static void playAudio(Context context, String audioLink, int position, String adapterTag,
                                 int songId, int playlistId, int itemCount, ArrayList<Song> list,
                                 int mediamax, int counter) {
        // The stop check comes before any state changes, so the stored queue stays as it was.
        if (userStopStream) {
            showToastLong(context, str(R.string.stream_stopped));
            return;
        }
        // The queue and index are saved before the service is started.
        nowPlayingPrefs.storeAudio(list);
        nowPlayingPrefs.storeAudioIndex(position);

        Intent play = new Intent(context, ThePlugService.class);
        play.putExtra(str(R.string.adapter), adapterTag);
        play.putExtra(str(R.string.pos), position);
        play.putExtra(str(R.string.mediamax), mediamax);
        play.putExtra(str(R.string.counter), counter);
        // The list goes in as a Serializable extra, so each Song in it must serialize.
        play.putExtra(str(R.string.songList), list);
        play.putExtra(str(R.string.item_count), itemCount);
        // startService delivers these extras to the service's onStartCommand each time, whether or
        // not it is already running.
        context.startService(play);
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name among the running services the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Duration label: m:ss, or h:mm:ss from one hour.
     */
    public static String getMilliTime(int milliseconds) {
        // For example, 65000 ms gives "1:05", while 3725000 ms passes the one-hour threshold and
        // gives "1:02:05".
        return formatTime(milliseconds, milliseconds >= 3600000);
    }

    /**
     * Position label, in the same format as the track length's label.
     */
    public static String getCounterTime(int length, int position) {
        // The hour format is chosen by the track length, not the position, so both labels share
        // one shape. For example, length 3600000 and position 65000 give "0:01:05".
        return formatTime(position, length >= 3600000);
    }

    private static String formatTime(int milliseconds, boolean hours) {
        // Integer division drops the milliseconds, so 59999 ms shows as "0:59".
        long seconds = milliseconds / 1000;
        if (hours) {
            // %02d pads minutes and seconds: 3725 s is 1 hour, 2 minutes and 5 seconds, giving
            // "1:02:05".
            return String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    // ============================================================== downloads

    /**
     * Stashes the download for the permission callback, then downloads at once when the storage
     * permission is held, or requests it with the type as request code.
     */
    public static void checkAppPermission(Activity activity, String link, int trackNum, String trackName,
                                          String albumName, String artistName, String albumImage, int type) {
        // The stash is written before the permission check. The activity's permission result,
        // matched by the type used as request code, can then resume the same download.
        app_Link = link;
        app_Track_Num = trackNum;
        app_Track_Name = trackName;
        app_Album_Name = albumName;
        app_Artist_Name = artistName;
        app_Album_Image = albumImage;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Any type other than Type_SONG or Type_ALBUM, not only Type_IMAGE, downloads the
            // album image.
            if (type == Type_SONG) {
                downloadTrack(link, trackNum, trackName, albumName, artistName);
            } else if (type == Type_ALBUM) {
                downloadAlbumFile(albumName, artistName, link);
            } else {
                downloadAlbumImage(albumName, artistName, albumImage);
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    public static void downloadFileCheck(Activity activity, String link, int trackNum, String trackName,
                                         String albumName, String artistName, int type) {
        // Passes null as the album image, which only the image branch would read.
        checkAppPermission(activity, link, trackNum, trackName, albumName, artistName, null, type);
    }

    public static void downloadTrack(String link, int trackNum, String trackName, String albumName, String artistName) {
        // The link is used as given, with no base URL and no space encoding. The title is the
        // track number and name, so 3 and "Intro" give "3 Intro".
        downloadToMusic(link, trackNum + " " + trackName, albumName, artistName);
    }

    public static void downloadAlbumFile(String albumName, String artistName, String link) {
        // The link is appended to the base from getAPI, and each whitespace character becomes %20,
        // so "My Album.zip" becomes "My%20Album.zip". The album name serves as both the title and
        // the folder.
        downloadToMusic((BaseURLForFileDownload + link).replaceAll("\\s", "%20"), albumName, albumName, artistName);
    }

    public static void downloadAlbumImage(String albumName, String artistName, String image) {
        // Same as downloadAlbumFile, but on the album image base.
        downloadToMusic((BaseURLForAlbumsImage + image).replaceAll("\\s", "%20"), albumName, albumName, artistName);
    }

    /**
     * Downloads into Music/artist/album, unless the server stopped this user's downloads.
     */
    private static void downloadToMusic(String url, String title, String albumName, String artistName) {
        // The check comes before enqueue, so no download request is made and the stopped toast is
        // the only feedback.
        if (userStopDownload) {
            showToastLong(getAppContext(), str(R.string.download_stopped));
            return;
        }
        // getLastPathSegment returns the decoded name. For example, artist "A", album "B" and a
        // URL ending in My%20Album.zip save to Music/A/B/My Album.zip.
        enqueue(url, title, Environment.DIRECTORY_MUSIC,
                artistName + "/" + albumName + "/" + Uri.parse(url).getLastPathSegment());
    }

    private static void enqueue(String url, String title, String directory, String subPath) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        // The system notification stays visible during the download and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(directory, subPath);
        // enqueue returns at once; the system service runs the download, and its id replaces the
        // previous one here.
        myDownloadReference = downloadManager.enqueue(request);
        showToastShort(getAppContext(), str(R.string.download_started) + " " + title);
    }

    // ============================================================== account

    /**
     * Submits a form whose fields are all filled, while online.
     */
    private interface Form {
        /**
         * values come in the order of the field ids given to formDialog. submit decides whether
         * and when to dismiss.
         */
        void submit(AlertDialog dialog, TextView error, String[] values);
    }

    /**
     * An AlertDialog over layout: each field clears the error text when edited; the positive
     * button refuses empty fields and offline use, else calls form. Fields are filled from
     * prefill in order.
     */
    private static AlertDialog formDialog(final Activity activity, int layout, int title, int positive,
                                          final int[] fields, final Form form, String... prefill) {
        final View view = activity.getLayoutInflater().inflate(layout, null);
        final TextView error = (TextView) view.findViewById(R.id.tv_dialog_error);
        for (int i = 0; i < fields.length; i++) {
            EditText field = (EditText) view.findViewById(fields[i]);
            // Prefill is applied by position: missing entries leave fields blank, and extra
            // entries are ignored.
            if (i < prefill.length) {
                field.setText(prefill[i]);
            }
            field.addTextChangedListener(new CustomWatcher(field, error));
        }
        // The positive button gets no listener here and is replaced in onShow. The default handler
        // would dismiss before validation; this way an error keeps the dialog open.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.IntoxDarkPDialog)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(positive, null)
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog is shown, hence the lookup
                // inside onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] values = new String[fields.length];
                        for (int i = 0; i < fields.length; i++) {
                            values[i] = ((EditText) view.findViewById(fields[i])).getText().toString();
                            // Only an exact empty string fails, so whitespace-only input passes.
                            // Checking stops at the first empty field.
                            if (values[i].equals("")) {
                                error.setText(R.string.fields_are_empty);
                                return;
                            }
                        }
                        // Connectivity is checked after the fields, so an empty form reports empty
                        // fields even when offline.
                        if (!isDataConnectionAvailable(activity)) {
                            error.setText(R.string.network_a_must);
                            return;
                        }
                        form.submit(dialog, error, values);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * On a reply carrying "user": stores the user and logs in, then refreshes the calling screen
     * (the main screen refreshes itself through USER_ACCOUNT_REFRESH when it is resumed).
     */
    private static void accountReply(Activity activity, AlertDialog dialog, TextView error, JSONObject json)
            throws JSONException {
        if (!success(json)) {
            error.setText(errorMessage(json));
            return;
        }
        // getString throws if "user" or one of its keys is missing. ServerCall then swallows the
        // exception, leaving the dialog open with no error shown and nothing stored.
        JSONObject user = json.getJSONObject(str(R.string.user));
        USERNAME = user.getString(str(R.string.uname));
        USEREMAIL = user.getString(str(R.string.email));
        USERID = user.getString(str(R.string.uid));
        ADFREE = user.getString(str(R.string.adfree));
        SQLite_Users users = new SQLite_Users();
        // The previously stored user is deleted before this one is added.
        users.deleteUsers();
        users.addUser(USERNAME, USEREMAIL, USERID, ADFREE);
        session.setLogin(true);
        dialog.dismiss();
        USER_ACCOUNT_REFRESH = !(activity instanceof MainActivity);
        // recreate rebuilds the calling activity, whichever screen opened the dialog.
        activity.recreate();
    }

    /**
     * Log in; the other buttons open the register and forgotten-password dialogs.
     */
    public static void loginDialog(final Activity activity) {
        AlertDialog dialog = formDialog(activity, R.layout.dialog_login, R.string.login, R.string.login,
                new int[]{R.id.et_login_email, R.id.et_login_password}, new Form() {
                    public void submit(final AlertDialog dialog, final TextView error, final String[] values) {
                        new ServerCall() {
                            JSONObject request(Functions functions) {
                                return functions.loginUser(values[0], values[1]);
                            }

                            void reply(JSONObject json) throws JSONException {
                                accountReply(activity, dialog, error, json);
                            }
                        }.execute();
                    }
                });
        // setButton after create replaces formDialog's Cancel with the forgot-password button and
        // adds a neutral register button. Each of them closes this dialog as it opens the next
        // one.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.register), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                registerDialog(activity);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.forgot_password), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                forgotPasswordDialog(activity);
            }
        });
        dialog.show();
    }

    private static void registerDialog(final Activity activity) {
        formDialog(activity, R.layout.dialog_register, R.string.register, R.string.register,
                new int[]{R.id.et_register_name, R.id.et_register_email, R.id.et_register_password}, new Form() {
                    public void submit(final AlertDialog dialog, final TextView error, final String[] values) {
                        new ServerCall() {
                            JSONObject request(Functions functions) {
                                return functions.registerUser(values[0], values[1], values[2]);
                            }

                            void reply(JSONObject json) throws JSONException {
                                accountReply(activity, dialog, error, json);
                            }
                        }.execute();
                    }
                }).show();
    }

    private static void forgotPasswordDialog(final Activity activity) {
        formDialog(activity, R.layout.dialog_forgot_password, R.string.forgot_password, R.string.send,
                new int[]{R.id.et_forgot_password_email}, new Form() {
                    public void submit(final AlertDialog dialog, final TextView error, final String[] values) {
                        new ServerCall() {
                            JSONObject request(Functions functions) {
                                return functions.forPass(values[0]);
                            }

                            void reply(JSONObject json) {
                                // On success the dialog closes with a toast; on failure the
                                // server's message appears in the dialog.
                                if (success(json)) {
                                    dialog.dismiss();
                                    showToastLong(activity, str(R.string.temp_password_sent));
                                } else {
                                    error.setText(errorMessage(json));
                                }
                            }
                        }.execute();
                    }
                }).show();
    }

    /**
     * Edit the user's name and email; the neutral button changes the password.
     */
    public static void loginUserEditDialog(final Activity activity, String email) {
        AlertDialog dialog = formDialog(activity, R.layout.dialog_edit_user, R.string.edit_account, R.string.save,
                new int[]{R.id.et_edit_name, R.id.et_edit_email}, new Form() {
                    public void submit(final AlertDialog dialog, final TextView error, final String[] values) {
                        final String name = values[0], newEmail = values[1], uid = USERID;
                        // When nothing changed, the dialog just closes without a server call.
                        if (name.equals(USERNAME) && newEmail.equals(USEREMAIL)) {
                            dialog.dismiss();
                            return;
                        }
                        // The old values are captured on the main thread, before the background
                        // request runs.
                        final String oldName = USERNAME, oldEmail = USEREMAIL;
                        new ServerCall() {
                            JSONObject request(Functions functions) {
                                // Picks the narrowest call: an unchanged email means only the name
                                // changed, and an unchanged name means only the email changed.
                                // Otherwise both are sent. For example, a new email with the old
                                // name calls editEmail.
                                if (newEmail.equals(oldEmail)) {
                                    return functions.editUsername(name, uid);
                                } else if (name.equals(oldName)) {
                                    return functions.editEmail(newEmail, name, uid);
                                }
                                return functions.editUser(name, newEmail, uid);
                            }

                            void reply(JSONObject json) throws JSONException {
                                // accountReply reloads the user from the reply, so the stored name
                                // and email become the server's.
                                accountReply(activity, dialog, error, json);
                            }
                        }.execute();
                    }
                }, USERNAME, email);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.change_password), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // An empty mode key selects the normal change, which asks for the old password.
                changePasswordDialog(activity, "");
            }
        });
        dialog.show();
    }

    /**
     * Change the password. With modeKey new_pass_key (a temporary password is in use) only the
     * new password is asked; otherwise the old one is checked first by logging in with it.
     */
    public static void changePasswordDialog(final Activity activity, String modeKey) {
        final boolean temporary = activity.getString(R.string.new_pass_key).equals(modeKey);
        int layout = temporary ? R.layout.dialog_new_password : R.layout.dialog_change_password;
        int[] fields = temporary
                ? new int[]{R.id.et_new_password, R.id.et_confirm_new_password}
                : new int[]{R.id.et_cp_old_password, R.id.et_cp_new_password, R.id.et_confirm_new_password};
        formDialog(activity, layout, R.string.change_password, R.string.alert_dialog_done, fields, new Form() {
            public void submit(final AlertDialog dialog, final TextView error, final String[] values) {
                // The new password and its confirmation are the last two values in both layouts.
                // With two fields they are values[0] and values[1]; with three they are values[1]
                // and values[2], and values[0] is the old password.
                final String newPassword = values[values.length - 2];
                // A mismatch is caught locally, before any server call.
                if (!newPassword.equals(values[values.length - 1])) {
                    error.setText(R.string.passwords_do_not_match);
                    return;
                }
                final String email = USEREMAIL, name = USERNAME;
                new ServerCall() {
                    JSONObject request(Functions functions) {
                        if (!temporary) {
                            // Both calls run one after the other on the background thread. A
                            // failed login returns its own reply, so its error_msg appears and
                            // chgPass is never sent.
                            JSONObject login = functions.loginUser(email, values[0]);
                            if (!success(login)) {
                                return login;
                            }
                        }
                        return functions.chgPass(newPassword, email, name);
                    }

                    void reply(JSONObject json) {
                        if (success(json)) {
                            dialog.dismiss();
                            showToastShort(activity, str(R.string.password_changed));
                        } else {
                            error.setText(errorMessage(json));
                        }
                    }
                }.execute();
            }
        }).show();
    }

    /**
     * Forgets the user and the ad-free flag, and returns to a fresh main screen.
     */
    public static void LogoutUser(Activity activity, String callerKey) {
        new SQLite_Users().deleteUsers();
        session.setLogin(false);
        // The chained assignment sets all four fields to null.
        USERNAME = USEREMAIL = USERID = ADFREE = null;
        defaultPrefEditor = defaultSharedPrefs.edit();
        // key_adfree is reset so the ad-free flag doesn't outlive the account.
        defaultPrefEditor.putBoolean(activity.getString(R.string.key_adfree), false).apply();
        openMain();
    }

    public static long daysBetween(Date from, Date to) {
        // toDays truncates toward zero: 36 hours gives 1, and a to before from gives a negative
        // count.
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }

    /**
     * The default avatar image.
     */
    public static int getMonthImageResource() {
        return R.drawable.month_avatar;
    }

    // ============================================================== support

    private static void sendText(final Activity activity, int layout, int title, int field, final boolean isRequest) {
        formDialog(activity, layout, title, R.string.send, new int[]{field}, new Form() {
            public void submit(final AlertDialog dialog, final TextView error, final String[] values) {
                // The user fields are captured on the main thread; isRequest then picks
                // insertRequest or insertFeedback.
                final String uid = USERID, name = USERNAME, email = USEREMAIL;
                new ServerCall() {
                    JSONObject request(Functions functions) {
                        return isRequest ? functions.insertRequest(uid, name, email, values[0])
                                : functions.insertFeedback(uid, name, email, values[0]);
                    }

                    void reply(JSONObject json) {
                        if (success(json)) {
                            dialog.dismiss();
                            showToastShort(activity, str(R.string.thank_you_sent));
                        } else {
                            error.setText(errorMessage(json));
                        }
                    }
                }.execute();
            }
        }).show();
    }

    public static void sendRequest(Activity activity) {
        sendText(activity, R.layout.dialog_request, R.string.plug_request_nav, R.id.edtRequest, true);
    }

    public static void sendFeedback(Activity activity) {
        sendText(activity, R.layout.dialog_feedback, R.string.send_feedback, R.id.edtFeedback, false);
    }

    public static void shareThePlug(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.app_name)));
    }

    public static void emailSupport(Activity activity) {
        // ACTION_SENDTO with a mailto: Uri limits the chooser to email apps; the subject carries
        // the app name and version.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + appVersion());
        activity.startActivity(Intent.createChooser(email, activity.getString(R.string.email_support)));
    }

    /**
     * Shows the licence; accepting it sets the per-version key MainActivity reads.
     */
    public static void appEULA(final Activity activity) {
        new AlertDialog.Builder(activity, R.style.IntoxDarkPDialog)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        defaultPrefEditor = defaultSharedPrefs.edit();
                        // The key joins the app name and versionName, so a new version name starts
                        // with the key unset. Closing the dialog without OK also leaves it unset.
                        defaultPrefEditor.putBoolean(activity.getString(R.string.app_name) + " " + appVersion(), true).apply();
                    }
                })
                .show();
    }

    public static void launchHashtag(Activity activity) {
        activity.startActivity(new Intent(activity, HashtagActivity.class));
    }

    // ============================================================== helpers

    public static boolean isDataConnectionAvailable(Context context) {
        return NetworkUtils.isConnected(context);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // True only when the check reports SUCCESS; missing, disabled or out-of-date Play services
        // give false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * The cast menu for logged in users with Google Play services; its route button, or null.
     */
    public static MenuItem castMenu(Activity activity, Menu menu) {
        // The menu is inflated only when both conditions hold; otherwise the menu is unchanged and
        // null is returned.
        if (session.isLoggedIn() && isGooglePlayServicesAvailable(activity)) {
            activity.getMenuInflater().inflate(R.menu.menu_cast, menu);
            return CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), menu,
                    R.id.media_route_menu_item);
        }
        return null;
    }

    public static boolean databaseExist(Context context, String dbName) {
        // Only checks that a file exists at the database path; the database is not opened.
        return context.getDatabasePath(dbName).exists();
    }

    private static Snackbar snack(View view, String text, int color, int duration) {
        // Colours the Snackbar's own message TextView, found by the support design library's id,
        // then shows it.
        Snackbar snackbar = Snackbar.make(view, text, duration);
        ((TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setTextColor(color);
        snackbar.show();
        return snackbar;
    }

    public static void showSnack(View view, String text, int color) {
        snack(view, text, color, Snackbar.LENGTH_LONG);
    }

    public static void showIndefiniteSnack(View view, String text, int color) {
        // The new snackbar replaces any earlier reference in offlineSnackBar. An indefinite one
        // stays until it is dismissed.
        offlineSnackBar = snack(view, text, color, Snackbar.LENGTH_INDEFINITE);
    }

    public static void showToastShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void closeKeyboard(Activity activity) {
        // Hiding the keyboard needs the focused view's window token; with no focus, nothing
        // happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void deleteCache(Context context) {
        deleteDir(context.getCacheDir());
    }

    private static void deleteDir(File dir) {
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion there.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // Children are deleted first because File.delete fails on a non-empty directory. Failures
        // are ignored, and the cache directory itself is deleted too.
        dir.delete();
    }

    /**
     * Clears all the app's data (settings, account, databases); the system then ends the app.
     */
    public static void clearApplicationData(Activity activity) {
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
    }

    public static void recreateActivity(Activity activity) {
        activity.recreate();
    }

    public static void activityResumed() {
        // activityVisible is written only by this pair of methods.
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
