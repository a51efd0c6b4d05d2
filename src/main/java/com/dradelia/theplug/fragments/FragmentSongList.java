/*
 * Loads and shows the songs of one album, using the ID, names, cover and file that the host
 * activity's intent extras supply. On view creation it posts a first load. With a connection, that
 * load goes through a worker thread that hands straight back to the UI thread, where an AsyncTask
 * fetches the album's JSON. Without a connection, it shows the refresh layout, and a tap on it
 * retries. A 20-second timer cancels a fetch that is still running and offers refresh if nothing
 * loaded. The loaded list feeds a static adapter, which the shuffle button and a broadcast
 * receiver (registered only between onResume and onPause) also use.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.adapters.SongListAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugWorkerThread;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Song;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the songs of the album named in the host's extras, with shuffle play; a tap on the cover
 * offers its download, and the menu the album's file where it has one.
 */
public class FragmentSongList extends Fragment {

  /**
   * Static, so every instance shares it. The shuffle button and receiver act on the adapter from
   * the latest successful load by any instance, and it outlives this fragment's views.
   */
  public static SongListAdapter songListAdapter;
  private ArrayList<Song> songList;
  private int albumID;
  private String albumName, artistName, albumImage, albumFile;
  private Handler fragmentSongListUIHandler = new Handler();
  private ThePlugWorkerThread fragmentSongListWorkerThread;
  /**
   * Set when the reply was null or reported an error, and cleared on success. The timeout reads it
   * so it leaves alone a failure that onPostExecute already handled.
   */
  private boolean ERROR_FLAG_SONGLIST = false;
  private Activity activity;
  private ListView songListView;
  private ProgressBar songListProgressBar;
  private RelativeLayout refreshLayout;

  public FragmentSongList() {

  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept for the whole fragment life. Every later callback, including the delayed runnables,
    // uses this reference rather than calling getActivity again.
    activity = getActivity();
    setHasOptionsMenu(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_song_list, container, false);

    // Without extras every album field keeps its default: albumID is 0 and the strings are null.
    Bundle extras = activity.getIntent().getExtras();
    if (extras != null) {
      albumID = extras.getInt(getString(R.string.id));
      albumName = extras.getString(getString(R.string.album_name));
      artistName = extras.getString(getString(R.string.artist_name));
      albumImage = extras.getString(getString(R.string.image));
      albumFile = extras.getString(getString(R.string.album_file));
    }

    ImageView cover = (ImageView) view.findViewById(R.id.song_list_cover);
    // Every whitespace character in the joined URL becomes %20, so an image named "My Cover.jpg"
    // is requested as "My%20Cover.jpg". The placeholder shows until the image arrives.
    Picasso.with(activity)
        .load((AppController.BaseURLForAlbumsImage + albumImage).replaceAll("\\s", "%20"))
        .placeholder(R.drawable.albumcover_placeholder)
        .into(cover);
    // The host must be an AlbumSongsActivity, or this tap throws ClassCastException.
    cover.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ((AlbumSongsActivity) activity).PromptToDownloadImage(activity, albumName, artistName,
            albumImage);
      }
    });

    songListView = (ListView) view.findViewById(R.id.song_list_lv);
    songListProgressBar = (ProgressBar) view.findViewById(R.id.song_list_progress_bar);

    view.findViewById(R.id.song_list_shuffle).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Shuffle does nothing until a load has produced a non-empty adapter.
        if (songListAdapter != null && !songListAdapter.isEmpty()) {
          songListAdapter.shufflePlay();
        }
      }
    });

    refreshLayout = (RelativeLayout) view.findViewById(R.id.refresh_song_list_layout);
    refreshLayout.setVisibility(View.GONE);
    refreshLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A retry calls getSongList directly and skips the worker thread. A click already runs on
        // the UI thread, which is where AsyncTask.execute must be called.
        if (AppController.isDataConnectionAvailable(activity)) {
          getSongList(activity, String.valueOf(albumID));
        } else {
          AppController.showToastShort(activity, activity.getString(R.string.network_a_must));
        }
      }
    });

    // Posted, so it runs once the view is attached.
    songListView.post(new Runnable() {
      @Override public void run() {
        if (AppController.isDataConnectionAvailable(activity)) {
          getSongListThread();
        } else {
          refreshLayout.setVisibility(View.VISIBLE);
          // Marks the list for reload once a connection is available.
          AppController.REFRESH_SONGLIST = true;
        }
      }
    });

    return view;
  }

  /**
   * Each call creates a new worker and keeps only the latest in the field that onDestroy quits.
   * The worker's task does no network work itself; it only posts back to
   * fragmentSongListUIHandler. That handler is bound to the thread that constructed the fragment,
   * so getSongList and its AsyncTask start there.
   */
  private void getSongListThread() {
    fragmentSongListWorkerThread = new ThePlugWorkerThread("songListWorkerThread");

    Runnable downloadTask = new Runnable() {
      public void run() {
        // Runs on the UI thread
        fragmentSongListUIHandler.post(new Runnable() {
          public void run() {
            getSongList(activity, String.valueOf(albumID));
          }
        });
      }
    };

    fragmentSongListWorkerThread.start();
    fragmentSongListWorkerThread.prepareHandler();
    fragmentSongListWorkerThread.postTask(downloadTask);
  }

  /**
   * Each call starts its own AsyncTask and its own 20-second timer, but all calls write the same
   * fields: songList, songListAdapter and ERROR_FLAG_SONGLIST. The activity parameter shadows the
   * field of the same name.
   */
  private void getSongList(final Activity activity, final String album_id) {

    class ProcessSongList extends AsyncTask<String, String, JSONObject> {

      @Override protected void onPreExecute() {
        super.onPreExecute();
        // The spinner shows and the refresh layout hides for the length of the request, including
        // on a retry.
        songListProgressBar.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
      }

      @Override protected JSONObject doInBackground(String... args) {
        // Runs off the UI thread. The JSON, or null, reaches onPostExecute unless the task was
        // cancelled first, in which case AsyncTask skips onPostExecute.
        return new Functions().getFavSongsAlbumID(album_id);
      }

      @Override protected void onPostExecute(JSONObject json) {
        // The host replaces this root fragment when it opens another list; its reply is dropped.
        if (!isAdded()) {
          return;
        }

        songListProgressBar.setVisibility(View.GONE);

        try {
          // A null reply sets both flags and offers the refresh layout without a toast, unlike the
          // error branch below.
          if (json == null) {
            ERROR_FLAG_SONGLIST = true;
            AppController.REFRESH_SONGLIST = true;
            refreshLayout.setVisibility(View.VISIBLE);
          } else if (Integer.parseInt(json.getString("success")) == 1) {
            ERROR_FLAG_SONGLIST = false;

            // Gson maps the "songs" array to Song objects through its text form. Wrapping
            // Arrays.asList in an ArrayList gives a resizable list, since Arrays.asList alone is
            // fixed-size.
            Song[] songs = new Gson().fromJson(json.getJSONArray("songs").toString(), Song[].class);
            songList = new ArrayList<>(Arrays.asList(songs));

            // The static adapter is replaced on every successful load, so the shuffle button and
            // receiver switch to this list.
            songListAdapter = new SongListAdapter(activity, songList);
            songListView.setAdapter(songListAdapter);
          } else if (Integer.parseInt(json.getString("error")) == 1) {
            ERROR_FLAG_SONGLIST = true;
            AppController.REFRESH_SONGLIST = true;
            refreshLayout.setVisibility(View.VISIBLE);
            AppController.showToastShort(activity, activity.getString(R.string.no_data));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    final ProcessSongList processSongList = new ProcessSongList();
    processSongList.execute();

    // Give up on the request after 20 secs
    new Handler().postDelayed(new Runnable() {
      public void run() {
        if (processSongList.getStatus() == AsyncTask.Status.RUNNING) {
          processSongList.cancel(true);
        }

        songListProgressBar.setVisibility(View.GONE);

        if (songList == null && !ERROR_FLAG_SONGLIST && isAdded()) {
          refreshLayout.setVisibility(View.VISIBLE);
          AppController.REFRESH_SONGLIST = true;
        }
      }
    }, 20000L);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_song, menu);
    // Album and add-album-to-playlist are hidden on this screen. Download shows only when
    // albumFile is neither null nor empty.
    menu.findItem(R.id.menu_album).setVisible(false);
    menu.findItem(R.id.menu_add_album_playlist).setVisible(false);
    menu.findItem(R.id.menu_download).setVisible(!TextUtils.isEmpty(albumFile));
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.menu_download:
        AppController.checkAppPermission(activity, albumFile, 0, "", albumName, artistName,
            albumImage, AppController.Type_ALBUM);
        break;
      case R.id.action_edit_user:
        AppController.loginUserEditDialog(activity, AppController.USEREMAIL);
        break;
    }

    // The return value is whatever super gives, even for the items handled above.
    return super.onOptionsItemSelected(item);
  }

  @Override public void onResume() {
    // Must stay paired with the unregister in onPause, because unregistering a receiver that is
    // not registered throws IllegalArgumentException. The receiver is therefore live only while
    // the fragment is resumed.
    activity.registerReceiver(broadcastFragReceiver,
        new IntentFilter("com.dradelia.theplug.seekprogress"));

    super.onResume();
  }

  @Override public void onPause() {
    activity.unregisterReceiver(broadcastFragReceiver);
    super.onPause();
  }

  @Override public void onDestroy() {
    // A worker exists only if the first posted load found a connection; retries never create one.
    if (fragmentSongListWorkerThread != null) {
      fragmentSongListWorkerThread.quit();
    }

    super.onDestroy();
  }

  /**
   * Redraws the rows once after each buffering change, so the playing row is marked.
   */
  private final BroadcastReceiver broadcastFragReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // PLAYED_SONG is static in AppController and is cleared before redrawing. Whichever receiver
      // sees it first consumes it, and later broadcasts do nothing until it is set again.
      if (AppController.PLAYED_SONG) {
        AppController.PLAYED_SONG = false;
        if (songListAdapter != null) {
          songListAdapter.notifyDataSetChanged();
        }
      }
    }
  };
}
