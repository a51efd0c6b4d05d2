/*
 * Shows the signed-in user's playlists in a grid and holds the requests that create, rename,
 * delete and fill playlists. Loading starts in onCreateView, which posts to getPlaylistsThread.
 * That worker thread posts back to a handler, which calls getPlaylists to send a Volley POST and
 * rebuild playlistModel, playlistAdapter and the grid from the reply. The static
 * AppController.PLAYLIST_AMENDED flag links the parts: the add, delete and rename tasks set it,
 * and the loaders clear it and may recreate the activity. The search view filters playlistModel by
 * name, and two 20-second watchdogs stop the spinners for the AsyncTask-based loaders.
 */
package com.dradelia.theplug.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.activities.NowPlayingActivity;
import com.dradelia.theplug.adapters.PlaylistAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.app.ThePlugWorkerThread;
import com.dradelia.theplug.databases.SQLite_Playlist;
import com.dradelia.theplug.helper.CustomWatcher;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Album;
import com.dradelia.theplug.models.Playlist;
import com.dradelia.theplug.models.Song;
import com.dradelia.theplug.utils.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment implements the swipe-to-refresh and search-text callbacks itself. It registers as
 * the refresh listener in onCreateView and as the query listener in onCreateOptionsMenu, so both
 * gestures end up in the methods below.
 */
public class FragmentPlaylists extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener
{
    //tag name and creating objects
    private String TAG = FragmentPlaylists.class.getSimpleName();

    //activity
    private Activity activity;

    //fragment root view
    View view;

    //playlist database
    SQLite_Playlist SQLiteHandlerPlaylist;
    SQLiteDatabase sqLitePlaylistDatabase;

    //create playlist adapter and model
    private PlaylistAdapter playlistAdapter;
    /**
     * Holds the full, unfiltered list from the last parsed reply and stays null until a reply has
     * been parsed. The search filter reads it and builds a new list each time. The watchdogs treat
     * null as "nothing loaded yet".
     */
    private ArrayList<Playlist> playlistModel;

    //create search view
    private SearchView playlistSearchView = null;

    /**
     * This key is passed to getPlaylists by the worker-thread fetch. It matches neither
     * RECREATE_KEY_VALUE nor MAIN_ACTIVITY, so a fetch with it never recreates the activity.
     * renamePlaylist compares against the same literal to decide on an in-place reload.
     */
    public static final String PLAYLIST_FRG_TAG  = "playlist_fragment";

    //Add Playlist Hint
    private TextView addPlaylistHint;

    //RecyclerView
    private RecyclerView playlistRecyclerView;

    //Thread Instantiation
    private Handler fragmentPlaylistUIHandler =  new Handler();
    /**
     * Both handlers are built with the no-argument constructor while the fragment is constructed,
     * so they post to that thread's looper. The worker threads hand their view updates back
     * through them instead of touching views themselves.
     */
    private Handler playlistsSQLiteUIHandler =  new Handler();
    /**
     * Replaced on every getPlaylistsThread call after the previous thread is quit. onDestroy quits
     * whichever one is current.
     */
    private ThePlugWorkerThread fragmentPlaylistWorkerThread;
    /**
     * Created anew inside each getPlaylistsASYNC run. onDestroy quits the most recent one.
     */
    private ThePlugWorkerThread playlistsSQLiteWorkerThread;

    // SWIPEREFRESHLAYOUT
    private SwipeRefreshLayout playlistsSwipeRefreshLayout;

    //TO SCREEN DECIDE THE GRID SIZE
    private int XLARGE = 5;
    /**
     * Column counts per screen-size bucket. setupScreen uses each count for both the grid layout
     * manager and its spacing decoration. Undefined sizes get the same count as extra-large.
     */
    private int UNDEFINED = 5;
    private int LARGE = 4;
    private int NORMAL = 3;
    private int SMALL = 2;

    /**
     * The spacing and includeEdge values are passed unchanged to every GridSpacingItemDecoration
     * that setupScreen creates, whatever the column count.
     */
    private int spacing = 10;
    private boolean includeEdge = true;
    //END TO SCREEN DECIDE THE GRID SIZE
    private RelativeLayout refreshLayout;
    /**
     * These are the retry panel's widgets. The image and the caption each call refreshGet when a
     * connection is available.
     */
    private ImageView refreshImage;
    private TextView refreshTV;
    /**
     * Set true by a Volley error, an unparsable reply or error 1 in getPlaylists1, and false by a
     * good reply. The watchdogs show the retry panel only when no model exists and this flag is
     * false, because the failure paths already set the panel themselves.
     */
    private boolean ERROR_FLAG = false;

    //RESETS THE ADAPTER WHEN A PLAYLIST BROADCAST ARRIVES
    private final BroadcastReceiver getPlaylistReceiver = new BroadcastReceiver()
    {
        // Rebuilds the adapter from the current model when one exists; otherwise it re-attaches
        // whatever adapter is already held, which may be null. It then shows a short confirmation
        // toast with the receiving context.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(playlistModel != null)
            {
                playlistAdapter = new PlaylistAdapter(activity, playlistModel);
            }
            playlistRecyclerView.setAdapter(playlistAdapter);
            AppController.showToastShort(context, "Playlist Broadcast Received");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // The options menu, with search, hashtag and refresh, is offered only to signed-in users.
        // A signed-out user gets no menu items from this fragment.
        if(AppController.session.isLoggedIn())
        {
            setHasOptionsMenu(true);
        }
        else
            {
                setHasOptionsMenu(false);
            }

        //Playlist database helper
        SQLiteHandlerPlaylist = new SQLite_Playlist(AppController.getAppContext());

        //GRAB PREFERENCES FROM PREFERENCE FILES
        AppController.prefCloseAddDialog = AppController.defaultSharedPrefs.getBoolean(getString(R.string.key_close_dialog_on_add), false);
    }

    /**
     * Starts a fresh worker thread whose single task posts two runnables to
     * fragmentPlaylistUIHandler. The connectivity check and getPlaylists therefore run on that
     * handler's thread, in post order. It is called from the initial post in onCreateView and from
     * the retry panel through refreshGet.
     */
    public void getPlaylistsThread()
    {
        // The old thread is quit before the field is overwritten, so it is not left running after
        // the new one replaces it.
        if(fragmentPlaylistWorkerThread != null)
        {
            fragmentPlaylistWorkerThread.quit();
        }
        //CREATE THREAD
        fragmentPlaylistWorkerThread = new ThePlugWorkerThread("playlistWorkerThread");

        Runnable task = new Runnable() {
            @Override
            public void run()
            {
                //FIRST POST
                fragmentPlaylistUIHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // A fetch needs both a connection and a signed-in session. Without a
                        // connection the user sees a yellow snackbar on the main activity layout
                        // instead.
                        if(AppController.isDataConnectionAvailable(activity))
                        {
                            if(AppController.session.isLoggedIn())
                            {
                                // Uses the signed-in AppController.USERID and PLAYLIST_FRG_TAG.
                                // This load never restarts the activity even when an amendment is
                                // pending, though a successful reply still clears the flag.
                                getPlaylists(activity, AppController.USERID, PLAYLIST_FRG_TAG);
                            }
                        }
                        else
                        {
                            AppController.showSnack(MainActivity.mainLayout, AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);
                        }
                    }
                });

                //SECOND POST
                fragmentPlaylistUIHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        //HERE THE SECOND TASK CAN GO IF ANY
                    }
                });
            }
        };
        // Each call quits the previous worker thread, makes a new one and stores it in the field.
        // prepareHandler is called after start, and the task is posted only after both.
        fragmentPlaylistWorkerThread.start();
        fragmentPlaylistWorkerThread.prepareHandler();
        fragmentPlaylistWorkerThread.postTask(task);
    }

    /**
     * Sends the playlist request and rebuilds the grid from the reply; Volley delivers both
     * callbacks on the main thread. key_value matters only when PLAYLIST_AMENDED is set:
     * RECREATE_KEY_VALUE or MAIN_ACTIVITY then makes a successful reply recreate the activity. For
     * example, onRefresh with the flag set passes RECREATE_KEY_VALUE: the list is rebuilt, the
     * flag is cleared, and the activity restarts.
     */
    public void getPlaylists(final Activity activity, final String user_id, final String key_value)
    {
        // An amended list shows the activity-wide progress bar, while a routine load shows the
        // swipe spinner instead. The success, parse-failure and network-failure paths below each
        // clear both indicators.
        if(AppController.PLAYLIST_AMENDED)
        {
            MainActivity.mainProgressBar.setVisibility(View.VISIBLE);
        }
        else
            {
                if(playlistsSwipeRefreshLayout != null)
                {
                    playlistsSwipeRefreshLayout.setRefreshing(true);
                }
            }

        // Hides the retry panel while the request is in flight. Both failure paths make it visible
        // again.
        if(refreshLayout != null)
        {
            refreshLayout.setVisibility(View.GONE);
        }

        StringRequest postRequest = new StringRequest(Request.Method.POST, AppController.FunctionsURL,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    // Stops both indicators and clears ERROR_FLAG before parsing, so a parse
                    // failure in the catch must set the flag and show the panel again itself.
                    MainActivity.mainProgressBar.setVisibility(View.GONE);
                    if(playlistsSwipeRefreshLayout != null)
                    {
                        playlistsSwipeRefreshLayout.setRefreshing(false);
                    }
                    if(refreshLayout != null)
                    {
                        refreshLayout.setVisibility(View.GONE);
                    }
                    ERROR_FLAG = false;
                    try
                    {
                        ThePlugLog.e(TAG, response);
                        JSONObject jsonResponse = new JSONObject(response);

                        // optJSONArray yields null when the key is missing or is not an array. The
                        // else branch treats that as "no playlists yet": it shows the add-playlist
                        // hint rather than an error and keeps the old model.
                        JSONArray posts = jsonResponse.optJSONArray(AppController.getAppContext().getString(R.string.playlists));
                        if(posts != null)
                        {
                            if(addPlaylistHint != null)
                            {
                                addPlaylistHint.setVisibility(View.GONE);
                            }
                            // A fresh list replaces the model, so the filter and the adapter see
                            // exactly this reply. Fields are read with the opt getters, so a
                            // missing field becomes 0 or an empty string instead of throwing.
                            playlistModel = new ArrayList<>();

                            for (int i = 0; i < posts.length(); i++)
                            {
                                // getJSONObject throws if an entry is not an object. That abandons
                                // the rebuild through the catch below and leaves playlistModel
                                // holding the entries read so far.
                                JSONObject object = posts.getJSONObject(i);
                                Playlist playlist = new Playlist();
                                playlist.setId(object.optInt(AppController.getAppContext().getString(R.string.id)));
                                playlist.setPlaylist_name(object.optString(AppController.getAppContext().getString(R.string.playlist_name)));
                                playlist.setPlaylist_type_id(object.optInt(AppController.getAppContext().getString(R.string.playlist_type_id)));
                                playlist.setUser_id(object.optString(AppController.getAppContext().getString(R.string.user_id)));
                                playlist.setItem_count(object.optInt(AppController.getAppContext().getString(R.string.item_count)));
                                playlist.setCreated_at(object.optString(AppController.getAppContext().getString(R.string.created_at)));
                                playlist.setUpdated_at(object.optString(AppController.getAppContext().getString(R.string.updated_at)));
                                playlist.setPlaylist_type_name(object.optString(AppController.getAppContext().getString(R.string.playlist_type_name)));
                                playlistModel.add(playlist);
                            }
                            // The adapter is rebuilt on every reply that has an array, but it is
                            // attached only when the grid exists. With the hashtag layout inflated
                            // there is no grid, and the new adapter just stays in the field.
                            playlistAdapter = new PlaylistAdapter(activity, playlistModel);
                            if(playlistRecyclerView != null)
                            {
                                playlistRecyclerView.setAdapter(playlistAdapter);
                            }

                            // Clearing the flag first stops later setUserVisibleHint and onRefresh
                            // calls from reloading again. It also makes the next load show the
                            // swipe spinner rather than the main progress bar.
                            if(AppController.PLAYLIST_AMENDED)
                            {
                                //CHANGE THE VALUE BACK TO FALSE
                                AppController.PLAYLIST_AMENDED = false;

                                MainActivity.mainProgressBar.setVisibility(View.GONE);

                                // Only these two keys restart the activity, and only when an
                                // activity was passed in. PLAYLIST_FRG_TAG and every other key
                                // just keep the rebuilt grid.
                                if(activity != null && (key_value.equalsIgnoreCase("RECREATE_KEY_VALUE") || key_value.equalsIgnoreCase("MAIN_ACTIVITY")))
                                {
                                    //CHANGE THE VALUE BACK TO FALSE
                                    AppController.PLAYLIST_AMENDED = false;
                                    activity.recreate();
                                }
                            }
                        }
                        else
                            {
                                if(addPlaylistHint != null)
                                {
                                    addPlaylistHint.setVisibility(View.VISIBLE);
                                }
                            }
                    }
                    catch (JSONException e)
                    {
                        // A reply that is not a JSON object, or that has a malformed entry, lands
                        // here. The error flag is set, the indicators stop, the retry panel
                        // appears and a toast reports the error.
                        e.printStackTrace();
                        ERROR_FLAG = true;
                        MainActivity.mainProgressBar.setVisibility(View.GONE);
                        if(playlistsSwipeRefreshLayout != null)
                        {
                            playlistsSwipeRefreshLayout.setRefreshing(false);
                        }
                        if(refreshLayout != null)
                        {
                            refreshLayout.setVisibility(View.VISIBLE);
                        }
                        AppController.showToastShort(activity, AppController.getAppContext().getString(R.string.error_occurred));
                    }
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // A network or server failure shows the retry panel. The no-data toast appears
                    // only while a connection exists, so losing the network mid-request leaves
                    // just the panel.
                    error.printStackTrace();
                    ERROR_FLAG = true;
                    MainActivity.mainProgressBar.setVisibility(View.GONE);
                    if(playlistsSwipeRefreshLayout != null)
                    {
                        playlistsSwipeRefreshLayout.setRefreshing(false);
                    }
                    if(refreshLayout != null)
                    {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                    if(AppController.isDataConnectionAvailable(activity))
                    {
                        AppController.showToastShort(activity, AppController.getAppContext().getString(R.string.no_data));
                    }
                }
            })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // The POST body names the request with tag=getplaylists and scopes it with the
                // given user_id. It is sent to AppController.FunctionsURL through the shared
                // request queue.
                Map<String, String> params = new HashMap<>();
                params.put("tag", "getplaylists");
                params.put("user_id", user_id);
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(postRequest);
    }

    //=============================================================================================METHOD: GETPLAYLISTS

    // PROCESS: ASYNC TASK TO GET ONLINE PLAYLISTS
    public void getPlaylists1(final Activity activity, final String user_id, final String key_value)
    {
        //############################################################################### CLASS: AsyncTask

        class ProcessPlaylists extends AsyncTask<String, String, JSONObject>
        {
            /**
             * getPlaylists1 is the AsyncTask route to the same data. onPreExecute shows the
             * indicator as getPlaylists does, and doInBackground calls Functions.getPlaylists off
             * the main thread. A success result is handed on as text to getPlaylistsASYNC, which
             * parses it and rebuilds the grid.
             */
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                if(AppController.PLAYLIST_AMENDED)
                {
                    MainActivity.mainProgressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    if(playlistsSwipeRefreshLayout != null)
                    {
                        playlistsSwipeRefreshLayout.setRefreshing(true);
                    }
                }

                if(refreshLayout != null)
                {
                    refreshLayout.setVisibility(View.GONE);
                }
            }

            @Override
            protected JSONObject doInBackground(String... args)
            {
                // This is a blocking call on the AsyncTask background thread. A null result skips
                // all of onPostExecute, which leaves the spinner for the watchdog to stop.
                Functions userFunction = new Functions();
                JSONObject jsonObject = userFunction.getPlaylists(user_id);
                return jsonObject;
            }

            @Override
            protected void onPostExecute(JSONObject json)
            {
                try
                {
                    if (json != null)
                    {
                        // getString throws when a key is missing, so both "success" and "error"
                        // must be present. If either is absent, the catch only prints the trace
                        // and no indicator changes.
                        if (json.getString("success") != null)
                        {
                            String res = json.getString("success");
                            String red = json.getString("error");

                            // Both values are parsed as integer text. Success "1" goes on to
                            // getPlaylistsASYNC, and otherwise error "1" marks a failure. Any
                            // other pair, such as success 0 with error 0, changes nothing, and the
                            // watchdog stops the spinner after 20 seconds.
                            if (Integer.parseInt(res) == 1)
                            {
                                ERROR_FLAG = false;
                                if(addPlaylistHint != null)
                                {
                                    addPlaylistHint.setVisibility(View.GONE);
                                }
                                // With album caching on, the swipe spinner stops here. Otherwise
                                // it stays on until the second post in getPlaylistsASYNC or a
                                // watchdog stops it.
                                if(AppController.prefCacheAlbums)
                                {
                                    if(playlistsSwipeRefreshLayout != null)
                                    {
                                        playlistsSwipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                                getPlaylistsASYNC(activity, json.toString(), key_value);
                            }
                            else if (Integer.parseInt(red) == 1)
                            {
                                // The failure branch sets ERROR_FLAG so the watchdog leaves the
                                // panels alone. It shows the add-playlist hint when that view
                                // exists and falls back to the retry panel only when there is no
                                // hint view.
                                if(AppController.PLAYLIST_AMENDED)
                                {
                                    MainActivity.mainProgressBar.setVisibility(View.GONE);
                                }
                                ERROR_FLAG = true;
                                if(playlistsSwipeRefreshLayout != null)
                                {
                                    playlistsSwipeRefreshLayout.setRefreshing(false);
                                }
                                if(addPlaylistHint != null)
                                {
                                    addPlaylistHint.setVisibility(View.VISIBLE);
                                }
                                else
                                    {
                                        if(refreshLayout != null)
                                        {
                                            refreshLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // The watchdog handler below is created on the calling thread, so its check runs there 20
        // seconds after the task was started.
        final ProcessPlaylists processPlaylists = new ProcessPlaylists();
        processPlaylists.execute();

        //HANDLE AN ASYNCTASK THAT GETS HUNG OR TAKES MUCH TIME TO WORK
        Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The watchdog fires 20 seconds after the start whatever the outcome. It cancels
                // the task with interruption only if it is still running and hides the main
                // progress bar if an amendment is pending. It shows the retry panel when nothing
                // has ever loaded and no failure was recorded, then stops the swipe spinner.
                // Example: a request still hanging at 20 s is cancelled; playlistModel is still
                // null and ERROR_FLAG is false, so the retry panel appears.
                if(processPlaylists.getStatus() == AsyncTask.Status.RUNNING)
                {
                    //HANDLE IT. BECAUSE IT'S HUNG
                    processPlaylists.cancel(true);
                }

                if(AppController.PLAYLIST_AMENDED)
                {
                    MainActivity.mainProgressBar.setVisibility(View.GONE);
                }

                if(playlistModel == null && ERROR_FLAG == false)
                {
                    if(refreshLayout != null)
                    {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                }

                if(playlistsSwipeRefreshLayout != null)
                {
                    playlistsSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        //HAVE A LISTENER THAT LISTENS TO THE ASYNCMTASK TILL 20 SECONDS AND THEN HANDLES IT
        handler.postDelayed(runnable, 20000);
    }

    // PROCESS: ASYNC TASK FOR HANDLING SQLITE PLAYLIST
    public void getPlaylistsASYNC(final Activity activity, final String result, final String key_value)
    {
        //############################################################################### CLASS: AsyncTask

        class ProcessPlaylistsResult extends AsyncTask<String, Integer, Void>
        {
            String mTAG = "PlaylistsASYNCAsyncTask";
            @Override
            protected void onPreExecute() {}

            /**
             * doInBackground does no parsing itself. It starts playlistsSQLiteWorkerThread and
             * returns, and that thread's task posts two runnables to playlistsSQLiteUIHandler. The
             * first parses result into a new playlistModel and the second updates the flag,
             * indicators and adapter. Because both go to the same handler, they run in that order,
             * so the adapter is built from whatever list the first post left.
             */
            @Override
            protected Void doInBackground(String... args)
            {
                //CREATE THREAD
                playlistsSQLiteWorkerThread = new ThePlugWorkerThread("playlistsSQLiteWorkerThread");
                Runnable task = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //FIRST POST
                        playlistsSQLiteUIHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // result is the JSON text that getPlaylists1 received. Parsing
                                    // it again here is where this route actually rebuilds the
                                    // model.
                                    JSONObject response = new JSONObject(result);

                                    JSONArray posts = response.optJSONArray(AppController.getAppContext().getString(R.string.playlists));

                                    // Unlike getPlaylists, this replaces the model before checking
                                    // for the array. A reply without a playlists array leaves an
                                    // empty list rather than the old one, and since the model is
                                    // no longer null the watchdog will not show the retry panel
                                    // for it.
                                    playlistModel = new ArrayList<>();

                                    if(posts != null)
                                    {
                                        for (int i = 0; i < posts.length(); i++) {

                                            JSONObject object = posts.getJSONObject(i);
                                            Playlist playlist = new Playlist();

                                            playlist.setId(object.optInt(AppController.getAppContext().getString(R.string.id)));
                                            playlist.setPlaylist_name(object.optString(AppController.getAppContext().getString(R.string.playlist_name)));
                                            playlist.setPlaylist_type_id(object.optInt(AppController.getAppContext().getString(R.string.playlist_type_id)));
                                            playlist.setUser_id(object.optString(AppController.getAppContext().getString(R.string.user_id)));
                                            playlist.setItem_count(object.optInt(AppController.getAppContext().getString(R.string.item_count)));
                                            playlist.setCreated_at(object.optString(AppController.getAppContext().getString(R.string.created_at)));
                                            playlist.setUpdated_at(object.optString(AppController.getAppContext().getString(R.string.updated_at)));
                                            playlist.setPlaylist_type_name(object.optString(AppController.getAppContext().getString(R.string.playlist_type_name)));

                                            playlistModel.add(playlist);
                                        }
                                    }

                                }
                                catch (JSONException e)
                                {
                                    // A malformed entry stops the loop here and keeps the entries
                                    // read so far. The second post still runs and displays them.
                                    e.printStackTrace();
                                }
                            }
                        });

                        //SECOND POST
                        playlistsSQLiteUIHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                // Amendment handling matches getPlaylists: the flag is cleared and
                                // the main progress bar hidden. The activity is recreated only for
                                // RECREATE_KEY_VALUE or MAIN_ACTIVITY when an activity was passed
                                // in.
                                if (AppController.PLAYLIST_AMENDED)
                                {
                                    //CHANGE THE VALUE BACK TO FALSE
                                    AppController.PLAYLIST_AMENDED = false;

                                    MainActivity.mainProgressBar.setVisibility(View.GONE);

                                    if (activity != null && (key_value.equalsIgnoreCase("RECREATE_KEY_VALUE") || key_value.equalsIgnoreCase("MAIN_ACTIVITY")))
                                    {
                                        //CHANGE THE VALUE BACK TO FALSE
                                        AppController.PLAYLIST_AMENDED = false;
                                        activity.recreate();
                                    }
                                }
                                if (playlistsSwipeRefreshLayout != null)
                                {
                                    playlistsSwipeRefreshLayout.setRefreshing(false);
                                }
                                if(refreshLayout != null)
                                {
                                    refreshLayout.setVisibility(View.GONE);
                                }
                                // A null model keeps the previous adapter. Attaching it still
                                // needs the grid view to exist.
                                if (playlistModel != null)
                                {
                                    playlistAdapter = new PlaylistAdapter(activity, playlistModel);
                                }
                                if (playlistRecyclerView != null)
                                {
                                    playlistRecyclerView.setAdapter(playlistAdapter);
                                }

                            }
                        });

                    }
                };
                playlistsSQLiteWorkerThread.start();
                playlistsSQLiteWorkerThread.prepareHandler();
                playlistsSQLiteWorkerThread.postTask(task);
                ////////////////END OF THREAD////////////////////////////////////////////////////////////////
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress)
            {
            }
            @Override
            protected void onPostExecute(Void unused)
            {
            }
        }
        final ProcessPlaylistsResult processPlaylistsResult = new ProcessPlaylistsResult();
        processPlaylistsResult.execute();

        //HANDLE AN ASYNCTASK THAT GETS HUNG OR TAKES MUCH TIME TO WORK
        Handler handler = new Handler();
        // This is the same 20-second watchdog as in getPlaylists1, minus the main progress bar
        // step. The retry panel shows only if playlistModel is still null, meaning neither an
        // earlier load nor the first post has set it.
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(processPlaylistsResult.getStatus() == AsyncTask.Status.RUNNING)
                {
                    //HANDLE IT. BECAUSE IT'S HUNG
                    processPlaylistsResult.cancel(true);
                }
                if(playlistModel == null && ERROR_FLAG == false)
                {
                    if(refreshLayout != null)
                    {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                }
                if(playlistsSwipeRefreshLayout != null)
                {
                    playlistsSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        //HAVE A LISTENER THAT LISTENS TO THE ASYNCMTASK TILL 20 SECONDS AND THEN HANDLES IT
        handler.postDelayed(runnable, 20000);
    }
    //END OF PROCESS: ASYNC TASK FOR HANDLING SQLITE PLAYLISTS
    //=============================================================================================METHOD: GETPLAYLISTSASYNC

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        activity = getActivity();

        boolean ad_free = AppController.defaultSharedPrefs.getBoolean(activity.getString(R.string.key_adfree),false);

        // The two literals are identical, so this test reduces to !ad_free. In that case only the
        // hashtag layout is built. The grid, spinner, hint and retry fields stay unset, and the
        // null checks in the load paths skip their view updates.
        if(!ad_free && "#ThePlug".equalsIgnoreCase("#ThePlug"))
        {
            view = inflater.inflate(R.layout.hashtag, container, false);
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.hashtag_layout);

            ImageView hashtagImage = (ImageView) view.findViewById(R.id.hashtag_imgView);
            TextView hashtagTV = (TextView) view.findViewById(R.id.hashtag_tv);

            // The image and the text behave the same way: a signed-in user is taken to the hashtag
            // screen, and anyone else gets the login dialog.
            hashtagImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(AppController.session.isLoggedIn())
                    {
                        AppController.launchHashtag(activity);
                    }
                    else
                    {
                        AppController.loginDialog(activity);
                    }
                }
            });

            hashtagTV.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(AppController.session.isLoggedIn())
                    {
                        AppController.launchHashtag(activity);
                    }
                    else
                    {
                        AppController.loginDialog(activity);
                    }
                }
            });
        }
        else
            {
                // Only this branch wires the hint, the grid, the swipe spinner and the retry
                // panel, and it does so before the first fetch is posted.
                view = inflater.inflate(R.layout.fragment_playlists, container, false);

                addPlaylistHint = (TextView) view.findViewById(R.id.add_playlist_hint);
                // The hint stays hidden until a reply arrives without a playlists array.
                addPlaylistHint.setVisibility(View.GONE);

                //RecyclerView Playlist
                playlistRecyclerView = (RecyclerView) view.findViewById(R.id.playlist_recycler_view);

                //SETUP EACH SCREEN
                setupScreen();

                playlistRecyclerView.setItemAnimator(new DefaultItemAnimator());
                //CLOSE KEYBOARD OR HIDE WHEN USER INTERACTS WITH THE RECYCLERVIEW
                playlistRecyclerView.setOnTouchListener(new View.OnTouchListener()
                {
                    // Returns false so the touch still reaches the grid for scrolling and item
                    // clicks. The listener's only effect is closing the keyboard.
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        AppController.closeKeyboard(activity);
                        return false;
                    }
                });

                //Swipe Refresh
                playlistsSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.playlist_fragment_SwipeRefresh);
                playlistsSwipeRefreshLayout.setOnRefreshListener(this);

                // Posting to the spinner's view defers the first fetch until after onCreateView
                // returns and the view is attached. The spinner is turned on just before
                // getPlaylistsThread, so loading is visible across the worker-thread hop.
                playlistsSwipeRefreshLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (playlistsSwipeRefreshLayout != null)
                        {
                            playlistsSwipeRefreshLayout.setRefreshing(true);
                        }
                        getPlaylistsThread();
                    }
                });

                refreshLayout = (RelativeLayout) view.findViewById(R.id.refresh_playlist_layout);
                // The retry panel starts hidden. Failures and watchdogs reveal it.
                refreshLayout.setVisibility(View.GONE);
                refreshImage = (ImageView) view.findViewById(R.id.playlist_refresh_imgView);
                refreshTV = (TextView) view.findViewById(R.id.playlist_retry_tv);

                // Retry re-runs the worker-thread fetch through refreshGet when online. Offline, a
                // yellow snackbar on the main activity layout says that a network is required.
                refreshImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(AppController.isDataConnectionAvailable(activity))
                        {
                            refreshGet();
                        }
                        else
                            {
                                AppController.showSnack(MainActivity.mainLayout, AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);
                            }
                    }
                });

                // This listener matches the retry image's, so tapping either the icon or its
                // caption retries.
                refreshTV.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(AppController.isDataConnectionAvailable(activity))
                        {
                            refreshGet();
                        }
                        else
                            {
                                AppController.showSnack(MainActivity.mainLayout, AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);
                            }
                    }
                });
            }

        return view;
    }

    /**
     * Picks the column count from the configuration's screen-size bucket and applies it to both
     * the staggered grid and its spacing decoration, so the two agree. It runs once per inflation
     * of the playlist layout. addItemDecoration adds rather than replaces, so a second call on the
     * same grid would stack the spacing.
     */
    public void setupScreen()
    {
        //TO SCREEN DECIDE THE GRID SIZE
        //Determine screen size
        //Type of Android device on which your app is running.
        //We switch on screenSize and run code specific to each one
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Column count by size bucket: small 2, normal 3, large 4, xlarge 5, undefined 5, any
        // other 3. A normal phone therefore shows 3 columns.
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                {
                    playlistRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(LARGE, StaggeredGridLayoutManager.VERTICAL));
                    playlistRecyclerView.addItemDecoration(new GridSpacingItemDecoration(LARGE, spacing, includeEdge));
                } break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                {
                    playlistRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(NORMAL, StaggeredGridLayoutManager.VERTICAL));
                    playlistRecyclerView.addItemDecoration(new GridSpacingItemDecoration(NORMAL, spacing, includeEdge));
                } break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                {
                    playlistRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(SMALL, StaggeredGridLayoutManager.VERTICAL));
                    playlistRecyclerView.addItemDecoration(new GridSpacingItemDecoration(SMALL, spacing, includeEdge));
                } break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                {
                    playlistRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(XLARGE, StaggeredGridLayoutManager.VERTICAL));
                    playlistRecyclerView.addItemDecoration(new GridSpacingItemDecoration(XLARGE, spacing, includeEdge));
                } break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                {
                    playlistRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(UNDEFINED, StaggeredGridLayoutManager.VERTICAL));
                    playlistRecyclerView.addItemDecoration(new GridSpacingItemDecoration(UNDEFINED, spacing, includeEdge));
                } break;
            // Any bucket value not listed above falls back to the normal count of 3 columns.
            default:
                {
                    playlistRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(NORMAL, StaggeredGridLayoutManager.VERTICAL));
                    playlistRecyclerView.addItemDecoration(new GridSpacingItemDecoration(NORMAL, spacing, includeEdge));
                }
        }
        //END TO SCREEN DECIDE THE GRID SIZE
    }

    /**
     * Pull-to-refresh reloads only when a connection exists and PLAYLIST_AMENDED is set; otherwise
     * the gesture does nothing. The reload uses RECREATE_KEY_VALUE, so a successful reply restarts
     * the activity. The spinner is stopped right away in every case, because an amended load shows
     * the main progress bar instead.
     */
    @Override
    public void onRefresh()
    {
        if(AppController.isDataConnectionAvailable(activity))
        {
            if(AppController.PLAYLIST_AMENDED)
            {
                getPlaylists(activity, AppController.USERID, "RECREATE_KEY_VALUE");
            }
        }
        if(playlistsSwipeRefreshLayout !=null)
        {
            playlistsSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The retry panel enters here. It delegates to getPlaylistsThread, so a retry goes through the
     * same connectivity and sign-in checks as the first load.
     */
    private void refreshGet()
    {
        getPlaylistsThread();
    }

    /**
     * When the host marks this fragment visible and an amendment is pending, it reloads with
     * RECREATE_KEY_VALUE, so a change made elsewhere restarts the activity once the reply arrives.
     * If this runs before onCreate has set activity, getPlaylists receives null and its null check
     * skips the restart.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && AppController.PLAYLIST_AMENDED)
        {
            getPlaylists(activity, AppController.USERID, "RECREATE_KEY_VALUE");
        }
    }

    /**
     * Builds the main menu each time the host asks. The hashtag action is hidden for ad-free
     * users, the search view gets this fragment as its query listener, and the soft keyboard is
     * closed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_main, menu);

        //GET THE MENU ITEMS
        MenuItem hashtag = menu.findItem(R.id.action_hashtag);

        boolean ad_free = AppController.defaultSharedPrefs.getBoolean(activity.getString(R.string.key_adfree),false);

        // Because the literals match, only ad_free hides the hashtag item. This mirrors the layout
        // choice in onCreateView.
        if(ad_free || !"#ThePlug".equalsIgnoreCase("#ThePlug"))
        {
            hashtag.setVisible(false);
        }

        //Associate searchable configuration with the SearchView
        MenuItem search = menu.findItem(R.id.action_search);
        // getActionView needs the menu item to declare a SearchView action view. The listener is
        // set here so that typing filters this fragment's grid.
        playlistSearchView = (SearchView) search.getActionView();
        playlistSearchView.setOnQueryTextListener(this);
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        if (playlistSearchView != null)
        {
            playlistSearchView.setQueryHint(AppController.getAppContext().getString(R.string.filter_search_playlist_hint));
            playlistSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            // Expanding, emptying the query and then collapsing leaves the search closed and empty
            // each time the menu is rebuilt, with its focus cleared.
            playlistSearchView.setIconified(false);
            playlistSearchView.setQuery("", false);
            playlistSearchView.clearFocus();
            playlistSearchView.onActionViewCollapsed();
        }

        //CLOSE SOFT KEYBOARD
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through a window token, which only exists when some view has
        // focus; hence the null check.
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null)
        {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Filters from the full playlistModel on every keystroke, so deleting characters widens the
     * results again. An empty query matches every playlist, because every string contains the
     * empty string. It returns true to mark the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {

        if(playlistModel != null)
        {
            final ArrayList<Playlist> filteredModelList = filter(playlistModel, newText);

            if (playlistAdapter != null)
            {
                playlistAdapter.setFilter(filteredModelList);
            }
        }

        return true;
    }

    /**
     * Submitting leaves the grid: it opens AlbumSongsActivity as a song search. The search-key
     * string is used as both the extra's name and its value, and the text goes under
     * SearchManager.QUERY. Returning false lets the SearchView also run its default submit action.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        //PERFORM SOME SEARCH
        Intent songSearch = new Intent(activity, AlbumSongsActivity.class);
        songSearch.putExtra(AppController.getAppContext().getString(R.string.search_song_key), AppController.getAppContext().getString(R.string.search_song_key));
        songSearch.putExtra(SearchManager.QUERY, query);
        startActivity(songSearch);
        return false;
    }

    /**
     * A case-insensitive substring match on playlist names that keeps the model's order. Example:
     * the query "Ro" becomes "ro" and keeps "Road Trip" and "Retro" but drops "Chill". Names
     * parsed here come from optString, which gives an empty string rather than null for a missing
     * field.
     */
    private ArrayList<Playlist> filter(ArrayList<Playlist> models, String query) {
        final String s = query.toLowerCase();

        final ArrayList<Playlist> filteredModelList = new ArrayList<Playlist>();
        for (Playlist model : models) {
            final String text = model.getPlaylist_name().toLowerCase();
            if (text.contains(s)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Refresh recreates the whole activity when online, which rebuilds this fragment and reloads
     * from the server. Offline it only shows the snackbar. Every item is still passed to the
     * superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // action with ID action_refresh was selected
            case R.id.action_refresh:
                if(AppController.isDataConnectionAvailable(activity))
                {
                    activity.recreate();
                }
                else
                {
                    AppController.showSnack(MainActivity.mainLayout, AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Quits whichever worker threads have been created before the fragment's own teardown.
     */
    @Override
    public void onDestroy()
    {
        if(fragmentPlaylistWorkerThread != null)
        {
            fragmentPlaylistWorkerThread.quit();
        }
        if(playlistsSQLiteWorkerThread != null)
        {
            playlistsSQLiteWorkerThread.quit();
        }
        super.onDestroy();
    }




    /**
     * Adds item id to playlist playlist_id on a background AsyncTask, then updates local state on
     * success. PLAYLIST_AMENDED is set so this list reloads when next shown or refreshed, and a
     * song is recorded as a favourite for the recognised adapter keys. The add-to-playlist dialog
     * closes if the user has chosen that. It reads none of this fragment's views, so other screens
     * can call it with their own activity and progress bar.
     */
    public void addToPlaylist(final Activity activity, final String name, final String user_id, final int id, final int playlist_id, final int playlist_type_id, final int position, final String key_value, final String playlist_name, final ArrayList<Song> songList, final ProgressBar progressBar)
    {
        //############################################################################### CLASS: AsyncTask

        class AddPlaylist extends AsyncTask<String, String, JSONObject>
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                if(progressBar != null)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected JSONObject doInBackground(String... args)
            {
                Functions userFunction = new Functions();
                // This is a blocking call on the background thread. Its JSON result is examined
                // only in onPostExecute, back on the main thread.
                JSONObject jsonObject = userFunction.addToPlaylist(user_id, String.valueOf(id), String.valueOf(playlist_id), String.valueOf(playlist_type_id));

                return jsonObject;
            }

            @Override
            protected void onPostExecute(JSONObject json)
            {
                try
                {
                    if (json != null)
                    {
                        // success and error are both read before branching, so a reply missing
                        // either key ends in the catch, which only prints the trace. The values
                        // are integer text: success 1 is an add, error 1 means the item is already
                        // present, error 2 a failed add, and any other value is ignored.
                        if (json.getString("success") != null)
                        {
                            String res = json.getString("success");
                            String red = json.getString("error");

                            if (Integer.parseInt(res) == 1)
                            {
                                AppController.PLAYLIST_AMENDED = true;

                                if(progressBar != null)
                                {
                                    progressBar.setVisibility(View.GONE);
                                }

                                // The toast text is the item name, blank_space, add_to_space and
                                // the playlist name joined in that order.
                                AppController.showToastShort(activity, name + AppController.getAppContext().getString(R.string.blank_space) + AppController.getAppContext().getString(R.string.add_to_space) + playlist_name);

                                // Only song additions touch favourites. For the listed keys,
                                // position must index songList; an unlisted key changes no
                                // favourite.
                                if(playlist_type_id == AppController.PlaylistTypeID_SONG)
                                {
                                    /**
                                     * WHEN A SONG IS ADDED TO A PLAYLIST, WE WANT TO INDICATE THAT THE SONG IS A FAVOURITE
                                     */
                                    if (key_value.equalsIgnoreCase("SONG_LIST_ADAPTER"))
                                    {
                                        AppController.thePlugSharedPrefs.addFavourite(AppController.getAppContext(), songList.get(position));
                                    }
                                    else
                                    if (key_value.equalsIgnoreCase("FAV_LIST_ADAPTER"))
                                    {
                                        AppController.thePlugSharedPrefs.addFavourite(AppController.getAppContext(), songList.get(position));
                                    }
                                    else
                                    if (key_value.equalsIgnoreCase("SEARCH_LIST_ADAPTER"))
                                    {
                                        AppController.thePlugSharedPrefs.addFavourite(AppController.getAppContext(), songList.get(position));
                                    }
                                    else
                                    if (key_value.equalsIgnoreCase("SONGS_PLAYLIST_ADAPTER"))
                                    {
                                        AppController.thePlugSharedPrefs.addFavourite(AppController.getAppContext(), songList.get(position));
                                    }
                                    else
                                    if (key_value.equalsIgnoreCase("NOW_PLAYING_ADAPTER"))
                                    {
                                        AppController.thePlugSharedPrefs.addFavourite(AppController.getAppContext(), songList.get(position));
                                        // When it exists, the now-playing screen's static adapter
                                        // is told to redraw after the favourite is recorded.
                                        if (NowPlayingActivity.nowPlayingAdapter != null)
                                        {
                                            NowPlayingActivity.nowPlayingAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    // notifyAdapter runs on a newly constructed AlbumSongsActivity
                                    // object after every song addition.
                                    AlbumSongsActivity abs = new AlbumSongsActivity();
                                    abs.notifyAdapter();
                                }
                                // The cast requires activity to be a support FragmentActivity. The
                                // dialog tagged dialog_fragment_playlist is dismissed only when
                                // the close-on-add preference read in onCreate is on; otherwise it
                                // stays open for further adds.
                                android.support.v4.app.FragmentActivity activityFrag = (android.support.v4.app.FragmentActivity)activity;
                                android.support.v4.app.Fragment prev = activityFrag.getSupportFragmentManager().findFragmentByTag("dialog_fragment_playlist");
                                if (prev != null && AppController.prefCloseAddDialog)
                                {
                                    android.support.v4.app.DialogFragment df = (android.support.v4.app.DialogFragment) prev;
                                    df.dismiss();
                                }
                            }
                            else
                                if (Integer.parseInt(red) == 1)
                                {
                                    if(progressBar != null)
                                    {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    AppController.showToastShort(AppController.getAppContext(), AppController.getAppContext().getString(R.string.already_in_playlist));
                                }
                                else
                                    if(Integer.parseInt(red) == 2)
                                    {
                                        if(progressBar != null)
                                        {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                        AppController.showToastShort(AppController.getAppContext(), AppController.getAppContext().getString(R.string.error_adding_playlist));
                                    }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        final AddPlaylist addPlaylist = new AddPlaylist();
        addPlaylist.execute();
    }
    //=============================================================================================METHOD: ADDTOPLAYLIST

    public void deleteFromPlaylist(final Activity activity, final String name, final String user_id, final int id, final int playlist_id, final int playlist_type_id, final int position, final String key_value, final String playlist_name, final ArrayList<Song> songList, final ArrayList<Album> albumList)
    {
        //############################################################################### CLASS: AsyncTask

        class DeletePlaylist extends AsyncTask<String, String, JSONObject>
        {
            /**
             * deleteFromPlaylist mirrors addToPlaylist, without a progress bar. A background call
             * removes the item; on success PLAYLIST_AMENDED is set, a toast names the item and the
             * playlist, and the calling screen's list reloads according to key_value.
             */
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected JSONObject doInBackground(String... args)
            {
                Functions userFunction = new Functions();
                JSONObject jsonObject = userFunction.deleteFromPlaylist(user_id, String.valueOf(id), String.valueOf(playlist_id), String.valueOf(playlist_type_id));

                return jsonObject;
            }

            @Override
            protected void onPostExecute(JSONObject json)
            {
                try
                {
                    if (json != null)
                    {
                        if (json.getString("success") != null)
                        {
                            String res = json.getString("success");
                            String red = json.getString("error");

                            if (Integer.parseInt(res) == 1)
                            {
                                AppController.PLAYLIST_AMENDED = true;

                                AppController.showToastShort(AppController.getAppContext(), name + AppController.getAppContext().getString(R.string.blank_space) + AppController.getAppContext().getString(R.string.removed_from_space) + playlist_name);

                                // For songs, the favourite mark is removed for the four song keys.
                                // The favourites and playlist-song screens also start a reload
                                // through new fragment instances. NOW_PLAYING_ADAPTER and any
                                // other key change no favourite on removal.
                                if(playlist_type_id == AppController.PlaylistTypeID_SONG)
                                {
                                    /**
                                     * WHEN A SONG IS DELETED FROM A PLAYLIST, WE WANT TO INDICATE THAT THE SONG IS NO LONGER A FAVOURITE
                                     */
                                    if (key_value.equalsIgnoreCase("SONG_LIST_ADAPTER"))
                                    {
                                        AppController.thePlugSharedPrefs.removeFavourite(AppController.getAppContext(), songList.get(position));
                                    }
                                    else
                                    if (key_value.equalsIgnoreCase("FAV_LIST_ADAPTER"))
                                    {
                                        // getFavSongs is called with the passed activity on a
                                        // newly constructed FragmentProfileFavouriteList, before
                                        // the favourite is removed locally.
                                        FragmentProfileFavouriteList playlistFav = new FragmentProfileFavouriteList();
                                        playlistFav.getFavSongs(activity);
                                        AppController.thePlugSharedPrefs.removeFavourite(AppController.getAppContext(), songList.get(position));
                                    }
                                    else
                                    if (key_value.equalsIgnoreCase("SEARCH_LIST_ADAPTER"))
                                    {
                                        AppController.thePlugSharedPrefs.removeFavourite(AppController.getAppContext(), songList.get(position));
                                    }
                                    else
                                    if (key_value.equalsIgnoreCase("SONGS_PLAYLIST_ADAPTER"))
                                    {
                                        // Reloads the songs of playlist_id with the app_controller
                                        // key through a new FragmentPlaylistSongs, then drops the
                                        // favourite.
                                        FragmentPlaylistSongs playlistSongs = new FragmentPlaylistSongs();
                                        playlistSongs.getSongsPlaylist(activity, user_id, playlist_id, "app_controller");
                                        AppController.thePlugSharedPrefs.removeFavourite(AppController.getAppContext(), songList.get(position));
                                    }

                                }
                                else
                                if(playlist_type_id == AppController.PlaylistTypeID_ALBUM)
                                {


                                    // For album playlists only the playlist-albums screen reloads.
                                    // No favourite state is kept for albums in this method.
                                    if(key_value.equalsIgnoreCase("PLAYLIST_ALBUM_ADAPTER"))
                                    {
                                        FragmentPlaylistAlbums playlistAlbums = new FragmentPlaylistAlbums();
                                        playlistAlbums.getUserPlaylistAlbums(activity, playlist_id, "app_controller");
                                    }
                                }
                            }
                            else
                            if (Integer.parseInt(red) == 1)
                            {
                                // Error 1 reports a failed removal. Other error values show
                                // nothing.
                                AppController.showToastShort(AppController.getAppContext(), AppController.getAppContext().getString(R.string.error_removing_playlist));
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        final DeletePlaylist deletePlaylist = new DeletePlaylist();
        deletePlaylist.execute();
    }
    //=============================================================================================METHOD: DELETE_FROM_PLAYLIST

    //New PLAYLIST
    public void newPlaylistDialog(final Activity activity, final String name, final int playlist_type_id, final int id, final int position, final String key_value, final ArrayList<Song> songList, final ProgressBar progressBar) {
        //INFLATE LAYOUT USING LAYOUT INFLATER
        LayoutInflater inflater = activity.getLayoutInflater();
        //INFLATE THE CUSTOM LAYOUT
        final View alertLayout = inflater.inflate(R.layout.dialog_new_playlist, null);
        // The dialog layout supplies a status line and the name field. CustomWatcher gets both, so
        // it can validate as the user types.
        final TextView playlistErrorMsg = (TextView) alertLayout.findViewById(R.id.playlistErrorMsg);
        final EditText newPlaylist = (EditText) alertLayout.findViewById(R.id.et_new_playlist);
        //FOR VALIDATION
        newPlaylist.addTextChangedListener(new CustomWatcher(newPlaylist, playlistErrorMsg));
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.IntoxDarkPDialog);
        alert.setTitle(AppController.getAppContext().getString(R.string.new_playlist));
        alert.setView(alertLayout);
        // The buttons are created with null listeners and rewired in onShow. The stock positive
        // handler closes the dialog on every click. The replacement keeps it open for validation
        // and network messages, and only a successful create closes it, one second later.
        alert.setPositiveButton(AppController.getAppContext().getString(R.string.alert_dialog_done), null);
        alert.setNegativeButton(AppController.getAppContext().getString(R.string.alert_dialog_cancel), null);
        final AlertDialog newPlaylistDialog = alert.create();
        // Touches outside do not close it, so Cancel, Back or a successful create are the ways
        // out.
        newPlaylistDialog.setCanceledOnTouchOutside(false);
        newPlaylistDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the buttons only once the dialog has been shown, which is why
                // the wiring waits for onShow.
                Button create = newPlaylistDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                //CREATE PLAYLIST
                create.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty name is rejected locally. Whitespace-only text is not empty, so
                        // it passes this check.
                        if (!newPlaylist.getText().toString().equals("")) {
                            if (AppController.isDataConnectionAvailable(AppController.getAppContext())) {
                                ProcessNewPlaylist(activity, progressBar, name, newPlaylist.getText().toString(), playlist_type_id, playlistErrorMsg, id, position, key_value, songList, newPlaylistDialog);
                            } else {
                                playlistErrorMsg.setText(AppController.getAppContext().getString(R.string.network_a_must));
                            }
                        } else {
                            playlistErrorMsg.setText(AppController.getAppContext().getString(R.string.field_is_empty));
                        }
                    }
                });

                Button cancel = newPlaylistDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                //CANCEL, USER DOES NOT WANT TO PROCEED
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newPlaylistDialog.dismiss();
                    }
                });
            }
        });
        newPlaylistDialog.show();
    }
    //New PLAYLIST

    //PROCESS: ASYNC TASK
    public void ProcessNewPlaylist(final Activity activity, final ProgressBar progressBar, final String name, final String playlist_name, final int playlist_type_id, final TextView playlistErrorMsg, final int id, final int position, final String key_value, final ArrayList<Song> songList, final AlertDialog alert_dialog)
    {
        //############################################################################### CLASS: AsyncTask

        class ProcessPlaylist extends AsyncTask<String, String, JSONObject>
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                if(progressBar != null)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected JSONObject doInBackground(String... args)
            {
                Functions userFunction = new Functions();
                // Creates the playlist for the signed-in AppController.USERID rather than for a
                // passed user id.
                JSONObject jsonObject = userFunction.createPlaylist(playlist_name, String.valueOf(playlist_type_id), AppController.USERID);

                return jsonObject;
            }

            @Override
            protected void onPostExecute(JSONObject json)
            {
                try
                {
                    if (json != null)
                    {
                        if (json.getString("success") != null)
                        {
                            String res = json.getString("success");

                            // Only success decides here; error is never read, and any success
                            // other than 1 shows the create-error message.
                            if (Integer.parseInt(res) == 1)
                            {
                                if(progressBar != null)
                                {
                                    progressBar.setVisibility(View.GONE);
                                }

                                playlistErrorMsg.setText(AppController.getAppContext().getString(R.string.playlist_created));
                                playlistErrorMsg.setTextColor(ContextCompat.getColor(AppController.getAppContext(), R.color.intox_green));

                                // The playlist object must carry id, name, type id, user id and
                                // created_at; getString turns numbers into text. A missing field
                                // throws, and the catch stops processing before the add is
                                // scheduled.
                                JSONObject playlist = json.getJSONObject(AppController.getAppContext().getString(R.string.playlist));

                                // The new id arrives as text and is parsed when the add runs. For
                                // example, an id of "42" becomes playlist_id 42 in addToPlaylist.
                                final String Playlist_ID = playlist.getString(AppController.getAppContext().getString(R.string.id));
                                final String Playlist_Name = playlist.getString(AppController.getAppContext().getString(R.string.playlist_name));
                                //THE REMAINING FIELDS MUST BE PRESENT IN THE RESPONSE
                                playlist.getString(AppController.getAppContext().getString(R.string.playlist_type_id));
                                playlist.getString(AppController.getAppContext().getString(R.string.user_id));
                                playlist.getString(AppController.getAppContext().getString(R.string.created_at));

                                // During the one-second delay the green confirmation stays on
                                // screen. Then the pending item is added to the new playlist and
                                // the dialog closes. The same progress bar goes to addToPlaylist,
                                // which shows it again and hides it on a successful or failed add.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        addToPlaylist(activity, name, AppController.USERID, id, Integer.parseInt(Playlist_ID), playlist_type_id, position, key_value, Playlist_Name, songList, progressBar);
                                        alert_dialog.dismiss();
                                    }
                                }, 1000);
                            } else
                            {
                                if(progressBar != null)
                                {
                                    progressBar.setVisibility(View.GONE);
                                }
                                playlistErrorMsg.setText(AppController.getAppContext().getString(R.string.playlist_create_error));
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        final ProcessPlaylist processPlaylist = new ProcessPlaylist();
        processPlaylist.execute();
    }
    //=============================================================================================METHOD: CREATE PLAYLIST

    //Rename PLAYLIST
    public void renamePlaylistDialog(final Activity activity, final String playlist_name, final int playlist_id, final String key_value)
    {
        //INFLATE LAYOUT USING LAYOUT INFLATER
        LayoutInflater inflater = activity.getLayoutInflater();
        //INFLATE THE CUSTOM LAYOUT
        final View alertLayout = inflater.inflate(R.layout.dialog_new_playlist, null);
        // Reuses the new-playlist layout. The watcher is attached before the current name is set,
        // so the prefilled text goes through the watcher as well.
        final TextView playlistErrorMsg = (TextView) alertLayout.findViewById(R.id.playlistErrorMsg);
        final EditText renamePlaylist = (EditText) alertLayout.findViewById(R.id.et_new_playlist);
        //FOR VALIDATION
        renamePlaylist.addTextChangedListener(new CustomWatcher(renamePlaylist, playlistErrorMsg));
        //SET THE PLAYLIST CURRENT PLAYLIST NAME WE SELECTED
        renamePlaylist.setText(playlist_name);
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.IntoxDarkPDialog);
        alert.setTitle(AppController.getAppContext().getString(R.string.rename) + ": " + AppController.getAppContext().getString(R.string.blank_space) + playlist_name);
        alert.setView(alertLayout);
        alert.setPositiveButton(AppController.getAppContext().getString(R.string.rename), null);
        alert.setNegativeButton(AppController.getAppContext().getString(R.string.alert_dialog_cancel), null);
        final AlertDialog renamePlaylistDialog = alert.create();
        renamePlaylistDialog.setCanceledOnTouchOutside(false);
        renamePlaylistDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The buttons are rewired as in newPlaylistDialog. Empty text is rejected and
                // offline shows the network message. Otherwise renamePlaylist runs with the
                // dialog's own layout, so it can find that layout's progress bar.
                Button rename = renamePlaylistDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                //RENAME
                rename.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!renamePlaylist.getText().toString().equals(""))
                        {
                            if (AppController.isDataConnectionAvailable(AppController.getAppContext()))
                            {
                                renamePlaylist(activity, alertLayout, renamePlaylistDialog, renamePlaylist.getText().toString(), playlistErrorMsg, playlist_id, key_value);
                            }
                            else
                            {
                                playlistErrorMsg.setText(AppController.getAppContext().getString(R.string.network_a_must));
                            }
                        }
                        else
                        {
                            playlistErrorMsg.setText(AppController.getAppContext().getString(R.string.field_is_empty));
                        }
                    }
                });

                Button cancel = renamePlaylistDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                //CANCEL, USER DOES NOT WANT TO PROCEED
                cancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        renamePlaylistDialog.dismiss();
                    }
                });
            }
        });
        renamePlaylistDialog.show();
    }
    //Rename PLAYLIST

    //PROCESS: ASYNC TASK
    public void renamePlaylist(final Activity activity, final View view, final AlertDialog renamePlaylistDialog, final String playlist_name, final TextView playlistErrorMsg, final int playlist_id, final String key_value)
    {
        //############################################################################### CLASS: AsyncTask

        class ProcessRename extends AsyncTask<String, String, JSONObject>
        {
            /**
             * The progress bar is looked up in the view passed in, which renamePlaylistDialog
             * supplies as its dialog layout. That view must contain progress_bar, because the bar
             * is used without a null check.
             */
            private ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected JSONObject doInBackground(String... args)
            {
                Functions userFunction = new Functions();
                // Sends the playlist id, the new name and the signed-in user id. The old name is
                // not sent.
                JSONObject jsonObject = userFunction.renamePlaylist(String.valueOf(playlist_id), playlist_name, AppController.USERID);

                return jsonObject;
            }

            @Override
            protected void onPostExecute(JSONObject json)
            {
                try
                {
                    if (json != null)
                    {
                        if (json.getString("success") != null)
                        {
                            String res = json.getString("success");

                            // On success the amendment flag is set before the reload is scheduled.
                            // The reload then follows the amended path: the main progress bar
                            // shows, and the flag is cleared when the reply is parsed.
                            if (Integer.parseInt(res) == 1)
                            {
                                //MARK THE PLAYLISTS AS CHANGED
                                AppController.PLAYLIST_AMENDED = true;

                                progressBar.setVisibility(View.GONE);

                                playlistErrorMsg.setText(AppController.getAppContext().getString(R.string.playlist_renamed));
                                playlistErrorMsg.setTextColor(ContextCompat.getColor(AppController.getAppContext(), R.color.intox_green));

                                // All five fields must be present, or the catch ends processing
                                // before the reload is scheduled. Only user_id is kept, for the
                                // warning log.
                                JSONObject playlist = json.getJSONObject(AppController.getAppContext().getString(R.string.playlist));

                                //THESE FIELDS MUST BE PRESENT IN THE RESPONSE
                                playlist.getString(AppController.getAppContext().getString(R.string.id));
                                playlist.getString(AppController.getAppContext().getString(R.string.playlist_name));
                                playlist.getString(AppController.getAppContext().getString(R.string.playlist_type_id));
                                final String Playlist_UserID = playlist.getString(AppController.getAppContext().getString(R.string.user_id));
                                playlist.getString(AppController.getAppContext().getString(R.string.created_at));

                                ThePlugLog.w(TAG, "Playlist User ID " + Playlist_UserID);

                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        renamePlaylistDialog.dismiss();
                                        // After one second the dialog closes and the list reloads.
                                        // From this fragment (key playlist_fragment) the grid is
                                        // rebuilt in place. From anywhere else, RECREATE_KEY_VALUE
                                        // makes the reply restart the activity, because the flag
                                        // was just set.
                                        if (key_value.equalsIgnoreCase("playlist_fragment"))
                                        {
                                            getPlaylists(activity, AppController.USERID,key_value);
                                        } else
                                        {
                                            getPlaylists(activity, AppController.USERID,"RECREATE_KEY_VALUE");
                                        }
                                    }
                                }, 1000);
                            } else
                            {
                                // A success other than 1 leaves the dialog open with the
                                // rename-error message, so the user can edit the name and try
                                // again.
                                progressBar.setVisibility(View.GONE);

                                playlistErrorMsg.setText(AppController.getAppContext().getString(R.string.playlist_rename_error));
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        final ProcessRename processRename = new ProcessRename();
        processRename.execute();
    }
    //=============================================================================================METHOD: RENAME PLAYLIST

    public void deletePlaylist(final Activity activity, final int playlist_id, final int playlist_type_id, final int position, final String key_value)
    {
        //############################################################################### CLASS: AsyncTask

        class DeletePlaylist extends AsyncTask<String, String, JSONObject>
        {
            /**
             * deletePlaylist removes a whole playlist for the signed-in user on a background task;
             * the playlist's type id is sent along with it. Only the toast and the reload below
             * react to the reply.
             */
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected JSONObject doInBackground(String... args)
            {
                Functions userFunction = new Functions();
                JSONObject jsonObject = userFunction.deletePlaylist(AppController.USERID, String.valueOf(playlist_id), String.valueOf(playlist_type_id));

                return jsonObject;
            }

            @Override
            protected void onPostExecute(JSONObject json)
            {
                try
                {
                    if (json != null)
                    {
                        if (json.getString("success") != null)
                        {
                            String res = json.getString("success");
                            String red = json.getString("error");

                            if (Integer.parseInt(res) == 1)
                            {
                                AppController.showToastShort(AppController.getAppContext(), AppController.getAppContext().getString(R.string.playlist_deleted));

                                // With RECREATE_KEY_VALUE, the activity is simply recreated after
                                // a one-second delay, while the deleted toast shows. Any other key
                                // marks the list amended and reloads it through getPlaylists with
                                // that same key. MAIN_ACTIVITY therefore still ends in a restart,
                                // while playlist_fragment rebuilds the grid in place.
                                if (key_value.equalsIgnoreCase("RECREATE_KEY_VALUE"))
                                {
                                    ////////CODE TO DELAY RECREATE PROCESS/////////////////////////////////////////////////
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.recreate();
                                        }
                                    }, 1000);
                                } else
                                {
                                    //MARK THE PLAYLISTS AS CHANGED
                                    AppController.PLAYLIST_AMENDED = true;
                                    getPlaylists(activity, AppController.USERID, key_value);
                                }
                            }
                            else
                            {
                                if (Integer.parseInt(red) == 1)
                                {
                                    // Only error 1 is reported; other failure values show nothing.
                                    AppController.showToastShort(AppController.getAppContext(), AppController.getAppContext().getString(R.string.playlist_delete_error));
                                }
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        final DeletePlaylist deletePlaylist = new DeletePlaylist();
        deletePlaylist.execute();
    }
    //=============================================================================================METHOD: DELETE PLAYLIST
}
