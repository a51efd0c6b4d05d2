/*
 * Lists songs found for the host activity's "query" extra and lets the search box filter the rows
 * already loaded. Once the view is posted, it goes online through a worker thread that posts back
 * to the UI handler, which runs an AsyncTask to fetch and parse the results with Gson. The results
 * and their adapter are kept in static fields. A 20-second timer cancels a slow fetch and shows
 * the retry panel, which repeats the search with the same keyword. A receiver registered between
 * onResume and onPause redraws rows after playback changes.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dradelia.theplug.R;
import com.dradelia.theplug.adapters.SearchListAdapter;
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
 * Searches the songs for the host's "query" extra (all songs when there is none); the search box
 * filters the rows by name.
 */
public class FragmentSearchList extends Fragment {

  /**
   * Replaced with a new list on each successful search; shared by every instance.
   */
  public static ArrayList<Song> songs_search;
  /**
   * Null until the first search returns, so the text watcher and the receiver check it first.
   */
  public static SearchListAdapter searchListAdapter;
  private String keyword;
  private Handler fragmentSearchListUIHandler = new Handler();
  private ThePlugWorkerThread fragmentSearchListWorkerThread;
  /**
   * Marks an answer with no data or an error, so the timeout does not show the retry panel a
   * second time.
   */
  private boolean ERROR_FLAG_SEARCH = false;
  /**
   * Stays true after the first success, so later timeouts leave the retry panel hidden.
   */
  private boolean searchLoaded = false;
  private Activity activity;
  private ListView searchListView;
  private ProgressBar searchListProgressBar;
  private RelativeLayout refreshLayout;

  public FragmentSearchList() {

  }

  /**
   * The activity is stored for the callbacks below; the host intent's extra is read from it in
   * onCreateView.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
    setHasOptionsMenu(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_search_list, container, false);

    // search_key (drawer, FAB) carries no query: the empty keyword lists every song.
    keyword = activity.getIntent().getStringExtra("query");
    if (keyword == null) {
      keyword = "";
    }

    searchListView = (ListView) view.findViewById(R.id.search_list_lv);
    searchListProgressBar = (ProgressBar) view.findViewById(R.id.search_list_progress_bar);

    EditText searchBox = (EditText) view.findViewById(R.id.search_list_et);
    searchBox.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change filters the current adapter; text typed before results arrive is not applied
        // to them until the text changes again.
        if (searchListAdapter != null) {
          searchListAdapter.getFilter().filter(s);
        }
      }

      @Override public void afterTextChanged(Editable s) {
      }
    });

    refreshLayout = (RelativeLayout) view.findViewById(R.id.refresh_search_list_layout);
    refreshLayout.setVisibility(View.GONE);
    refreshLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A retry reruns the AsyncTask on the UI thread with the keyword read at view creation.
        if (AppController.isDataConnectionAvailable(activity)) {
          getSearchList(activity, keyword);
        } else {
          AppController.showToastShort(activity, activity.getString(R.string.network_a_must));
        }
      }
    });

    // Posted, so it runs once the view is attached.
    searchListView.post(new Runnable() {
      @Override public void run() {
        // Offline, only the retry panel appears; there is no refresh flag like the favourites
        // list.
        if (AppController.isDataConnectionAvailable(activity)) {
          getSearchListThread();
        } else {
          refreshLayout.setVisibility(View.VISIBLE);
        }
      }
    });

    return view;
  }

  /**
   * The worker thread only posts getSearchList back to the UI handler; the AsyncTask does the
   * network work.
   */
  private void getSearchListThread() {
    fragmentSearchListWorkerThread = new ThePlugWorkerThread("searchListWorkerThread");

    Runnable downloadTask = new Runnable() {
      public void run() {
        // Runs on the UI thread
        fragmentSearchListUIHandler.post(new Runnable() {
          public void run() {
            getSearchList(activity, keyword);
          }
        });
      }
    };

    // start must come before prepareHandler, since getLooper returns null for a thread not yet
    // started, and prepareHandler before postTask, which uses its handler.
    fragmentSearchListWorkerThread.start();
    fragmentSearchListWorkerThread.prepareHandler();
    fragmentSearchListWorkerThread.postTask(downloadTask);
  }

  /**
   * The views are used without null checks; both callers run only after onCreateView has set them.
   */
  private void getSearchList(final Activity activity, final String keyword) {

    class ProcessSearch extends AsyncTask<String, String, JSONObject> {

      @Override protected void onPreExecute() {
        super.onPreExecute();
        searchListProgressBar.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
      }

      /**
       * Runs off the UI thread; an empty keyword is sent as is and lists every song.
       */
      @Override protected JSONObject doInBackground(String... args) {
        return new Functions().searchSong(keyword);
      }

      /**
       * Skipped if the timeout cancelled the task, since a cancelled AsyncTask calls onCancelled
       * instead.
       */
      @Override protected void onPostExecute(JSONObject json) {
        searchListProgressBar.setVisibility(View.GONE);

        try {
          if (json == null) {
            ERROR_FLAG_SEARCH = true;
            refreshLayout.setVisibility(View.VISIBLE);
          } else if (Integer.parseInt(json.getString("success")) == 1) {
            ERROR_FLAG_SEARCH = false;
            searchLoaded = true;

            // The array is turned back into text for Gson, and the result is copied into an
            // ArrayList because Arrays.asList has a fixed size.
            Song[] songs = new Gson().fromJson(json.getJSONArray("songs").toString(), Song[].class);
            songs_search = new ArrayList<>(Arrays.asList(songs));

            // A new adapter replaces any earlier one and starts unfiltered.
            searchListAdapter = new SearchListAdapter(activity, songs_search);
            searchListView.setAdapter(searchListAdapter);
            if (songs_search.isEmpty()) {
              AppController.showToastShort(activity, activity.getString(R.string.no_data));
            }
          } else if (Integer.parseInt(json.getString("error")) == 1) {
            ERROR_FLAG_SEARCH = true;
            refreshLayout.setVisibility(View.VISIBLE);
            AppController.showToastShort(activity, activity.getString(R.string.no_data));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    final ProcessSearch processSearch = new ProcessSearch();
    processSearch.execute();

    // Give up on the request after 20 secs
    new Handler().postDelayed(new Runnable() {
      public void run() {
        // Example: a reply after 25 s is still running here and is cancelled; one after 3 s has
        // already finished.
        if (processSearch.getStatus() == AsyncTask.Status.RUNNING) {
          processSearch.cancel(true);
        }

        searchListProgressBar.setVisibility(View.GONE);

        // Only a fetch that neither loaded nor failed, such as one cancelled just above, shows the
        // retry panel here.
        if (!searchLoaded && !ERROR_FLAG_SEARCH) {
          refreshLayout.setVisibility(View.VISIBLE);
        }
      }
    }, 20000L);
  }

  /**
   * Uses the song menu without the three items for a single album or download.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_song, menu);
    menu.findItem(R.id.menu_album).setVisible(false);
    menu.findItem(R.id.menu_download).setVisible(false);
    menu.findItem(R.id.menu_add_album_playlist).setVisible(false);
  }

  /**
   * The handled item is still passed to super, as is every other item.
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
   * Paired with onPause so the receiver is registered only while the fragment is resumed;
   * unregistering an unregistered receiver throws.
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
    // Null when the view was created offline and no worker thread was started.
    if (fragmentSearchListWorkerThread != null) {
      fragmentSearchListWorkerThread.quit();
    }

    super.onDestroy();
  }

  /**
   * Redraws the rows once after each buffering change, so the playing row is marked.
   */
  private final BroadcastReceiver broadcastFragReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Clearing the flag first limits repeated broadcasts to one redraw each time the flag is
      // set.
      if (AppController.PLAYED_SEARCH) {
        AppController.PLAYED_SEARCH = false;
        if (searchListAdapter != null) {
          searchListAdapter.notifyDataSetChanged();
        }
      }
    }
  };
}
