/*
 * Shows the albums of one playlist, picked by the ID and name passed in the fragment arguments, in
 * a swipe-refresh list. On creation a worker thread posts back to the UI thread, which starts an
 * AsyncTask. That task fetches the albums, hands the JSON to AppController for parsing, and then
 * shows a hint, a toast or a retry panel, or pops the back stack, depending on the response. A
 * 20-second timer cancels a fetch that is still running and shows the retry panel when nothing
 * arrived. The adapter, album list and recycler view are static fields that other classes can
 * reach; this fragment reads the adapter and list but never assigns them.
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
import com.dradelia.theplug.adapters.PlaylistAlbumsAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugWorkerThread;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Album;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the refresh listener of its SwipeRefreshLayout in onCreateView.
 */
public class FragmentPlaylistAlbums extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Tag passed as key_value when this fragment starts a fetch; onPostExecute compares it
     * case-insensitively to choose how to react to an empty or failed result.
     */
    public final static String PLAYLIST_ALBUMS_FRG_TAG = "playlist_albums_fragment";
    private SwipeRefreshLayout playlistAlbumsSwipeRefreshLayout;
    /**
     * Static and never assigned in this class; a null value after a successful fetch is read as
     * the playlist having no albums, which sends the user back.
     */
    public static PlaylistAlbumsAdapter playlistAlbumsAdapter;
    /**
     * Read only by the timeout check: null or empty, with no error flagged, means the fetch
     * produced nothing and the retry panel is shown.
     */
    public static ArrayList<Album> playlistAlbumModel;
    public static RecyclerView playlistAlbumsRecyclerView;

    /**
     * Retry panel, hidden at creation and at each fetch start, shown on timeout or when the server
     * reports failure while the device is offline.
     */
    private RelativeLayout refreshLayout;
    private ImageView refreshImage;
    private TextView refreshTV;
    private SearchView searchView;

    private Activity activity;
    private ThePlugWorkerThread fragmentAlbumsPlaylistAppWorkerThread;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the fragment,
     * normally the UI thread; the worker task relies on this to touch views.
     */
    private Handler fragmentPlaylistAlbumsUIHandler = new Handler();
    /**
     * Set true by the two failure branches of onPostExecute and false on success; the timeout
     * check reads it so that a reported error does not also bring up the retry panel.
     */
    private boolean ERROR_FLAG = false;

    //The playlist ID and names
    private int playlistID;
    private String playlistName;
    private TextView noAlbumPlaylistHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // The options menu with the refresh and hashtag actions is only offered to logged-in
        // users.
        if(AppController.session.isLoggedIn()){
            setHasOptionsMenu(true);
        }else {
            setHasOptionsMenu(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist_albums, container, false);

        //retrieve arguments
        //the playlist ID and the playlist name
        Bundle args = getArguments();
        // The keys are string resources; without arguments playlistID stays 0 and playlistName
        // stays null, and the title concatenation below then shows the text "null".
        if(args != null){
            playlistID = args.getInt(getString(R.string.playlist_id));
            playlistName = args.getString(getString(R.string.playlist_name));
        }

        //Set the Toolbar title.
        MainActivity.mainToolbar.setTitle(activity.getString(R.string.app_name) +
                activity.getString(R.string.title_separator) + playlistName);

        noAlbumPlaylistHint = (TextView) view.findViewById(R.id.no_album_playlist_hint);
        noAlbumPlaylistHint.setVisibility(View.GONE);

        playlistAlbumsRecyclerView = (RecyclerView) view.findViewById(R.id.playlist_album_recycler_view);

        //use a linear layout managers
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        playlistAlbumsRecyclerView.setLayoutManager(layoutManager);
        // Any touch on the list hides the keyboard and resets search; returning false leaves the
        // event unconsumed, so scrolling and item clicks still work.
        playlistAlbumsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboardResetSearch();
                return false;
            }
        });


        playlistAlbumsSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.playlist_album_fragment_SwipeRefresh);

        //set the listener to refresh layout when the swipe refresh of layout is pulled or reloaded
        playlistAlbumsSwipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers the first fetch until the view is attached and the UI queue runs it;
        // without a connection only a toast is shown and the list stays empty.
        playlistAlbumsSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (AppController.isDataConnectionAvailable(activity)) {
                    getPlaylistAlbumsThread();
                }else {
                    AppController.showToastShort(activity, activity.getString(R.string.network_a_must));
                }
            }
        });


        refreshLayout = (RelativeLayout) view.findViewById(R.id.refresh_playlistAlbums_layout);
        refreshLayout.setVisibility(View.GONE);
        refreshImage = (ImageView) view.findViewById(R.id.playlistAlbums_refresh_imgView);
        refreshTV = (TextView) view.findViewById(R.id.playlistAlbums_retry_tv);

        // The image and the text of the retry panel behave the same: retry directly through
        // refreshGet when online, otherwise warn with a yellow snackbar on the main layout.
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppController.isDataConnectionAvailable(activity)){
                    refreshGet();
                }else {
                    AppController.showSnack(MainActivity.mainLayout, getString(R.string.network_a_must), Color.YELLOW);
                }
            }
        });

        refreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppController.isDataConnectionAvailable(activity)){
                    refreshGet();
                }else {
                    AppController.showSnack(MainActivity.mainLayout, getString(R.string.network_a_must), Color.YELLOW);
                }
            }
        });


        return view;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Resets the title each time the page becomes visible, because the toolbar is shared
        // through MainActivity; activity is the field assigned in onCreate.
        if(isVisibleToUser){
            MainActivity.mainToolbar.setTitle(activity.getString(R.string.app_name) +
                    activity.getString(R.string.title_separator) + playlistName);
        }
    }

    /**
     * A pull gesture only stops the spinner; no new fetch is started from here.
     */
    @Override
    public void onRefresh() {
        if (playlistAlbumsSwipeRefreshLayout != null) {
            playlistAlbumsSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches on the UI thread without the worker hop and with this fragment's tag, so a
     * successful result with no adapter will again pop the back stack.
     */
    private void refreshGet() {
        getUserPlaylistAlbums(activity, playlistID, PLAYLIST_ALBUMS_FRG_TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem hashtag = menu.findItem(R.id.action_hashtag);

        // A missing preference defaults to false, so the hashtag action stays visible unless
        // ad-free was stored as true.
        boolean ad_free = AppController.defaultSharedPrefs.getBoolean(activity.getString(R.string.key_adfree),false);

        if(ad_free || !"#ThePlug".equalsIgnoreCase("#ThePlug")){
            hashtag.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            // Refresh recreates the whole activity, which rebuilds this fragment and runs the
            // fetch again from onCreateView; the item is always passed on to super afterwards.
            case R.id.action_refresh:
                if (AppController.isDataConnectionAvailable(activity)) {
                    activity.recreate();
                } else {
                    AppController.showSnack(MainActivity.mainLayout, getString(R.string.network_a_must), Color.YELLOW);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the soft keyboard of whichever view holds focus. If a search view is set, it then
     * clears the query without submitting it and collapses the view.
     */
    private void hideKeyboardResetSearch(){
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            searchView.setIconified(false);
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.onActionViewCollapsed();
        }
    }

    /**
     * Quits any previous worker so that at most one exists per fragment, then makes a new one;
     * start, prepareHandler and postTask are called in that order.
     */
    private void getPlaylistAlbumsThread() {
        if (fragmentAlbumsPlaylistAppWorkerThread != null) {
            fragmentAlbumsPlaylistAppWorkerThread.quit();
        }
        fragmentAlbumsPlaylistAppWorkerThread = new ThePlugWorkerThread("playlistAlbumsWorkerThread");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The worker thread only hops back to the UI handler, since the spinner and the
                // AsyncTask launch both belong on the UI thread; the network call itself runs
                // inside the AsyncTask.
                fragmentPlaylistAlbumsUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playlistAlbumsSwipeRefreshLayout != null) {
                            playlistAlbumsSwipeRefreshLayout.setRefreshing(true);
                        }
                        getUserPlaylistAlbums(activity, playlistID, PLAYLIST_ALBUMS_FRG_TAG);
                    }
                });

                fragmentPlaylistAlbumsUIHandler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        };
        fragmentAlbumsPlaylistAppWorkerThread.start();
        fragmentAlbumsPlaylistAppWorkerThread.prepareHandler();
        fragmentAlbumsPlaylistAppWorkerThread.postTask(task);
    }

    /**
     * Fetches the albums of a playlist and handles the server response.
     * The retry views also call this method to refresh after an error fetching data or no data.
     * @params: Activity context, the playlist ID and the tag of the caller
     */
    public void getUserPlaylistAlbums(final Activity activity, final int playlist_id, final String key_value) {
        // A local class, so it can capture the method's final parameters; onPreExecute and
        // onPostExecute run on the UI thread, doInBackground on a background thread.
        class ProcessAlbums extends AsyncTask<String, String, JSONObject> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.GONE);
                }
            }


            @Override
            protected JSONObject doInBackground(String... args) {
                Functions userFunction = new Functions();
                // Sends the logged-in user's ID and the playlist ID as a string; a null result is
                // skipped by onPostExecute without changing any view.
                JSONObject json = userFunction.getUserAlbumsPlaylist(AppController.USERID, String.valueOf(playlist_id));
                return json;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                try {
                    // getString throws JSONException when a key is missing, so a response without
                    // "success" or "error" lands in the catch below and changes no views.
                    if (json != null && json.getString("success") != null) {

                        String res = json.getString("success");
                        String red = json.getString("error");

                        // Success is tested first: "1" means albums were returned. Otherwise an
                        // "error" of "1" marks a server-side failure, and any other pair falls to
                        // the last branch; for example success "0" with error "0" reaches the
                        // no-data branch.
                        if (Integer.parseInt(res) == 1) {
                            ERROR_FLAG = false;
                            if (playlistAlbumsSwipeRefreshLayout != null) {
                                playlistAlbumsSwipeRefreshLayout.setRefreshing(false);
                            }

                            // Parsing is delegated to AppController with this fragment's tag; the
                            // adapter item count read next is stored as the playlist's album
                            // count.
                            AppController.parseAlbumsResult(activity, json.toString(), PLAYLIST_ALBUMS_FRG_TAG);
                            if (playlistAlbumsAdapter != null) {
                                AppController.updatePlaylistCount(playlist_id, playlistAlbumsAdapter.getItemCount());
                            }

                            if(refreshLayout != null){
                                refreshLayout.setVisibility(View.GONE);
                            }

                            // Only a fetch started by this fragment reacts to a missing adapter:
                            // it shows the hint, toasts, pops one back stack entry and restores
                            // the plain app title.
                            if (key_value.equalsIgnoreCase(PLAYLIST_ALBUMS_FRG_TAG)){
                                if(playlistAlbumsAdapter == null){
                                    if(noAlbumPlaylistHint != null) {
                                        noAlbumPlaylistHint.setVisibility(View.VISIBLE);
                                    }
                                    AppController.showToastShort(activity, activity.getString(R.string.no_album_playlist_msg));
                                    //go back
                                    FragmentManager fm = getFragmentManager();
                                    if(fm != null){
                                        fm.popBackStack();
                                        MainActivity.mainToolbar.setTitle(getString(R.string.app_name));
                                    }
                                }
                            }


                        }else if(Integer.parseInt(red) == 1){
                            ERROR_FLAG = true;
                            if (playlistAlbumsSwipeRefreshLayout != null) {
                                playlistAlbumsSwipeRefreshLayout.setRefreshing(false);
                            }

                            // A fetch tagged "app_controller" recreates the activity; any other
                            // caller gets a toast and pops every entry up to and including
                            // "playlist_fragment".
                            if(key_value.equalsIgnoreCase("app_controller")){
                                if(noAlbumPlaylistHint != null) {
                                    noAlbumPlaylistHint.setVisibility(View.VISIBLE);
                                }
                                activity.recreate();
                            }else {
                                //playlist_fragment, pop from backstack
                                AppController.showToastShort(activity, activity.getString(R.string.no_album_playlist_msg));
                                FragmentManager fragmentManager = getFragmentManager();
                                if(fragmentManager != null){
                                    fragmentManager.popBackStack("playlist_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    MainActivity.mainToolbar.setTitle(getString(R.string.app_name));
                                }

                            }
                        }else {
                            ERROR_FLAG = true;
                            if (playlistAlbumsSwipeRefreshLayout != null) {
                                playlistAlbumsSwipeRefreshLayout.setRefreshing(false);
                            }

                            // While still online the failure is shown as no data in both the toast
                            // and the hint text; offline, the retry panel is offered instead.
                            if (AppController.isDataConnectionAvailable(activity)) {
                                AppController.showToastShort(activity, activity.getString(R.string.no_data));

                                if(noAlbumPlaylistHint != null) {
                                    noAlbumPlaylistHint.setText(activity.getString(R.string.no_data));
                                    noAlbumPlaylistHint.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (refreshLayout != null) {
                                    refreshLayout.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    }
                } catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }

            }//onPostExecute()

        }

        // execute() runs on the thread calling this method, and every caller shown here is on the
        // UI thread.
        final ProcessAlbums processAlbums = new ProcessAlbums();
        processAlbums.execute();

        //cancel the request after a timeout and offer a retry
        Handler handler = new Handler();
        // This Handler binds to the caller's looper, here the UI thread, and fires 20 000 ms after
        // the fetch starts whether or not it has finished; cancel(true) interrupts doInBackground
        // only if it is still running.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (processAlbums.getStatus() == AsyncTask.Status.RUNNING) {
                    processAlbums.cancel(true);
                }

                if (playlistAlbumsSwipeRefreshLayout != null) {
                    playlistAlbumsSwipeRefreshLayout.setRefreshing(false);
                }

                // The retry panel appears only when no albums are held and no error branch ran; a
                // successful fetch with albums, or a server error that set ERROR_FLAG, leaves it
                // hidden.
                if (playlistAlbumModel != null && playlistAlbumModel.isEmpty() && !ERROR_FLAG) {
                    if (refreshLayout != null) {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                } else if (playlistAlbumModel == null && !ERROR_FLAG) {
                    if (refreshLayout != null) {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 20 * 1000);

    }

    @Override
    public void onDestroy() {
        // Quits the worker's looper along with the fragment so the thread does not outlive it.
        if (fragmentAlbumsPlaylistAppWorkerThread != null) {
            fragmentAlbumsPlaylistAppWorkerThread.quit();
        }
        super.onDestroy();
    }
}
