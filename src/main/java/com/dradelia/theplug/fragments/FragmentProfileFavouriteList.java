/*
 * Shows the user's favourite songs in a list, with shuffle-play, a retry panel and the song menu.
 * When the view is ready, a logged-out user gets the favourites kept in shared preferences at
 * once. A logged-in user with a connection goes through a worker thread that hands the work back
 * to the UI handler, which starts an AsyncTask to fetch the songs as JSON and parse them with
 * Gson. The parsed list and its adapter live in static fields, so an instance with no views can
 * update the list already on screen. A 20-second timer ends a fetch that has not finished, and a
 * broadcast receiver lives between onResume and onPause to redraw the rows.
 */
package com.dradelia.theplug.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dradelia.theplug.R;
import com.dradelia.theplug.adapters.FavListAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugWorkerThread;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Song;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's songs from all song playlists (logged in), or the local favourites (logged out).
 */
public class FragmentProfileFavouriteList extends Fragment {

  /**
   * Replaced whole on each successful load, never edited in place; shared by every instance.
   */
  public static ArrayList<Song> profileFavourites;
  /**
   * Null until the first load, so every user of it checks for null.
   */
  public static FavListAdapter favListAdapter;
  /**
   * Created with the fragment and used to bring the download call back from the worker thread.
   */
  private Handler fragmentFavListUIHandler = new Handler();
  private ThePlugWorkerThread fragmentFavListWorkerThread;
  /**
   * Set when the server answered with no data or with an error; the timeout reads it so it does
   * not show the retry panel twice.
   */
  private boolean ERROR_FLAG_FAV = false;
  /**
   * Stays true after the first success, so later timeouts leave the retry panel hidden.
   */
  private boolean favLoaded = false;
  private Activity activity;
  // Stay null on an instance that is not attached (FragmentPlaylists reloads through one).
  private ListView favListView;
  private ProgressBar favListProgressBar;
  private RelativeLayout refreshLayout;

  public FragmentProfileFavouriteList() {

  }

  /**
   * The activity is kept so the posted runnables and the AsyncTask callbacks can show toasts and
   * read strings; setHasOptionsMenu makes the system call onCreateOptionsMenu.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
    setHasOptionsMenu(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_profile_favourite_list, container, false);

    favListView = (ListView) view.findViewById(R.id.fav_list_lv);
    favListProgressBar = (ProgressBar) view.findViewById(R.id.fav_list_progress_bar);

    view.findViewById(R.id.fav_list_shuffle).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Before the first load the adapter is null, and an empty list has nothing to shuffle, so
        // both cases do nothing.
        if (favListAdapter != null && !favListAdapter.isEmpty()) {
          favListAdapter.shufflePlay();
        }
      }
    });

    refreshLayout = (RelativeLayout) view.findViewById(R.id.refresh_fav_list_layout);
    refreshLayout.setVisibility(View.GONE);
    refreshLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A retry starts the AsyncTask straight away on the UI thread, without the worker thread.
        if (AppController.isDataConnectionAvailable(activity)) {
          getFavSongs(activity);
        } else {
          AppController.showToastShort(activity, activity.getString(R.string.network_a_must));
        }
      }
    });

    // Posted, so it runs once the view is attached.
    favListView.post(new Runnable() {
      @Override public void run() {
        // Logged-out users need no network; their favourites come from local storage.
        if (!AppController.session.isLoggedIn()) {
          profileFavourites = AppController.thePlugSharedPrefs.getFavourites(activity);
          // Stored favourites may be absent; an empty list keeps setFavAdapter's isEmpty check
          // from failing and shows the empty-list toast.
          if (profileFavourites == null) {
            profileFavourites = new ArrayList<>();
          }
          setFavAdapter(activity);
        } else if (AppController.isDataConnectionAvailable(activity)) {
          getFavSongsThread();
        } else {
          refreshLayout.setVisibility(View.VISIBLE);
          // Marks the list for reload once a connection is available.
          AppController.REFRESH_FAV = true;
        }
      }
    });

    return view;
  }

  /**
   * The worker thread does no fetching itself; its one task posts getFavSongs back to the UI
   * handler, and the AsyncTask does the network call.
   */
  private void getFavSongsThread() {
    fragmentFavListWorkerThread = new ThePlugWorkerThread("favListWorkerThread");

    Runnable downloadTask = new Runnable() {
      public void run() {
        // Runs on the UI thread
        fragmentFavListUIHandler.post(new Runnable() {
          public void run() {
            getFavSongs(activity);
          }
        });
      }
    };

    // Order matters: getLooper returns null for a thread that has not been started, and postTask
    // uses the handler that prepareHandler creates.
    fragmentFavListWorkerThread.start();
    fragmentFavListWorkerThread.prepareHandler();
    fragmentFavListWorkerThread.postTask(downloadTask);
  }

  /**
   * Also called on a new instance that is not attached: then only the list on screen is
   * refreshed, so the views are checked for null.
   */
  public void getFavSongs(final Activity activity) {

    // Declared inside the method so it can use the activity parameter; each call makes and runs a
    // new task.
    class ProcessFavSongs extends AsyncTask<String, String, JSONObject> {

      @Override protected void onPreExecute() {
        super.onPreExecute();
        if (favListProgressBar != null) {
          favListProgressBar.setVisibility(View.VISIBLE);
        }
        if (refreshLayout != null) {
          refreshLayout.setVisibility(View.GONE);
        }
      }

      /**
       * Runs off the UI thread; a null return means the request failed and is handled as an error
       * below.
       */
      @Override protected JSONObject doInBackground(String... args) {
        return new Functions().getFavSongs(AppController.USERID);
      }

      /**
       * Not called if the timeout cancelled the task, because a cancelled AsyncTask calls
       * onCancelled instead.
       */
      @Override protected void onPostExecute(JSONObject json) {
        if (favListProgressBar != null) {
          favListProgressBar.setVisibility(View.GONE);
        }

        try {
          if (json == null) {
            ERROR_FLAG_FAV = true;
            AppController.REFRESH_FAV = true;
            if (refreshLayout != null) {
              refreshLayout.setVisibility(View.VISIBLE);
            }
          } else if (Integer.parseInt(json.getString("success")) == 1) {
            ERROR_FLAG_FAV = false;
            favLoaded = true;

            // The JSON array is turned back into text so Gson can map each entry to a Song.
            Song[] songs = new Gson().fromJson(json.getJSONArray("songs").toString(), Song[].class);
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size.
            profileFavourites = new ArrayList<>(Arrays.asList(songs));

            setFavAdapter(activity);
          } else if (Integer.parseInt(json.getString("error")) == 1) {
            ERROR_FLAG_FAV = true;
            AppController.REFRESH_FAV = true;
            if (refreshLayout != null) {
              refreshLayout.setVisibility(View.VISIBLE);
            }
            AppController.showToastShort(activity, activity.getString(R.string.no_data));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    final ProcessFavSongs processFavSongs = new ProcessFavSongs();
    processFavSongs.execute();

    // Give up on the request after 20 secs
    new Handler().postDelayed(new Runnable() {
      public void run() {
        // Example: a reply after 25 s is still running here, so it is cancelled and its result
        // never shown; a reply after 3 s has already finished and is left alone.
        if (processFavSongs.getStatus() == AsyncTask.Status.RUNNING) {
          processFavSongs.cancel(true);
        }

        if (favListProgressBar != null) {
          favListProgressBar.setVisibility(View.GONE);
        }

        // Only a fetch that neither loaded nor failed, for example one cancelled just above, shows
        // the retry panel here; the error branches have already shown it.
        if (!favLoaded && !ERROR_FLAG_FAV && refreshLayout != null) {
          refreshLayout.setVisibility(View.VISIBLE);
          AppController.REFRESH_FAV = true;
        }
      }
    }, 20000L);
  }

  /**
   * With views, builds a new adapter over the static list; without them, updates the list already
   * on screen through the shared adapter.
   */
  private void setFavAdapter(Activity activity) {
    if (favListView == null) {
      // Not attached: refresh the list already on screen.
      if (favListAdapter != null) {
        favListAdapter.setFilter(profileFavourites);
      }
      return;
    }

    favListAdapter = new FavListAdapter(activity, profileFavourites);
    favListView.setAdapter(favListAdapter);
    // Both load paths lead here, so an empty result, local or from the server, shows the same
    // message.
    if (profileFavourites.isEmpty()) {
      AppController.showToastShort(activity, activity.getString(R.string.no_song_playlist_msg));
    }
  }

  /**
   * Shares the song menu and hides the three items that act on a single album or download.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_song, menu);
    menu.findItem(R.id.menu_album).setVisible(false);
    menu.findItem(R.id.menu_download).setVisible(false);
    menu.findItem(R.id.menu_add_album_playlist).setVisible(false);
  }

  /**
   * Every item, the handled one included, is also passed to super.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.action_edit_user:
        AppController.loginUserEditDialog(activity, AppController.USEREMAIL);
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Registered here and removed in onPause, so each resume adds one registration and each pause
   * removes it; unregistering a receiver that is not registered throws.
   */
  @Override public void onResume() {
    activity.registerReceiver(broadcastFragReceiver,
        new IntentFilter("com.dradelia.theplug.seekprogress"));
    super.onResume();
  }

  @Override public void onPause() {
    activity.unregisterReceiver(broadcastFragReceiver);
    super.onPause();
  }

  @Override public void onDestroy() {
    // Null when no fetch ran on a worker thread (logged out or offline); quit stops its Looper.
    if (fragmentFavListWorkerThread != null) {
      fragmentFavListWorkerThread.quit();
    }

    super.onDestroy();
  }

  /**
   * Redraws the rows once after each buffering change, so the playing row is marked.
   */
  private final BroadcastReceiver broadcastFragReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // The flag is cleared before redrawing, so later broadcasts cause no redraw until the flag
      // is set again.
      if (AppController.PLAYED_FAV_LIST) {
        AppController.PLAYED_FAV_LIST = false;
        if (favListAdapter != null) {
          favListAdapter.notifyDataSetChanged();
        }
      }
    }
  };
}
