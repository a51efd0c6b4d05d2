/*
 * Shows the app's albums as a list or a staggered grid. The albums come either from the SQLite
 * album cache or from a POST request to the server whose JSON is parsed into Album objects. A load
 * starts when the view is created, then goes through getAlbumsThread, which uses the cache when it
 * can and otherwise calls getAlbums. With caching on, getAlbums passes the raw JSON to
 * getAlbumsASYNC, which rebuilds the cache before the adapter is set. Every path writes the shared
 * static albumModel, then builds an adapter over it and sorts it; search filtering reads that same
 * list.
 */
package com.dradelia.theplug.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.adapters.AlbumsAdapter;
import com.dradelia.theplug.adapters.ArtistAlbumsAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.app.ThePlugWorkerThread;
import com.dradelia.theplug.databases.SQLite_Albums;
import com.dradelia.theplug.models.Album;
import com.dradelia.theplug.utils.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for typing in the toolbar search view and for pull-to-refresh. Several
 * fields here are shared between Volley callbacks, Handler runnables and view callbacks, all of
 * which touch views, so those runnables are posted back to Handlers rather than run directly on a
 * worker thread.
 */
public class FragmentAlbums extends Fragment implements SearchView.OnQueryTextListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag; it is used by the Gson branch of getAlbumsASYNC.
     */
    private static final String TAG = FragmentAlbums.class.getSimpleName();
    /**
     * Public tag string, kept as a constant so other classes can refer to this fragment by the
     * same value.
     */
    public static final String ALBUM_FRG_TAG = "album_fragment";

    /**
     * Only one of the two adapters is built for a load, chosen by
     * AppController.prefDisplayAlbumAsList, and sortAlbums and onQueryTextChange read the same
     * flag to pick which one to use.
     */
    private AlbumsAdapter albumsAdapter;
    private ArtistAlbumsAdapter albumsListAdapter;
    /**
     * Host activity, cached in onCreate; it is used as the context for adapters, toasts, system
     * services and activity.recreate() in later callbacks.
     */
    private Activity activity;
    private ImageView refreshImage;
    private TextView refreshTV;
    private RelativeLayout refreshLayout;
    private RecyclerView albumsRecyclerView;
    private SwipeRefreshLayout albumsSwipeRefreshLayout;
    /**
     * Static and public, so it is shared by every instance and readable from other classes. Each
     * load replaces it with a new list. sortAlbums sorts it in place and then only notifies the
     * current adapter. filter always starts from this full list, so a shorter query can widen the
     * results again.
     */
    public static ArrayList<Album> albumModel;
    private SearchView albumSearchView = null;
    /**
     * Each worker field holds the latest thread. The methods that start a thread quit the previous
     * one first, and onDestroy quits both.
     */
    private ThePlugWorkerThread albumsWorkerThread;
    private ThePlugWorkerThread albumsSQLiteWorkerThread;

    //ScreenSize
    private int spanCount = 3;
    /**
     * Grid column counts per screen-size bucket, read in onCreateView. An undefined size gets as
     * many columns as extra-large.
     */
    private int XLARGE = 5;
    private int UNDEFINED = 5;
    private int LARGE = 4;
    private int NORMAL = 3;
    private int SMALL = 2;

    /**
     * Spacing value and edge flag passed unchanged to every GridSpacingItemDecoration this
     * fragment adds.
     */
    private int spacing = 10;
    private boolean includeEdge = true;

    //ERROR FLAG
    private boolean ERROR_FLAG = false;

    /**
     * Handler on the UI thread
     */
    private Handler fragmentAlbumsUIHandler = new Handler();
    /**
     * Both Handlers are built with no Looper argument, so they post to the looper of the thread
     * that constructs the fragment. Runnables posted from the worker threads therefore run there,
     * one after another in the order they were posted.
     */
    private Handler albumsSQLiteUIHandler = new Handler();

    /**
     * onCreate
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onCreateView, which passes it to the layout manager and to the listeners it
        // creates.
        activity = getActivity();
    }

    /**
     * A worker thread
     */
    public void getAlbumsThread() {
        // Quitting the earlier thread first keeps at most one albumsWorkerThread alive when a load
        // is repeated from the retry views or on view creation.
        if (albumsWorkerThread != null) {
            albumsWorkerThread.quit();
        }
        albumsWorkerThread = new ThePlugWorkerThread("albumsWorkerThread");

        // The worker thread does no loading itself. It only posts this runnable to
        // fragmentAlbumsUIHandler, so the cache read, the adapter creation and the call to
        // getAlbums all run on the Handler's thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                fragmentAlbumsUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cache is used only if caching is on, the album update preference is
                        // not set, and the SQLite table returns at least one album. If any test
                        // fails, a network load starts instead, which covers both a pending update
                        // and an empty cache.
                        if (AppController.prefCacheAlbums &&
                                !AppController.thePlugSharedPrefs.getAlbumUpdatePref(AppController.getAppContext()) &&
                                SQLite_Albums.getAlbums().size() != 0) {
                            if (SQLite_Albums.getAlbums() != null) {
                                // getAlbums is called again here rather than reusing the earlier
                                // result, so albumModel is the list as returned by this call.
                                albumModel = SQLite_Albums.getAlbums();
                                if (albumModel != null) {
                                    // With the list display preference, a vertical list adapter is
                                    // used; otherwise the grid adapter is used. The same flag
                                    // decides which adapter sortAlbums later notifies.
                                    if (AppController.prefDisplayAlbumAsList) {
                                        albumsListAdapter = new ArtistAlbumsAdapter(activity, albumModel);
                                    } else {
                                        albumsAdapter = new AlbumsAdapter(activity, albumModel);
                                    }

                                    // Display order "0" keeps the stored order. Any other value
                                    // goes to sortAlbums, which sorts only for "1" or "2" but
                                    // still notifies the adapter built just above.
                                    if (!AppController.prefAlbumDisplayOrder.equalsIgnoreCase("0")) {
                                        sortAlbums();
                                    }
                                }

                                // The view may be gone if the fragment's view was destroyed before
                                // this runnable ran. In that case only the model and adapter are
                                // updated.
                                if (albumsRecyclerView != null) {
                                    if (AppController.prefDisplayAlbumAsList) {
                                        albumsRecyclerView.setAdapter(albumsListAdapter);
                                    } else {
                                        albumsRecyclerView.setAdapter(albumsAdapter);
                                    }
                                }

                                //SET REFRESH FALSE
                                if (albumsSwipeRefreshLayout != null) {
                                    // Stops the spinner that the post in onCreateView started
                                    // before this load.
                                    albumsSwipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        } else {
                            // Cache not usable, so the load falls back to the server.
                            getAlbums(activity);
                        }
                    }
                });

                fragmentAlbumsUIHandler.post (new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        };

        // The task is posted only after start and prepareHandler, in that order, as in
        // getAlbumsASYNC.
        albumsWorkerThread.start();
        albumsWorkerThread.prepareHandler();
        albumsWorkerThread.postTask(task);

    }

    /**
     * A method that sends a request to the server for an Albums in JSON format.
     *
     * @param activity Activity
     */

    public void getAlbums(final Activity activity) {

        // A cached load shows the main progress dialog with the syncing message. An uncached load
        // shows only the pull-to-refresh spinner.
        if (AppController.prefCacheAlbums) {
            //start show Progress Dialog
            MainActivity.showMainProgressDialogs(AppController.getAppContext()
                    .getString(R.string.syncing_database_msg));
        } else {
            if (albumsSwipeRefreshLayout != null) {
                albumsSwipeRefreshLayout.setRefreshing(true);
            }
        }

        // MainActivity.mainProgressBar is static and is used without a null check, so MainActivity
        // must have created it before any load starts.
        MainActivity.mainProgressBar.setVisibility(View.VISIBLE);

        // Hides the retry layout while a request is in flight; the error paths show it again.
        if (refreshLayout != null) {
            refreshLayout.setVisibility(View.GONE);
        }

        // Request a string response from the provided URL.
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppController.FunctionsURL,

                new Response.Listener<String>() {
                    /**
                     * onResponse of String
                     * @param response String
                     */
                    @Override
                    public void onResponse(String response) {

                        // Volley delivers this listener on the main thread, so the views can be
                        // changed here directly.
                        MainActivity.mainProgressBar.setVisibility(View.GONE);

                        if (albumsSwipeRefreshLayout != null) {
                            albumsSwipeRefreshLayout.setRefreshing(false);
                        }

                        if (refreshLayout != null) {
                            refreshLayout.setVisibility(View.GONE);
                        }

                        // Clearing the flag lets the 20-second check in getAlbumsASYNC show the
                        // retry layout again if the list is still null. A true flag means an error
                        // path has already shown it.
                        ERROR_FLAG = false;
                        AppController.CHECK_VERSION = true;

                        // Parse the response using JSON
                        try {
                            // A body that is not a JSON object throws here and goes to the catch
                            // below.
                            JSONObject jsonResponse = new JSONObject(response);
                            // optJSONArray returns null when the albums key is missing or its
                            // value isn't an array. Both cases take the "nothing to sync" branch.
                            JSONArray posts = jsonResponse.optJSONArray(AppController
                                    .getAppContext().getString(R.string.albums));

                            if (posts != null) {
                                // With caching on, parsing and the database rewrite are handed to
                                // getAlbumsASYNC with the whole response re-serialised. This
                                // branch ends without touching the adapter, because getAlbumsASYNC
                                // sets it when it finishes.
                                if (AppController.prefCacheAlbums) {
                                    getAlbumsASYNC(activity, jsonResponse.toString());
                                } else {
                                    // Without caching, the stored albums are deleted and this path
                                    // writes none back, so the next cached read finds an empty
                                    // table.
                                    SQLite_Albums sql = new SQLite_Albums(AppController.getAppContext());
                                    sql.DeleteAlbumDatabase();

                                    // A new list replaces the old one, so adapters built over the
                                    // previous list keep it until a new adapter is set below.
                                    albumModel = new ArrayList<>();

                                    for (int i = 0; i < posts.length(); i++) {

                                        JSONObject object = posts.getJSONObject(i);
                                        Album album = new Album();

                                        // optInt returns 0 and optString returns an empty string
                                        // when a key is missing, so an incomplete album object
                                        // still yields an Album with defaults rather than an
                                        // exception.
                                        album.setId(object.optInt(AppController
                                                .getAppContext().getString(R.string.id)));

                                        album.setImage(object.optString(AppController
                                                .getAppContext().getString(R.string.image)));

                                        album.setAlbum_name(object.optString(AppController
                                                .getAppContext().getString(R.string.album_name)));

                                        album.setArtist_id(object.optInt(AppController
                                                .getAppContext().getString(R.string.artist_id)));

                                        album.setArtist_name(object.optString(AppController
                                                .getAppContext().getString(R.string.artist_name)));

                                        album.setAdded(object.optString(AppController
                                                .getAppContext().getString(R.string.added)));

                                        album.setAlbum_length(object.optInt(AppController
                                                .getAppContext().getString(R.string.album_length)));

                                        album.setYear(object.optString(AppController
                                                .getAppContext().getString(R.string.year)));

                                        album.setGenre_name(object.optString(AppController
                                                .getAppContext().getString(R.string.genre_name)));

                                        album.setNdisc(object.optInt(AppController
                                                .getAppContext().getString(R.string.ndisc)));

                                        album.setAlbum_file(object.optString(AppController
                                                .getAppContext().getString(R.string.album_file)));

                                        album.setPlaylist_user_id(object.optString(AppController
                                                .getAppContext().getString(R.string.playlist_user_id)));

                                        album.setPlaylist_albums_id(object.optInt(AppController
                                                .getAppContext().getString(R.string.playlist_albums_id)));

                                        album.setPlaylist_id(object.optInt(AppController
                                                .getAppContext().getString(R.string.playlist_id)));

                                        album.setCreated_at(object.optString(AppController
                                                .getAppContext().getString(R.string.created_at)));

                                        album.setPlaylist_album_user_id(object.optString(AppController
                                                .getAppContext().getString(R.string.playlist_album_user_id)));

                                        album.setPlaylist_name(object.optString(AppController
                                                .getAppContext().getString(R.string.playlist_name)));

                                        album.setPlaylist_type_id(object.optInt(AppController
                                                .getAppContext().getString(R.string.playlist_type_id)));

                                        album.setPlaylist_created_at(object.optString(AppController
                                                .getAppContext().getString(R.string.playlist_created_at)));

                                        album.setPlaylist_updated_at(object.optString(AppController
                                                .getAppContext().getString(R.string.playlist_updated_at)));

                                        //add the album
                                        albumModel.add(album);

                                    }

                                    // If the RecyclerView reference is null here, the activity is
                                    // recreated so the fragment builds a new view and loads again.
                                    if (AppController.prefDisplayAlbumAsList) {

                                        albumsListAdapter = new ArtistAlbumsAdapter(activity, albumModel);
                                        if (albumsRecyclerView != null) {
                                            albumsRecyclerView.setAdapter(albumsListAdapter);
                                        } else {
                                            //Restart the Main Activity to the Albums Fragment
                                            activity.recreate();
                                        }
                                    } else {

                                        albumsAdapter = new AlbumsAdapter(activity, albumModel);
                                        if (albumsRecyclerView != null) {
                                            albumsRecyclerView.setAdapter(albumsAdapter);
                                        } else {
                                            //Restart the Main Activity to the Albums Fragment
                                            activity.recreate();
                                        }
                                    }

                                    // Sorting runs after the adapter is set because sortAlbums
                                    // ends by notifying that adapter.
                                    if (!AppController.prefAlbumDisplayOrder.equalsIgnoreCase("0")) {
                                        sortAlbums();
                                    }
                                }

                            } else {
                                // Nothing to sync, so the sync message shown at the start ends.
                                endSyncMessage();
                            } // end if

                        } catch (JSONException e) {
                            // A malformed body is handled like a network error: the progress
                            // indicators and the sync message are cleared, the retry layout is
                            // shown, and a toast appears.
                            e.printStackTrace();
                            ERROR_FLAG = true;

                            // Same cleanup as onErrorResponse, except that the toast here does not
                            // depend on connectivity.
                            MainActivity.mainProgressBar.setVisibility(View.GONE);

                            if (albumsSwipeRefreshLayout != null) {
                                albumsSwipeRefreshLayout.setRefreshing(false);
                            }

                            if (refreshLayout != null) {
                                refreshLayout.setVisibility(View.VISIBLE);
                            }

                            endSyncMessage();

                            AppController.showToastShort(activity,
                                    AppController.getAppContext().getString(R.string.error_occurred));
                        }
                    }
                },
                new Response.ErrorListener() {

                    /**
                     * onErrorResponse
                     * @param error VolleyError
                     */
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Covers timeouts, connection failures and error status codes reported by
                        // Volley.
                        error.printStackTrace();
                        ERROR_FLAG = true;

                        MainActivity.mainProgressBar.setVisibility(View.GONE);

                        if (albumsSwipeRefreshLayout != null) {
                            albumsSwipeRefreshLayout.setRefreshing(false);
                        }

                        // Shows the retry layout, whose image and text both call refreshGet.
                        if (refreshLayout != null) {
                            refreshLayout.setVisibility(View.VISIBLE);
                        }

                        endSyncMessage();

                        // The "no data" toast is shown only while a connection is reported.
                        // Without one, the retry layout alone is visible.
                        if (AppController.isDataConnectionAvailable(activity)) {
                            AppController.showToastShort(activity,
                                    AppController.getAppContext().getString(R.string.no_data));
                        }

                    }
                }) {

            /**
             * getParams
             * @return params Params
             */
            @Override
            protected Map<String, String> getParams() {
                // The request is sent as form parameters with tag set to "getalbums"; the URL is
                // the shared AppController.FunctionsURL.
                Map<String, String> params = new HashMap<>();
                params.put("tag", "getalbums");

                return params;
            }
        };

        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueue(postRequest);
        // end Volley

    }

    /**
     * Ends the sync message that a load shows at its start when caching is on (the app's one
     * indefinite snackbar).
     */
    private static void endSyncMessage() {
        // Dismisses AppController.offlineSnackBar only when caching is on, matching the case where
        // getAlbums showed the sync message.
        if (AppController.prefCacheAlbums && AppController.offlineSnackBar != null) {
            AppController.offlineSnackBar.dismiss();
        }
    }

    /**
     * Process Albums in AsyncTask
     * @param activity Activity
     * @param result String
     */

    public void getAlbumsASYNC(final Activity activity, final String result) {

        // doInBackground does not parse. It only starts a worker thread and returns null at once.
        // The real work is two runnables that the worker posts to albumsSQLiteUIHandler, so
        // onPostExecute runs before the albums are ready.
        class ProcessAlbums extends AsyncTask<String, Integer, Void> {
            String mTAG = "AlbumsASYNCAsyncTask";

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the thread that called execute, here the Volley callback
                // thread.
                MainActivity.mainProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(String... arg) {

                // doInBackground replaces any earlier SQLite worker, as getAlbumsThread does for
                // its own thread.
                if (albumsSQLiteWorkerThread != null) {
                    albumsSQLiteWorkerThread.quit();
                }
                albumsSQLiteWorkerThread = new ThePlugWorkerThread("albumsSQLiteWorkerThread");

                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // This first runnable parses and rewrites the cache. The second runnable
                        // posted below builds the adapter. Because both go through the same
                        // Handler, the adapter step always runs after this one has finished, even
                        // when it ended in a JSONException.
                        albumsSQLiteUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // result is the string that getAlbums built from the already
                                    // parsed response, so it is normally valid JSON.
                                    JSONObject response = new JSONObject(result);
                                    JSONArray posts = response.optJSONArray(AppController
                                            .getAppContext().getString(R.string.albums));

                                    //We need to remove all albums from current db
                                    if (AppController.prefCacheAlbums) {
                                        // The cache is deleted before parsing, so if parsing fails
                                        // later the table stays empty until the next load.
                                        SQLite_Albums sql = new SQLite_Albums(AppController.getAppContext());
                                        sql.DeleteAlbumDatabase();
                                    }

                                    // A non-null empty list is set even when posts is null. The
                                    // 20-second check then sees a non-null model and doesn't show
                                    // the retry layout.
                                    albumModel = new ArrayList<>();

                                    // The org.json loop below builds albumModel the same way
                                    // getAlbums does. With caching on, that list is replaced at
                                    // the end of this branch by what the database returns.
                                    if (posts != null) {

                                        for (int i = 0; i < posts.length(); i++) {

                                            JSONObject object = posts.getJSONObject(i);
                                            Album album = new Album();

                                            album.setId(object.optInt(AppController
                                                    .getAppContext().getString(R.string.id)));

                                            album.setImage(object.optString(AppController
                                                    .getAppContext().getString(R.string.image)));

                                            album.setAlbum_name(object.optString(AppController
                                                    .getAppContext().getString(R.string.album_name)));

                                            album.setArtist_id(object.optInt(AppController
                                                    .getAppContext().getString(R.string.artist_id)));

                                            album.setArtist_name(object.optString(AppController
                                                    .getAppContext().getString(R.string.artist_name)));

                                            album.setAdded(object.optString(AppController
                                                    .getAppContext().getString(R.string.added)));

                                            album.setAlbum_length(object.optInt(AppController
                                                    .getAppContext().getString(R.string.album_length)));

                                            album.setYear(object.optString(AppController
                                                    .getAppContext().getString(R.string.year)));

                                            album.setGenre_name(object.optString(AppController
                                                    .getAppContext().getString(R.string.genre_name)));

                                            album.setNdisc(object.optInt(AppController
                                                    .getAppContext().getString(R.string.ndisc)));

                                            album.setAlbum_file(object.optString(AppController
                                                    .getAppContext().getString(R.string.album_file)));

                                            album.setPlaylist_user_id(object.optString(AppController
                                                    .getAppContext().getString(R.string.playlist_user_id)));

                                            album.setPlaylist_albums_id(object.optInt(AppController
                                                    .getAppContext().getString(R.string.playlist_albums_id)));

                                            album.setPlaylist_id(object.optInt(AppController
                                                    .getAppContext().getString(R.string.playlist_id)));

                                            album.setCreated_at(object.optString(AppController
                                                    .getAppContext().getString(R.string.created_at)));

                                            album.setPlaylist_album_user_id(object.optString(AppController
                                                    .getAppContext().getString(R.string.playlist_album_user_id)));

                                            album.setPlaylist_name(object.optString(AppController
                                                    .getAppContext().getString(R.string.playlist_name)));

                                            album.setPlaylist_type_id(object.optInt(AppController
                                                    .getAppContext().getString(R.string.playlist_type_id)));

                                            album.setPlaylist_created_at(object.optString(AppController
                                                    .getAppContext().getString(R.string.playlist_created_at)));

                                            album.setPlaylist_updated_at(object.optString(AppController
                                                    .getAppContext().getString(R.string.playlist_updated_at)));

                                            //add the album
                                            albumModel.add(album);
                                        }

                                        //Update the Albums SQLite cache with the new albums
                                        if (AppController.prefCacheAlbums) {

                                            // Gson parses the same string a second time to produce
                                            // Album objects for the SQLite insert methods.
                                            JsonParser parser = new JsonParser();
                                            JsonObject rootObject = parser.parse(result).getAsJsonObject();
                                            JsonElement albumsElement = rootObject.get(AppController
                                                    .getAppContext().getString(R.string.albums));

                                            Gson gson = new Gson();

                                            // For a single album object, it is added to the list
                                            // and inserted alone. For an array, every element is
                                            // inserted in one call through insertAlbumGSON.
                                            if (albumsElement.isJsonObject()) {
                                                ThePlugLog.e(TAG, "ELEMENT IS AN OBJECT");
                                                Album album = gson.fromJson(albumsElement, Album.class);
                                                albumModel.add(album);
                                                SQLite_Albums.insertAlbum(album);

                                            } else if (albumsElement.isJsonArray()) {
                                                ThePlugLog.e(TAG, "ELEMENT IS JSON ARRAY");
                                                // Gson maps JSON fields onto the Album fields
                                                // directly, so this conversion is separate from the
                                                // getString(R.string...) key lookups used in the
                                                // org.json loop.
                                                Album[] albumList = gson.fromJson(albumsElement,Album[].class);
                                                SQLite_Albums.insertAlbumGSON(albumList);
                                            }

                                            // Reading back from SQLite makes the shown list match
                                            // the stored rows and replaces the list built by the
                                            // loop above.
                                            albumModel = SQLite_Albums.getAlbums();
                                        } // end if

                                    } // end if posts != null
                                } catch (JSONException e) {
                                    // The exception is only printed; the second runnable still
                                    // runs and shows whatever albumModel holds.
                                    e.printStackTrace();
                                }

                            }
                        });

                        // Runs after the parse runnable on the same Handler. It ends the progress
                        // indicators and installs the adapter.
                        albumsSQLiteUIHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Hides the bar in both modes; the dialog is hidden only in cached
                                // mode.
                                MainActivity.mainProgressBar.setVisibility(View.GONE);

                                if (AppController.prefCacheAlbums) {
                                    //hide progress Dialog
                                    MainActivity.hideMainProgressDialogs();
                                    // Clears the album update preference. getAlbumsThread and
                                    // onRefresh both read this preference to decide between the
                                    // cache and the server.
                                    AppController.thePlugSharedPrefs.removeAlbumUpdatePref(AppController.getAppContext());
                                }

                                if (albumsSwipeRefreshLayout != null) {
                                    albumsSwipeRefreshLayout.setRefreshing(false);
                                }

                                if (refreshLayout != null) {
                                    refreshLayout.setVisibility(View.GONE);
                                }

                                // albumModel can be null here if SQLite_Albums.getAlbums returned
                                // null. In that case no adapter is set and the timed check below
                                // may show the retry layout.
                                if (albumModel != null) {

                                    if (AppController.prefDisplayAlbumAsList) {
                                        albumsListAdapter = new ArtistAlbumsAdapter(activity, albumModel);
                                        if (albumsRecyclerView != null) {
                                            albumsRecyclerView.setAdapter(albumsListAdapter);
                                        } else {
                                            //Restart the Main Activity to the Albums Fragment
                                            activity.recreate();
                                        }
                                    } else {

                                        albumsAdapter = new AlbumsAdapter(activity, albumModel);
                                        if (albumsRecyclerView != null) {
                                            albumsRecyclerView.setAdapter(albumsAdapter);
                                        } else {
                                            //Restart the Main Activity to the Albums Fragment
                                            activity.recreate();
                                        }
                                    }

                                    // Sorted after the adapter exists, for the same reason as in
                                    // getAlbums.
                                    if (!AppController.prefAlbumDisplayOrder.equalsIgnoreCase("0")) {
                                        sortAlbums();
                                    }
                                }
                            }
                        });
                    }
                };

                // Same start, prepareHandler and postTask order as in getAlbumsThread.
                albumsSQLiteWorkerThread.start();
                albumsSQLiteWorkerThread.prepareHandler();
                albumsSQLiteWorkerThread.postTask(task);

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }


        // execute uses AsyncTask's default executor; the returned object is kept only for the
        // status check below.
        final ProcessAlbums processAlbums = new ProcessAlbums();
        processAlbums.execute();

        // This Handler is bound to the calling thread's looper. After 20000 ms (20 s) it ends the
        // indicators even if the load has not finished.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // doInBackground returns soon after posting, so the task is usually finished by
                // then. Cancelling only affects a task still running its background step.
                if (processAlbums.getStatus() == AsyncTask.Status.RUNNING) {
                    processAlbums.cancel(true);
                }

                MainActivity.mainProgressBar.setVisibility(View.GONE);

                if (albumsSwipeRefreshLayout != null) {
                    albumsSwipeRefreshLayout.setRefreshing(false);
                }

                // The retry layout is shown only when nothing was loaded and no error path has
                // already shown it. For example, a successful response whose albums never reached
                // albumModel leaves it null and ERROR_FLAG false, so the layout appears after 20
                // s.
                if (albumModel == null) {
                    if (!ERROR_FLAG) {
                        if (refreshLayout != null) {
                            refreshLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }, 20000);
    }

    /**
     * Create Album View Items and Set Listeners
     * @param inflater LayoutInflator
     * @param container ViewContainer
     * @param savedInstanceState Bundle
     * @return View
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated with attachToRoot false, as a fragment must, because the
        // FragmentManager attaches it to the container.
        View view = inflater.inflate(R.layout.fragment_albums, container, false);
        albumsSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.album_fragment_SwipeRefresh);
        albumsSwipeRefreshLayout.setOnRefreshListener(this);

        //Get ArrayList<Albums> model
        if (AppController.prefCacheAlbums) {
            // With caching on, albumModel gets the stored rows right away, so search can filter
            // them before the first load finishes.
            albumModel = SQLite_Albums.getAlbums();
        }


        // Masking screenLayout keeps only the size bucket (small, normal, large, xlarge or
        // undefined), which picks the column count below.
        final int screenSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        //Get Android Screen size for RecyclerView Item borders
        albumsRecyclerView = (RecyclerView) view.findViewById(R.id.album_recycler_view);

        // The list layout uses a plain vertical LinearLayoutManager with no item decoration. The
        // grid layouts add both a staggered layout manager and a spacing decoration.
        if (AppController.prefDisplayAlbumAsList) {

            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            albumsRecyclerView.setLayoutManager(layoutManager);

        } else  {
            // Each branch passes the same column count to the layout manager and to the spacing
            // decoration so that their column counts agree. For example, a large screen gets 4
            // columns in both.
            albumsRecyclerView.setItemAnimator(new DefaultItemAnimator());

            if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                albumsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(XLARGE, StaggeredGridLayoutManager.VERTICAL));
                albumsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(XLARGE, spacing, includeEdge));
            }else if (screenSize == Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
                albumsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(UNDEFINED, StaggeredGridLayoutManager.VERTICAL));
                albumsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(UNDEFINED, spacing, includeEdge));
            }
            else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                albumsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(LARGE, StaggeredGridLayoutManager.VERTICAL));
                albumsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(LARGE, spacing, includeEdge));
            }else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                albumsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(NORMAL, StaggeredGridLayoutManager.VERTICAL));
                albumsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(NORMAL, spacing, includeEdge));
            }else if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                albumsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(SMALL, StaggeredGridLayoutManager.VERTICAL));
                albumsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(SMALL, spacing, includeEdge));
            }else {
                // Any other bucket value falls back to the normal screen's 3 columns.
                albumsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(NORMAL, StaggeredGridLayoutManager.VERTICAL));
                albumsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(NORMAL, spacing, includeEdge));
            }

        }

        // The post runs after onCreateView returns. By then refreshLayout below has been assigned,
        // so getAlbums can hide it when the load starts.
        albumsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (albumsSwipeRefreshLayout != null) {
                    albumsSwipeRefreshLayout.setRefreshing(true);
                }
                getAlbumsThread();

            }
        });

        // Listener of touching events on listView to hide the keyboard
        albumsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Closes the keyboard on any touch on the list. Returning false lets the
                // RecyclerView still handle the touch, so scrolling and item clicks keep working.
                AppController.closeKeyboard(activity);
                return false;
            }
        });


        // Hidden at first; it is shown only by the error paths and by the 20-second check.
        refreshLayout = (RelativeLayout) view.findViewById(R.id.refresh_albums_layout);
        refreshLayout.setVisibility(View.GONE);

        refreshImage = (ImageView) view.findViewById(R.id.albums_refresh_imgView);
        refreshTV = (TextView) view.findViewById(R.id.albums_retry_tv);

        // The image and the text run the same check. With a connection they reload through
        // getAlbumsThread; without one a yellow snackbar is shown on MainActivity.mainLayout.
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.isDataConnectionAvailable(activity)) {
                    refreshGet();
                } else {
                    AppController.showSnack(MainActivity.mainLayout,
                            AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);
                }
            }
        });

        refreshTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppController.isDataConnectionAvailable(activity)) {
                    refreshGet();
                } else {
                    AppController.showSnack(MainActivity.mainLayout,
                            AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);
                }
            }
        });


        // The view returned here becomes the one passed to onViewCreated.
        return view;
    }

    /**
     *
     * Sort Albums by Name in ascending ("1") or descending ("2") order
     */
    public void sortAlbums() {
        int tempPos;
        long tempID;
        int albumPosn = 0;

        // "1" sorts ascending by album name, "2" descending, and any other value leaves the order
        // unchanged. An empty list is skipped because get(0) would throw.
        if (AppController.prefAlbumDisplayOrder.equalsIgnoreCase("1") && !albumModel.isEmpty()) {
            //save the id of the value at the first element changing list order
            Album currentAlbum = albumModel.get(albumPosn);
            tempID = currentAlbum.getId();

            // String.compareTo compares UTF-16 code units, so case matters. For "beta", "Zed",
            // "alpha", "Alpha", ascending order gives "Alpha", "Zed", "alpha", "beta", since 'A'
            // is 65, 'Z' is 90, 'a' is 97 and 'b' is 98.
            Collections.sort(albumModel, new Comparator<Album>() {
                @Override
                public int compare(Album album1, Album album2) {
                    return album1.getAlbum_name().compareTo(album2.getAlbum_name());
                }
            });

            //Find the new position of the former first album
            for (tempPos = 0; tempPos < albumModel.size(); tempPos++) {
                if(tempID==albumModel.get(tempPos).getId()) {
                    break;
                }
            }
        } else if (AppController.prefAlbumDisplayOrder.equalsIgnoreCase("2") && !albumModel.isEmpty()) {
            //save the id of the value at the first element changing list order
            Album currentAlbum = albumModel.get(albumPosn);
            tempID = currentAlbum.getId();

            // Arguments are swapped to reverse the order. The same four names come out as "beta",
            // "alpha", "Zed", "Alpha".
            Collections.sort(albumModel, new Comparator<Album>() {
                @Override
                public int compare(Album album1, Album album2) {
                    return album2.getAlbum_name().compareTo(album1.getAlbum_name());
                }
            });

            //Find the new position of the former first album
            for (tempPos = 0; tempPos < albumModel.size(); tempPos++) {
                if(tempID==albumModel.get(tempPos).getId()) {
                    break;
                }
            }
        }

        // Notifies whichever adapter matches the display preference. That adapter must already
        // exist, which every caller ensures by building it first.
        if (AppController.prefDisplayAlbumAsList) {
            albumsListAdapter.notifyDataSetChanged();
        } else {
            albumsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * onRefresh
     */
    @Override
    public void onRefresh() {
        // A pull refresh reaches the server only when a connection exists and the album update
        // preference is set. Otherwise the spinner just stops and the current list stays.
        if (AppController.isDataConnectionAvailable(activity) &&
                AppController.thePlugSharedPrefs.getAlbumUpdatePref(AppController.getAppContext())) {
            getAlbums(activity);
        } else {
            // Without this the spinner started by the pull would keep turning.
            if (albumsSwipeRefreshLayout != null) {
                albumsSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Called by refresh icon
     */
    private void refreshGet() {
        // Goes through getAlbumsThread rather than getAlbums, so a valid cache is used before the
        // network.
        getAlbumsThread();
    }

    /**
     * onViewCreated Override
     * @param view View
     * @param savedInstanceState Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    /**
     * onOptionsItemSelected Override
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the refresh action is handled here; every other item falls through.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            // Refresh recreates the whole activity, which builds this fragment again and starts a
            // load from onCreateView.
            if (AppController.isDataConnectionAvailable(activity)) {
                activity.recreate();
            } else {
                AppController.showSnack(MainActivity.mainLayout,
                        AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);
            }
        }
        // Returns true for every item, so the selection is reported as handled whether or not the
        // id matched.
        return true;
    }

    /**
     * onCreateOptionsMenu Override
     * @param menu Menu
     * @param inflater MenuInflator
     */
    @Override
    public void  onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);

        //Inflate Action Bar Menu Items
        MenuItem hashtag = menu.findItem(R.id.action_hashtag);

        // Reads the ad-free flag from the default shared preferences, defaulting to false. The
        // hashtag item is hidden when it is set.
        boolean ad_free = AppController.defaultSharedPrefs.
                getBoolean(activity.getString(R.string.key_adfree), false);

        if (hashtag != null) {
            if (ad_free || !"#ThePlug".equalsIgnoreCase("#ThePlug")) {
                hashtag.setVisible(false);
            }
        }

        // The search item's action view is used as a SearchView, and this fragment receives its
        // query callbacks.
        MenuItem search = menu.findItem(R.id.action_search);
        albumSearchView = (SearchView) search.getActionView();
        albumSearchView.setOnQueryTextListener(this);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        if (albumSearchView != null) {
            // Links the SearchView to the activity's searchable configuration from SearchManager.
            albumSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            // The view is expanded, emptied and unfocused, then collapsed, so the menu starts with
            // a closed search box and no leftover query.
            albumSearchView.setIconified(false);
            albumSearchView.setQuery("", false);
            albumSearchView.clearFocus();
            albumSearchView.onActionViewCollapsed();
        }

        // Hides any soft keyboard left open by the view that has focus. HIDE_NOT_ALWAYS leaves a
        // keyboard that the user opened explicitly.
        InputMethodManager inputManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // The toolbar title is reset to the app name only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            MainActivity.mainToolbar.setTitle(AppController.getAppContext().getString(R.string.app_name));

    }

    /**
     * onQueryTextChange
     * @param newText String
     * @return boolean
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        // Does nothing until albumModel exists, so typing before the first load leaves the adapter
        // unchanged.
        if (albumModel != null) {

            if (AppController.prefDisplayAlbumAsList) {
                // Filtering always starts from the full albumModel, not from the last result.
                // Deleting characters therefore brings back albums that were hidden before.
                final List<Album> filteredModelList = filter(albumModel, newText);
                if (albumsListAdapter != null) {
                    albumsListAdapter.setFilter(filteredModelList);
                }
            } else {
                final List<Album> filteredModelList = filter(albumModel, newText);
                if (albumsAdapter != null) {
                    albumsAdapter.setFilter(filteredModelList);
                }
            }

        }
        return true;
    }

    /**
     * onQueryTextSubmit
     * @param query String
     * @return boolean
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        // Submitting a query opens AlbumSongsActivity with a search marker extra and the query
        // text, rather than filtering this list.
        Intent songSearch = new Intent(activity, AlbumSongsActivity.class);
        songSearch.putExtra(AppController.getAppContext().getString(R.string.search_song_key),
                AppController.getAppContext().getString(R.string.search_song_key));
        songSearch.putExtra("query", query);
        startActivity(songSearch);

        // Returning false leaves the SearchView's default submit handling in place after the
        // activity is started.
        return false;
    }

    // Keep albums whose name or artist contains the query, case-insensitively
    private List<Album> filter(List<Album> models, String query) {
        // Lowercasing both the query and the fields makes the match case-insensitive. For example,
        // "ROCK" matches an album named "Rocket" or an artist "Rock Band". An empty query matches
        // every album, because any string contains "".
        query = query.toLowerCase();

        final List<Album> filteredModelList = new ArrayList<>();
        // Keeps the order of the input list, so a sorted albumModel stays sorted in the filtered
        // result.
        for (Album model : models) {
            final String album = model.getAlbum_name().toLowerCase();
            final String artist = model.getArtist_name().toLowerCase();
            // One match in either the album name or the artist name is enough.
            if (album.contains(query)||artist.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * onDestroy Override
     * Quit worker threads
     */
    @Override
    public void onDestroy() {
        // Quits both worker threads that may still be alive. Runnables they already posted to the
        // UI Handlers are not removed by this.
        if (albumsWorkerThread != null) {
            albumsWorkerThread.quit();
        }

        if (albumsSQLiteWorkerThread != null) {
            albumsSQLiteWorkerThread.quit();
        }
        // The superclass call comes after the threads are stopped.
        super.onDestroy();

    }


}
