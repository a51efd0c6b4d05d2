package com.dradelia.theplug.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.dradelia.theplug.adapters.ArtistsAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.app.ThePlugWorkerThread;
import com.dradelia.theplug.databases.SQLite_Artists;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Artist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Artists Fragment
 */
public class FragmentArtists extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {


    private static final String TAG = FragmentArtists.class.getSimpleName();

    public static final String ARTIST_FRG_TAG = "artist_fragment";

    private SearchView artistSearchView = null;
    private Activity activity;

    private SwipeRefreshLayout artistsSwipeRefreshLayout;
    private RecyclerView artistRecyclerView;
    private RelativeLayout refreshLayout;
    private ImageView refreshImage;
    private TextView refreshTV;
    /**
     * Static, so the list is shared by every instance and outlives the fragment. Null means
     * nothing has loaded yet, and the timeout runnables test for exactly that.
     */
    public static List<Artist> artistModel;
    private ArtistsAdapter artistsAdapter;
    private ThePlugWorkerThread fragmentArtistsWorkerThread;
    /**
     * Created when the fragment is constructed, so it is bound to that thread's looper. Runnables
     * posted from the worker thread run there, not on the worker.
     */
    private Handler fragmentArtistsUIHandler = new Handler();
    private ThePlugWorkerThread artistsSQLiteWorkerThread;
    private Handler artistsSQLiteUIHandler = new Handler();
    /**
     * Set true after a failed load and cleared after a successful response. The 20-second timers
     * use it so they do not show the retry layout over one already shown by an error path.
     */
    private boolean ERROR_FLAG = false;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FragmentArtists() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }


    public void getArtistsThread() {
        if (fragmentArtistsWorkerThread != null) {
            fragmentArtistsWorkerThread.quit();
        }
        fragmentArtistsWorkerThread = new ThePlugWorkerThread("artistsWorkerThread");
        Runnable task = new Runnable() {

            @Override
            public void run() {

                // This runs on the UI handler's thread, so the cache read and the adapter swap
                // happen there. The worker thread only forwards the task.
                fragmentArtistsUIHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        // The cached list is used only when caching is on, the user has not asked
                        // for updates, and the cache is non-empty. In every other case the artists
                        // are fetched from the server.
                        if (AppController.prefCacheAlbums &&
                                !AppController.thePlugSharedPrefs.getAlbumUpdatePref(AppController.getAppContext()) &&
                                SQLite_Artists.getArtists().size() != 0) {
                            // display the cached artists from the sqlite db
                            if (SQLite_Artists.getArtists() != null) {
                                artistModel = SQLite_Artists.getArtists();

                                if (artistModel != null) {
                                    artistsAdapter = new ArtistsAdapter(activity, artistModel);
                                }
                                if (artistRecyclerView != null) {
                                    artistRecyclerView.setAdapter(artistsAdapter);
                                }
                                if (artistsSwipeRefreshLayout != null) {
                                    artistsSwipeRefreshLayout.setRefreshing(false);
                                }
                            }

                        } else {

                            //grab remote data
                            getArtists(activity);
                        }
                    }
                });

                fragmentArtistsUIHandler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        };//end of runnable task

        // Each call quits the previous worker thread, then creates and starts a new one and stores
        // it in the field. The task is posted only after prepareHandler returns.
        fragmentArtistsWorkerThread.start();
        // Wait until looper of thread is prepared to receive messages.
        fragmentArtistsWorkerThread.prepareHandler();
        fragmentArtistsWorkerThread.postTask(task);

    }


    /**
     * Get artists Json
     * Volley implementation
     *
     * @param activity host activity
     */
    public void getArtists(final Activity activity) {

        if (artistsSwipeRefreshLayout != null) {
            artistsSwipeRefreshLayout.setRefreshing(true);
        }
        MainActivity.mainProgressBar.setVisibility(View.VISIBLE);

        if (refreshLayout != null) {
            refreshLayout.setVisibility(View.GONE);
        }//set refresh layout gone


        StringRequest postRequest = new StringRequest(Request.Method.POST,
                AppController.FunctionsURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                //set progress bar visibility
                MainActivity.mainProgressBar.setVisibility(View.GONE);

                if (artistsSwipeRefreshLayout != null) {
                    artistsSwipeRefreshLayout.setRefreshing(false);
                }//end if refreshing

                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.GONE);
                }//set refresh layout gone

                ERROR_FLAG = false;


                try {

                    ThePlugLog.e(TAG, response);
                    JSONObject jsonResponse = new JSONObject(response);
                    //get artists key
                    JSONArray posts = jsonResponse.optJSONArray(AppController.getAppContext()
                            .getString(R.string.artists));

                    // A response without the artists array changes nothing on screen. The spinner
                    // and progress bar are already hidden above.
                    if (posts != null) {

                        // With caching on, the whole response goes to getArtistsASYNC, which
                        // parses it again and stores it. Otherwise the cache is emptied and the
                        // list is built here.
                        if (AppController.prefCacheAlbums) {
                            //start the async thread to insert data to sql
                            getArtistsASYNC(activity, jsonResponse.toString());

                        } else {

                            SQLite_Artists sql_artists = new SQLite_Artists(AppController.getAppContext());
                            sql_artists.DeleteArtistDatabase();
                            artistModel = new ArrayList<>();

                            for (int i = 0; i < posts.length(); i++) {
                                JSONObject object = posts.getJSONObject(i);

                                Artist artist = new Artist();

                                // optInt gives 0 and optString gives an empty string when a key is
                                // missing, so an entry is never skipped.
                                artist.setArtist_id(object.optInt(AppController.getAppContext().getString(R.string.artist_id)));
                                artist.setArtist_name(object.optString(AppController.getAppContext().getString(R.string.artist_name)));

                                //add to array list
                                artistModel.add(artist);

                            }//end for loop

                            //pass array list to artists adapter
                            artistsAdapter = new ArtistsAdapter(activity, artistModel);

                            if (artistRecyclerView != null) {
                                //set the adapter to the recyler
                                artistRecyclerView.setAdapter(artistsAdapter);
                            }

                            // no recycler view yet, recreate the activity
                            else {
                                // The recycler view is not there yet, so the activity is recreated
                                // and the load runs again from onCreateView.
                                activity.recreate();
                            }

                        }//end if not caching artists in sqlite database


                    }//end if posts is not null

                } catch (JSONException e) {
                    // A response that is not valid JSON shows the retry layout and a toast.
                    e.printStackTrace();
                    ERROR_FLAG = true;
                    //set progress bar visibility
                    MainActivity.mainProgressBar.setVisibility(View.GONE);
                    if (artistsSwipeRefreshLayout != null) {
                        artistsSwipeRefreshLayout.setRefreshing(false);
                    }//end if refreshing
                    if (refreshLayout != null) {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }//set refresh visible
                    AppController.showToastShort(activity, AppController.getAppContext().getString(R.string.error_occurred));
                }

            }//end of on response
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                ERROR_FLAG = true;
                //set progress bar visibility

                MainActivity.mainProgressBar.setVisibility(View.GONE);
                if (artistsSwipeRefreshLayout != null) {
                    artistsSwipeRefreshLayout.setRefreshing(false);
                }//end if refreshing
                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.VISIBLE);
                }//set retry layout to visible

                // The toast appears only when a connection exists. Offline, the user sees only the
                // retry layout.
                if (AppController.isDataConnectionAvailable(activity)) {
                    AppController.showToastShort(activity, AppController.getAppContext().getString(R.string.no_data));
                }
            }
        }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sent as the only form field of the POST.
                params.put("tag", "getartists");

                return params;
            }//end of get paras

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(postRequest);


    }//end of getArtists method

    /**
     * Get artists Json
     * Asynctask implementation
     *
     * @param activity host activity
     */
    public void getArtists1(final Activity activity) {

        //Main worker class for the getArtists1 method
        //AsyncTask

        class ProcessArtists extends AsyncTask<String, String, JSONObject> {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // With caching on, no spinner is shown here, because the cached list may already
                // be on screen.
                if (!AppController.prefCacheAlbums) {

                    if (artistsSwipeRefreshLayout != null) {
                        artistsSwipeRefreshLayout.setRefreshing(true);
                    }

                }//set progress bar
                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.GONE);
                }//set refresh layout gone

            }//end of before doIN bg


            protected JSONObject doInBackground(String... args) {

                Functions userFunction = new Functions();
                JSONObject json = userFunction.getArtists();

                return json;
            }//END OF DO IN BG

            @Override
            protected void onPostExecute(JSONObject json) {
                /**
                 * Checks for success message.
                 **/


                try {

                    if (json != null) {

                        // Both "success" and "error" must be present. getString throws
                        // JSONException for a missing key, which is caught below and leaves the UI
                        // unchanged, even when success is 1.
                        if (json.getString("success") != null) {
                            String res = json.getString("success");
                            String red = json.getString("error");

                            // Success wins when both are 1. When neither is 1, nothing happens and
                            // the spinner is left to the timeout.
                            if (Integer.parseInt(res) == 1) {
                                //successfully got posts
                                ERROR_FLAG = false;

                                if (AppController.prefCacheAlbums) {
                                    if (artistsSwipeRefreshLayout != null) {

                                        artistsSwipeRefreshLayout.setRefreshing(false);
                                    }
                                }//end if refreshing
                                getArtistsASYNC(activity, json.toString());

                            } else if (Integer.parseInt(red) == 1) {
                                //call failed
                                ERROR_FLAG = true;

                                if (artistsSwipeRefreshLayout != null) {
                                    artistsSwipeRefreshLayout.setRefreshing(false);
                                }
                                if (refreshLayout != null) {
                                    refreshLayout.setVisibility(View.VISIBLE);
                                }//set retry layout to visible
                            }
                        }
                    }//json exists
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }//end of onPost


        }//end of get artists class


        final ProcessArtists processArtists = new ProcessArtists();
        processArtists.execute();


        //stop the processing class after 20 seconds
        final Handler handler = new Handler();
        // 20000 ms is 20 seconds. A still-running fetch is cancelled, and the retry layout appears
        // only when nothing loaded and no error path has already shown it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (processArtists.getStatus() == AsyncTask.Status.RUNNING) {
                    processArtists.cancel(true);

                }
                if (artistModel == null && !ERROR_FLAG) {

                    if (refreshLayout != null) {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }//set retry layout to visible

                }

                if (artistsSwipeRefreshLayout != null) {
                    artistsSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }, 20000);

    }//end of method


    /**
     * @param activity host activity
     * @param result   result is json to be stored asynchronously in sqlite db
     */
    public void getArtistsASYNC(final Activity activity, final String result) {

        /**
         * Async task to process and store artists
         * json in the sqlite databases
         */
        class ProcessArtistsResult extends AsyncTask<String, Integer, Void> {
            String mTAG = "ArtistsASYNCAsyncTask";

            @Override
            protected void onPreExecute() {

            }//end of before doIN bg


            /**
             * Returns as soon as the task is posted. The AsyncTask therefore finishes almost at
             * once, while the real work runs later on the handler's looper.
             */
            protected Void doInBackground(String... arg) {

                if (artistsSQLiteWorkerThread != null) {
                    artistsSQLiteWorkerThread.quit();
                }
                artistsSQLiteWorkerThread = new ThePlugWorkerThread("artistsSQLiteWorkerThread");
                Runnable task = new Runnable() {

                    @Override
                    public void run() {

                        // Both posts go to the same handler and run in the order they were posted.
                        // Parsing and storing finish before the second runnable swaps the adapter.
                        artistsSQLiteUIHandler.post(new Runnable() {

                            @Override
                            public void run() {


                                try {
                                    JSONObject response = new JSONObject(result);

                                    //get artists key
                                    JSONArray posts = response.optJSONArray(AppController.getAppContext()
                                            .getString(R.string.artists));

                                    // The cache is cleared before the artists key is checked. A
                                    // response without that key leaves an empty cache and an empty
                                    // list.
                                    if (AppController.prefCacheAlbums) {
                                        SQLite_Artists sql_artists = new SQLite_Artists(AppController.getAppContext());
                                        sql_artists.DeleteArtistDatabase();
                                    }

                                    // Reset only after the JSON string parses. If that parsing
                                    // throws, the previous list stays in place. A failure part-way
                                    // through the loop leaves a partial list.
                                    artistModel = new ArrayList<>();

                                    if (posts != null) {

                                        for (int i = 0; i < posts.length(); i++) {
                                            JSONObject object = posts.getJSONObject(i);

                                            Artist artist = new Artist();

                                            artist.setArtist_id(object.optInt(AppController.getAppContext().getString(R.string.artist_id)));
                                            artist.setArtist_name(object.optString(AppController.getAppContext().getString(R.string.artist_name)));

                                            //add to array list
                                            artistModel.add(artist);

                                        }//end for loop


                                        // optJSONArray returned non-null, so the artists key holds
                                        // an array and artistsElement is not null here. The
                                        // hand-built list is replaced by what the database returns
                                        // after the Gson insert.
                                        if (AppController.prefCacheAlbums) {

                                            JsonParser parser = new JsonParser();
                                            JsonObject rootObject = parser.parse(result).getAsJsonObject();
                                            JsonElement artistsElement = rootObject.get(AppController.getAppContext().getString(R.string.artists));

                                            Gson gson = new Gson();
                                            if (artistsElement.isJsonArray()) {
                                                Artist[] artistList = gson.fromJson(artistsElement, Artist[].class);
                                                SQLite_Artists.insertArtistGSON(artistList);

                                            }
                                            artistModel = SQLite_Artists.getArtists();
                                        }
                                    }//end if posts is not null

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }//end on run
                        });//end of artists sqlite UI handler post

                        artistsSQLiteUIHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (artistsSwipeRefreshLayout != null) {
                                    artistsSwipeRefreshLayout.setRefreshing(false);
                                }//end if refreshing
                                if (refreshLayout != null) {
                                    refreshLayout.setVisibility(View.GONE);
                                }//set refresh layout gone

                                if (artistModel != null) {
                                    artistsAdapter = new ArtistsAdapter(activity, artistModel);
                                }
                                //set the adapter to the recyler
                                if (artistRecyclerView != null) {
                                    artistRecyclerView.setAdapter(artistsAdapter);
                                }
                            }
                        });//end of artists adapter sqlite UI handler post


                    }//end runnable task
                };//end of runnable object

                artistsSQLiteWorkerThread.start();
                // Wait until looper of thread is prepared to receive messages.
                artistsSQLiteWorkerThread.prepareHandler();
                artistsSQLiteWorkerThread.postTask(task);
                return null;
            }//end of doIN BG


            protected void onProgressUpdate(Integer... progress) {

            }//end of on progress


            @Override
            protected void onPostExecute(Void result) {


            }//end of post execute

        }//end of ProcessArtistsResult AsyncTask


        final ProcessArtistsResult processArtistsResult = new ProcessArtistsResult();
        processArtistsResult.execute();


        //stop the processing class after 20 seconds
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // By now the AsyncTask has usually finished, so this rarely cancels anything.
                // Cancelling would not remove runnables already posted to the handler.
                if (processArtistsResult.getStatus() == AsyncTask.Status.RUNNING) {
                    processArtistsResult.cancel(true);

                }

                if (artistsSwipeRefreshLayout != null) {
                    artistsSwipeRefreshLayout.setRefreshing(false);
                }
                if (artistModel == null && !ERROR_FLAG) {
                    if (refreshLayout != null) {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }//set retry layout
                }

            }
        }, 20000);


    }//end of get artists asynchronous method


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_artists, container, false);
        artistsSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.artist_fragment);
        artistsSwipeRefreshLayout.setOnRefreshListener(this);
        // Posted so it runs after the view is attached. The first load of the list starts here.
        artistsSwipeRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                if (artistsSwipeRefreshLayout != null) {
                    artistsSwipeRefreshLayout.setRefreshing(true);
                }

                getArtistsThread();
            }//end of on run
        });//end of runnable


        artistRecyclerView = (RecyclerView) view.findViewById(R.id.artist_recycler_view);
        artistRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        artistRecyclerView.setLayoutManager(layoutManager);

        // Fills the shared list from the cache before any load finishes.
        if (AppController.prefCacheAlbums) {
            artistModel = SQLite_Artists.getArtists();
        }


        // Returning false leaves the touch unconsumed, so scrolling and item clicks still work.
        // onViewCreated sets the same listener again, replacing this one.
        artistRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppController.closeKeyboard(activity);
                return false;
            }//end of on touch
        });//end of set on touch listener


        refreshLayout = (RelativeLayout) view.findViewById(R.id.refresh_artists_layout);
        refreshLayout.setVisibility(View.GONE);
        refreshImage = (ImageView) view.findViewById(R.id.artists_refresh_imgView);
        refreshTV = (TextView) view.findViewById(R.id.artists_retry_tv);

        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A retry needs a connection. Without one, a snackbar explains why and nothing is
                // loaded.
                if (AppController.isDataConnectionAvailable(activity)) {

                    refreshGet();

                } else {

                    AppController.showSnack(MainActivity.mainLayout, AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);

                }

            }
        });//refresh image set click listener


        refreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppController.isDataConnectionAvailable(activity)) {

                    refreshGet();

                } else {

                    AppController.showSnack(MainActivity.mainLayout, AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);

                }

            }
        });//refresh text set click listener

        return view;


    }//end of on create view


    @Override
    public void onRefresh() {

        // A swipe fetches only when there is a connection and the user allows updates. In every
        // other case it just stops the spinner.
        if (AppController.isDataConnectionAvailable(activity) &&
                AppController.thePlugSharedPrefs.
                        getAlbumUpdatePref(AppController.getAppContext())) {

            getArtists(activity);

        }//check if the end user has stated that cache update according to preferences
        //set swipe refresh visibility


        if (artistsSwipeRefreshLayout != null) {
            // Runs right after getArtists has set the spinner on, so it is hidden at once. The
            // main progress bar then shows the request.
            artistsSwipeRefreshLayout.setRefreshing(false);
        }


    }//end of on refresh SwipeRefreshLayot.OnRefreshListener


    /**
     * Reload the artists
     */
    private void refreshGet() {

        // Goes through getArtistsThread, so the cache rules apply, and a retry may show the cached
        // list instead of fetching.
        getArtistsThread();


    }//end of refresh method

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        artistRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppController.closeKeyboard(activity);
                return false;
            }//end of on touch
        });//end of set on touch listener

        artistRecyclerView.addOnItemTouchListener(new AppController.RecyclerTouchListener(activity, artistRecyclerView, new AppController.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The position is resolved through the adapter, so it refers to whatever list the
                // adapter currently holds.
                Artist artist = artistsAdapter.getItemAtPosition(position);


                if (AppController.isDataConnectionAvailable(activity)) {
                    //replace the whole fragment thing to activity content
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    FragmentArtistAlbums fragment = new FragmentArtistAlbums();

                    Bundle bundle = new Bundle();
                    // Keyed by the same string resources used when parsing the JSON.
                    // FragmentArtistAlbums must read them with these keys.
                    bundle.putInt(AppController.getAppContext().getString(R.string.artist_id), artist.getArtist_id());
                    bundle.putString(AppController.getAppContext().getString(R.string.artist_name), artist.getArtist_name());

                    fragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.artist_content_frame, fragment);
                    // Pushed onto the back stack under ARTIST_FRG_TAG, so Back returns to this
                    // list.
                    fragmentTransaction.addToBackStack(ARTIST_FRG_TAG);
                    fragmentTransaction.commit();

                } else {

                    AppController.showSnack(MainActivity.mainLayout, AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);

                }

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));


    }//end on view created

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_main, menu);
        /**
         * Hash tag toggle
         */
        MenuItem hashtag = menu.findItem(R.id.action_hashtag);
        boolean ad_free = AppController.defaultSharedPrefs.getBoolean(activity.getString(R.string.key_adfree), false);

        // The second test compares a constant with itself and is always false, so only ad_free
        // hides the hashtag item.
        if (ad_free || !"#ThePlug".equalsIgnoreCase("#ThePlug")) {
            //hide the hashtag when ad free or not the default app hashtag
            hashtag.setVisible(false);
        }
        /**
         * Setting up the searchview
         */
        MenuItem item = menu.findItem(R.id.action_search);
        artistSearchView = (SearchView) MenuItemCompat.getActionView(item);
        artistSearchView.setOnQueryTextListener(this);
        SearchManager searchManager =
                (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        if (null != artistSearchView) {
            artistSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            // Ends collapsed with an empty query and no focus, so the keyboard does not open when
            // the menu is built.
            artistSearchView.setIconified(false);
            artistSearchView.setQuery("", false);
            artistSearchView.clearFocus();
            artistSearchView.onActionViewCollapsed();
        }

        AppController.closeKeyboard(activity);


    }//end of on create options menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_refresh:

                //refresh for the data

                if (AppController.isDataConnectionAvailable(activity)) {
                    //refresh the activity itself
                    activity.recreate();

                } else {

                    AppController.showSnack(MainActivity.mainLayout, AppController.getAppContext().getString(R.string.network_a_must), Color.YELLOW);
                }


                break;


            default:
                break;
        }
        // Every item, including refresh, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onQueryTextChange(String newText) {

        if (artistModel != null) {

            // Always filters the full shared list, not the adapter's current contents. Deleting
            // characters therefore widens the results again.
            final List<Artist> filteredModelList = filter(artistModel, newText);
            if (artistsAdapter != null) {
                artistsAdapter.setFilter(filteredModelList);
            }
        }


        return true;
    }//end of on query change

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Submitting searches songs in another activity. The key is put with itself as its value
        // and acts as a flag.
        Intent songSearch = new Intent(activity, AlbumSongsActivity.class);
        songSearch.putExtra(AppController.getAppContext().getString(R.string.search_song_key),
                AppController.getAppContext().getString(R.string.search_song_key));
        songSearch.putExtra("query", query);

        startActivity(songSearch);

        // Returning false lets the SearchView run its default submit handling as well.
        return false;
    }//end of on query submit

    /**
     * @param models artists to filter
     * @param query  keyword to look for in the artist names
     * @return filtered list based on keyword query on listener
     */
    private List<Artist> filter(List<Artist> models, String query) {
        // Matching is a case-insensitive substring test in the default locale. An empty query
        // matches every artist. Every artist name must be non-null.
        query = query.toLowerCase();

        final List<Artist> filteredModelList = new ArrayList<>();
        for (Artist model : models) {
            final String text = model.getArtist_name().toLowerCase();
            if (text.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }//end of filter method


    @Override
    public void onDestroy() {

        //stop threads on quit
        if (fragmentArtistsWorkerThread != null) {
            // Stops the worker threads' loopers. Tasks still queued on them are not run.
            fragmentArtistsWorkerThread.quit();
        }

        //stop threads on quit
        if (artistsSQLiteWorkerThread != null) {
            artistsSQLiteWorkerThread.quit();
        }

        super.onDestroy();
    }

}//end of artist fragment
