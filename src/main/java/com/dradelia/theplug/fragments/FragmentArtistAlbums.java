/*
 * Shows one artist's albums in a vertically scrolling list, using the artist ID and name passed in
 * the fragment arguments. Once the view is attached, the fragment checks for a connection and
 * starts a worker thread. That thread posts the fetch back to the main thread, where an AsyncTask
 * downloads the JSON and hands a successful result to AppController.parseAlbumsResult, tagged with
 * this fragment's tag. A 20-second timer started with each fetch cancels a task still running,
 * stops the spinner and shows the retry views if no albums arrived and no API error was reported.
 * The retry views and the refresh menu item start new fetches.
 */
package com.dradelia.theplug.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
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

import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.adapters.ArtistAlbumsAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugWorkerThread;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Album;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentArtistAlbums extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Activity activity;

    /**
     * Created with the fragment on the main thread, so it is bound to the main looper and its
     * runnables run on the UI thread even when posted from the worker thread.
     */
    private Handler fragmentArtistAlbumsUIHandler = new Handler();
    private ThePlugWorkerThread fragmentArtistAlbumsAppWorkerThread;

    private SwipeRefreshLayout artistAlbumsSwipeRefreshLayout;
    /**
     * Public static fields are shared by every instance of this fragment and outlive its view; the
     * timeout check reads artistAlbumModel to decide whether any albums were loaded.
     */
    public static ArtistAlbumsAdapter artistAlbumsAdapter;
    public static ArrayList<Album> artistAlbumModel;
    public static RecyclerView artistAlbumsRecyclerView;
    private RelativeLayout refreshLayout;
    private ImageView refreshImage;
    private TextView refreshTV;

    int artistID;
    String artistName;

    public static final String ARTIST_ALBUMS_FRG_TAG = "artist_albums_fragment";
    /**
     * Set by onPostExecute when the API reports an error and read by the timeout runnable, so the
     * retry views stay hidden for an error the server reported; both run on the main thread.
     */
    private boolean ERROR_FLAG = false;

    private SearchView searchView;      // never assigned in this fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_artist_albums, container, false);

        // Getting the artist ID from the Arguments
        Bundle args = getArguments();
        // Without arguments artistID stays 0 and artistName stays null, so the fetch uses ID 0 and
        // the title ends with the text null.
        if(args != null){
            artistID = args.getInt(getString(R.string.artist_id));
            artistName = args.getString(getString(R.string.artist_name));
        }

        // adding artist name to toolbar/title bar
        MainActivity.mainToolbar.setTitle(activity.getString(R.string.app_name) +
                activity.getString(R.string.title_separator) + artistName);

        // Pull To Refresh Views & Properties
        artistAlbumsSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.artist_album_fragment_SwipeRefresh);
        artistAlbumsSwipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers the connection check until after onCreateView returns and the view is
        // queued on the main thread, so the fragment is in place before it may be popped from the
        // back stack.
        artistAlbumsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // making sure network is available
                if(AppController.isDataConnectionAvailable(activity)) {
                    getArtistAlbumsThread();
                }
                else {
                    AppController.showToastShort(activity, activity.getString(R.string.network_a_must));
                    FragmentManager fm = getFragmentManager();
                    // Without a connection, the fragment leaves at once and no worker thread is
                    // created, so onDestroy finds the worker field null.
                    fm.popBackStack();
                }
            }
        });

        artistAlbumsRecyclerView = (RecyclerView) view.findViewById(R.id.artist_album_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        artistAlbumsRecyclerView.setLayoutManager(layoutManager);

        // handling when there is no Network
        refreshLayout = (RelativeLayout) view.findViewById(R.id.refresh_artistAlbums_layout);
        // The retry views start hidden and are shown only by the timeout runnable in
        // getArtistAlbums.
        refreshLayout.setVisibility(View.GONE);
        refreshImage = (ImageView) view.findViewById(R.id.artistAlbums_refresh_imgView);
        refreshTV = (TextView) view.findViewById(R.id.artistAlbums_retry_tv);

        // The image and the text do the same thing: with a connection they clear the list and
        // fetch again; otherwise they show a yellow snackbar on the activity's main layout.
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checking network for click if/else is used
                if(AppController.isDataConnectionAvailable(activity))
                    refreshGet();
                else
                    AppController.showSnack(MainActivity.mainLayout,
                            getString(R.string.network_a_must), Color.YELLOW);
            }
        });
        refreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checking network for click if/else is used
                if(AppController.isDataConnectionAvailable(activity))
                    refreshGet();
                else
                    AppController.showSnack(MainActivity.mainLayout,
                            getString(R.string.network_a_must), Color.YELLOW);
            }
        });

        return view;
    }

    // Required By SwipeRefreshLayout.OnRefreshListener
    @Override
    public void onRefresh() {
        // The swipe gesture only stops the spinner and starts no fetch; new data comes from the
        // retry views or the refresh menu item.
        if (artistAlbumsSwipeRefreshLayout != null)
            artistAlbumsSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Calls getArtistAlbums directly on the main thread, bypassing the worker thread, and does not
     * turn the spinner on. Clearing the shared list first means an empty list at the timeout
     * counts as "nothing loaded".
     */
    private void refreshGet(){
        if(artistAlbumModel != null) artistAlbumModel.clear();
        getArtistAlbums(activity, String.valueOf(artistID));
    }

    // handling actionbar items
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem hashtag = menu.findItem(R.id.action_hashtag);

        // The ad-free preference defaults to false when the key is absent, so the hashtag item
        // stays visible unless that key is stored as true.
        boolean ad_free = AppController.defaultSharedPrefs.getBoolean(activity.getString(R.string.key_adfree), false);

        if(ad_free || !"#ThePlug".equalsIgnoreCase("#ThePlug")){
            hashtag.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_refresh:
                // checking Network connection
                if(AppController.isDataConnectionAvailable(activity)) {
                    // Refresh recreates the whole activity rather than refetching in place, so the
                    // fragment and its fetch are rebuilt from scratch.
                    activity.recreate();
                } else{
                    AppController.showSnack(MainActivity.mainLayout,
                            getString(R.string.network_a_must), Color.YELLOW);
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(false);

        // Any touch on the list hides the keyboard. Returning false leaves the event unconsumed,
        // so scrolling and item clicks still work.
        artistAlbumsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboardResetSearch();
                return false;
            }
        });
    }

    // helper for onViewCreated method
    private void hideKeyboardResetSearch(){
        // hide keyboard when user interacts with the view
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no focused view there is no window token to pass, so hiding the keyboard is
        // skipped.
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(
                    currentFocus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // clearing search and collapsing it
        SearchManager searchManager =
                (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

        if (null != searchView) {
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(activity.getComponentName()));

            searchView.setIconified(false);
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.onActionViewCollapsed();
        }
    }

    /**
     * The worker task does no network work itself. It posts to the UI handler, so setRefreshing
     * and getArtistAlbums run on the main thread, where AsyncTask.execute must be called and where
     * getArtistAlbums creates its Handler.
     */
    private void getArtistAlbumsThread(){
        // Starting HandlerThread for async http GET of API
        fragmentArtistAlbumsAppWorkerThread = new ThePlugWorkerThread("artistAlbumsWorkerThread");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                fragmentArtistAlbumsUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (artistAlbumsSwipeRefreshLayout != null){
                            artistAlbumsSwipeRefreshLayout.setRefreshing(true);
                        }
                        getArtistAlbums(activity, String.valueOf(artistID));
                    }
                });

                fragmentArtistAlbumsUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //Runnable which is run from within a different Thread that gets passed to
                        // the UI handler's Looper to run a block of code
                        //The code in here will run on the same thread that spawned this workerThread
                        // i.e. MainThread
                        //This is useful when you need to perform UI based work
                    }
                });
            }
        };
        // The worker is started, its handler prepared, and only then given the task; a new worker
        // is created for each call, and onDestroy quits only the last one.
        fragmentArtistAlbumsAppWorkerThread.start();
        fragmentArtistAlbumsAppWorkerThread.prepareHandler();
        fragmentArtistAlbumsAppWorkerThread.postTask(task);
    }

    // fetching the artist's albums from the API in an AsyncTask
    private void getArtistAlbums(final Activity activity, final String artist_id) {

        // A local class that captures artist_id and the fragment's fields. onPreExecute and
        // onPostExecute run on the main thread, and doInBackground runs on the AsyncTask pool.
        class ProcessArtistAlbums extends AsyncTask<String, String, JSONObject> {
            // Before starting background thread hide the retry layout
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (refreshLayout != null)
                    refreshLayout.setVisibility(View.GONE);
            }

            // getting all albums of the artists from the API
            @Override
            protected JSONObject doInBackground(String... args) {
                Functions userFunction = new Functions();
                // The varargs are ignored and the ID comes from the captured artist_id; a null
                // return leaves the UI unchanged until the timeout fires.
                JSONObject json = userFunction.getArtistAlbums(artist_id);
                return json;
            }

            // After completing background task
            @Override
            protected void onPostExecute(JSONObject json) {
                // Both getString calls throw JSONException if "success" or "error" is missing. The
                // exception is only printed, so the spinner then keeps running until the 20-second
                // timeout stops it.
                try {
                    if (json != null){
                    if (json.getString("success") != null) {
                        String res = json.getString("success");
                        String red = json.getString("error");
                        // Example: success "1" parses the albums and hides the retry views.
                        // Success "0" with error "1" sets ERROR_FLAG. Both "0" does nothing here,
                        // and the timeout later shows the retry views if the list is still null or
                        // empty.
                        if (Integer.parseInt(res) == 1) {
                            ERROR_FLAG = false;
                            if (artistAlbumsSwipeRefreshLayout != null)
                                artistAlbumsSwipeRefreshLayout.setRefreshing(false);
                            AppController.parseAlbumsResult
                                    (activity, json.toString(), ARTIST_ALBUMS_FRG_TAG);
                            if(refreshLayout != null)
                                refreshLayout.setVisibility(View.GONE);
                        } else if (Integer.parseInt(red) == 1) {
                            ERROR_FLAG = true;
                            if (artistAlbumsSwipeRefreshLayout != null)
                                artistAlbumsSwipeRefreshLayout.setRefreshing(false);
                            // With a connection the error is treated as no data for this artist
                            // and the fragment is closed, unless the user has already left it.
                            // Without one only the spinner is stopped.
                            if(AppController.isDataConnectionAvailable(activity)) {
                                AppController.showToastShort(activity,
                                        activity.getString(R.string.no_data));
                                // getFragmentManager can return null once the fragment is
                                // detached, hence the check before popping.
                                FragmentManager fm = getFragmentManager();
                                if (fm != null)
                                    fm.popBackStack();
                            }
                        }
                    }}
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The reference is final so the delayed runnable below can check and cancel this exact
        // task.
        final ProcessArtistAlbums processArtistAlbums = new ProcessArtistAlbums();
        processArtistAlbums.execute();

        // stop refresh icon cycling if API call is too slow
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // cancel(true) interrupts the background thread and skips onPostExecute, so a
                // response arriving late is dropped.
                if (processArtistAlbums.getStatus() == AsyncTask.Status.RUNNING) {
                    processArtistAlbums.cancel(true);
                }
                if (artistAlbumsSwipeRefreshLayout != null)
                    artistAlbumsSwipeRefreshLayout.setRefreshing(false);

                // Both branches give the same result: the retry views appear when the shared list
                // is null or empty and no API error was flagged. For example, a list filled with 5
                // albums and no error leaves them hidden.
                if (artistAlbumModel != null && artistAlbumModel.isEmpty() && !ERROR_FLAG){
                    if(refreshLayout != null)
                        refreshLayout.setVisibility(View.VISIBLE);
                }
                else if (artistAlbumModel == null && !ERROR_FLAG){
                    if(refreshLayout != null)
                        refreshLayout.setVisibility(View.VISIBLE);
                }
            }

            // give up after 20 seconds
        }, 20000);

        }

    @Override
    public void onDestroy() {
        // Null when the fetch never started, as in the no-connection path in onCreateView.
        if (fragmentArtistAlbumsAppWorkerThread != null) {
            fragmentArtistAlbumsAppWorkerThread.quit();
        }
        super.onDestroy();
    }


}
