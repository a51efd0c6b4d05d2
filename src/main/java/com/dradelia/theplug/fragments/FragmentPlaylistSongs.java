/*
 * Shows the songs of one playlist, with a header image, a summary line, shuffle controls and a
 * repeat button that follow the playback service. onCreateView reads the playlist id, name and
 * count from the fragment arguments and then from the activity's intent extras, and posts a first
 * load. That load goes through a worker thread that posts back to the UI handler, which runs the
 * ProcessSongs AsyncTask. ProcessSongs fetches JSON through Functions, hands it to
 * AppController.parseSongsResult, and then reads the static adapter and song list. onResume
 * registers two receivers for service broadcasts and onPause unregisters them, using registration
 * flags in AppController that other code shares. Shared AppController flags (repeatOnce,
 * repeatAll, PlaylistLoaded, PLAYED_PLAYLIST_SONG) carry playback state between this fragment, its
 * receivers and the service.
 */
package com.dradelia.theplug.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import android.widget.TextView;
import android.widget.Toast;

import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.adapters.SongsPlaylistAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.app.ThePlugService;
import com.dradelia.theplug.app.ThePlugWorkerThread;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Song;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the pull-to-refresh listener for its own SwipeRefreshLayout. The three public
 * static fields belong to the class, not the instance, so every instance and any other class see
 * the same adapter, list and list view.
 */
public class FragmentPlaylistSongs extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

  public static final String PLAYLIST_SONGS_FRAG_TAG = "playlist_songs";
  /**
   * Read here but never assigned in this fragment; it stays null until the song results have been
   * parsed, so most uses below check it for null first.
   */
  public static SongsPlaylistAdapter playlistSongsAdapter;
  /**
   * The song list whose first entry drives the shuffle button and whose lengths are summed in
   * calculateTotalLength; it may be null or empty, and the 20-second timeout tests both cases.
   */
  public static ArrayList<Song> songsPlaylist;
  /**
   * Assigned in onCreateView; nested scrolling is turned on from Lollipop so the list can scroll
   * together with the collapsing header.
   */
  public static ListView songsPlaylistView;
  /**
   * Most of these are copied from each service broadcast in updateUI; songListTotal is instead set
   * from the adapter count after a successful load and feeds the summary text.
   */
  private int trackID, trackLength, counter, bufferingLevel, songListTotal, mediamax;
  /**
   * Filled from the first song only when the shuffle button is clicked, then passed on to
   * AppController.getFileSize.
   */
  private String Track_Name, Track_File, AudioLink;
  private int Track_ID, Track_Length, Track_Num;
  private String a_Artist, a_File, a_Year, a_Genre;
  private int a_Ndisc, a_Length, a_ID;
  private String a_Image;

  /**
   * Set from the arguments or extras, and again on each getSongsPlaylist call; updateUI compares
   * it with the playlist id in service broadcasts.
   */
  private int playlistID;
  private String playlistName, album_Details, album_Name;
  private int playlistItemCount;
  /**
   * Album details of the first song, captured after a successful load so that updateUI can draw
   * the header later when the load happened while music was playing.
   */
  private int playlistAlbumID, playlistAlbumLength, playlistAlbumNdisc;
  private String playlistAlbumName, playlistAlbumImage, playlistAlbumArtist, playlistAlbumFile,
      playlistAlbumYear, playlistAlbumGenre;
  // values broadcast by the playback service
  private String service_AudioLink, service_AlbumName, service_TrackTitle, service_TrackArtist,
      service_AlbumImage, service_PlaylistName, service_Adapter, service_AlbumFile,
      service_AlbumYear, service_AlbumGenre;
  /**
   * These keep the values of the last broadcast that carried extras; a broadcast without extras
   * leaves them unchanged.
   */
  private int service_PlaylistID, service_AlbumID, service_AlbumLength, service_AlbumNdisc;
  /**
   * Created with the looper of the thread that constructs the fragment; the worker thread posts
   * through it so the load starts on that thread.
   */
  private Handler fragmentSongsPlaylistUIHandler = new Handler();
  /**
   * Replaced on each getPlaylistsThread call and quit in onDestroy.
   */
  private ThePlugWorkerThread fragmentSongsPlaylistWorkerThread;
  private Bundle extras;
  /**
   * Set true when the server reports an error and false on success; the 20-second timeout reads it
   * to decide whether to show the retry panel.
   */
  private boolean ERROR_FLAG_SONGPLAYLIST = false;
  //this is for views
  private Activity activity;
  /**
   * The inflated root; the shuffle click also passes it to AppController.getFileSize.
   */
  private View view;
  private TextView refreshTV, ad_Artist, ad_AlbumDetails;
  private ImageView refreshImage, popupImage, buttonRepeat, songAlbumImage, ad_Download,
      ad_ShufflePlay;
  private CollapsingToolbarLayout collapsingToolbar;
  private FloatingActionButton fab_Shuffle;
  private ProgressBar playlistSongProgressBar;
  private RelativeLayout refreshLayout, ad_Layout;
  private SwipeRefreshLayout songsPlaylistSwipeRefreshLayout;
  /**
   * Small album thumbnail in the details row; set only on Lollipop and above.
   */
  private ImageView ad_AlbumImage;
  /**
   * Fragments need a public no-argument constructor so the framework can re-create them; the
   * values come from arguments and extras instead.
   */
  public FragmentPlaylistSongs() {

  }

  /**
   * Caches the host activity for the receivers, listeners and tasks below. Turning on the options
   * menu makes the framework call onCreateOptionsMenu.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
    setHasOptionsMenu(true);
  }

  Toolbar toolbar;

  /**
   * Inflates a layout chosen by API level and loads the playlist identity. It posts the first load
   * and, from Lollipop on, wires the header, the shuffle buttons and the repeat button. Below
   * Lollipop those fields stay null, and the later code checks them before use.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      view = inflater.inflate(R.layout.fragment_playlist_songs, container, false);
    } else {
      view = inflater.inflate(R.layout.fragment_playlist_songs_ics, container, false);
    }

    toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    // Cast Activity
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    activity.setSupportActionBar(toolbar);
    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    //ProgressBar
    playlistSongProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

    extras = activity.getIntent().getExtras();

    final Bundle bundle = getArguments();

    // The intent extras are read second, so when both sources are present, the extras win for id,
    // name and count.
    if (bundle != null) {
      playlistID = bundle.getInt(getString(R.string.playlist_id));
      playlistName = bundle.getString(getString(R.string.playlist_name));
      playlistItemCount = bundle.getInt(getString(R.string.item_count));
    }

    if (extras != null) {
      playlistID = extras.getInt(getString(R.string.playlist_id));
      playlistName = extras.getString(getString(R.string.playlist_name));
      playlistItemCount = extras.getInt(getString(R.string.item_count));
    }

    songsPlaylistSwipeRefreshLayout =
        (SwipeRefreshLayout) view.findViewById(R.id.playlist_song_fragment_SwipeRefresh);

    songsPlaylistSwipeRefreshLayout.setOnRefreshListener(this);

    // Posted rather than run at once, so it runs after onCreateView returns; by then fab_Shuffle
    // and refreshLayout, assigned further down, are set. With no connection it shows the retry
    // panel and raises AppController.REFRESH_SONGPLAYLIST instead of loading.
    songsPlaylistSwipeRefreshLayout.post(new Runnable() {

      @Override public void run() {

        if (AppController.isDataConnectionAvailable(activity)) {
          getPlaylistsThread();
        } else {

          if (refreshLayout != null) {
            refreshLayout.setVisibility(View.VISIBLE);
          }

          if (fab_Shuffle != null) {
            fab_Shuffle.setVisibility(View.GONE);
          }

          AppController.REFRESH_SONGPLAYLIST = true;
        }
      }
    });

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      // Looked up in the activity's view tree, not the inflated fragment view; it may be absent,
      // hence the null check.
      CollapsingToolbarLayout collapsingToolbar =
          (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
      if (collapsingToolbar != null) {
        collapsingToolbar.setTitleEnabled(false);
      }

      songAlbumImage = (ImageView) view.findViewById(R.id.headerImg);
      fab_Shuffle = (FloatingActionButton) view.findViewById(R.id.fb_shuffle);

      ad_Download = (ImageView) view.findViewById(R.id.downloadImg);
      // Downloading is not offered on this screen, so the download icon is hidden for good.
      ad_Download.setVisibility(View.GONE);

      ad_Layout = (RelativeLayout) view.findViewById(R.id.albumDetailsLayout);
      ad_AlbumImage = (ImageView) view.findViewById(R.id.albumDetailsImage);
      ad_ShufflePlay = (ImageView) view.findViewById(R.id.shufflePlay);
      ad_Artist = (TextView) view.findViewById(R.id.artistTitle);
      ad_AlbumDetails = (TextView) view.findViewById(R.id.albumDetails);
      ad_Artist.setText(playlistName);

      // No code in this fragment makes the button visible again; the other branches only hide it.
      fab_Shuffle.setVisibility(View.GONE);

      // Plays the first song of the static list, so it expects a non-empty list. All whitespace in
      // the file name becomes %20, for example "My Song.mp3" becomes "My%20Song.mp3" after the
      // base URL.
      fab_Shuffle.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {

          String urlForSong = AppController.BaseURLForSongs + songsPlaylist.get(0).getFilename();
          AudioLink = urlForSong.replaceAll("\\s", "%20");
          Track_ID = songsPlaylist.get(0).getId();
          Track_Num = songsPlaylist.get(0).getNum();
          Track_Name = songsPlaylist.get(0).getName();
          Track_File = songsPlaylist.get(0).getFilename();
          Track_Length = songsPlaylist.get(0).getLength();
          a_Artist = songsPlaylist.get(0).getArtist_name();
          a_ID = songsPlaylist.get(0).getAlbum_id();
          album_Name = songsPlaylist.get(0).getAlbum_name();
          a_Image = songsPlaylist.get(0).getAlbum_image();
          a_File = songsPlaylist.get(0).getAlbum_file();
          a_Year = songsPlaylist.get(0).getYear();
          a_Genre = songsPlaylist.get(0).getGenre_name();
          a_Length = songsPlaylist.get(0).getAlbum_length();
          a_Ndisc = songsPlaylist.get(0).getNdisc();

          // Hands the first track's details and the whole list to AppController.getFileSize,
          // tagged "SONGS_PLAYLIST_ADAPTER" with this playlist id; updateUI later matches that tag
          // and id in service broadcasts.
          AppController.getFileSize(activity, Track_Name, a_Artist, album_Name, a_Image, view,
              AudioLink, 0, "SONGS_PLAYLIST_ADAPTER", Track_ID, playlistID,
              playlistItemCount, songsPlaylist, 0, 0);
        }
      });

      ad_ShufflePlay.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {

          // Shuffling is delegated to the adapter; the click does nothing before the adapter
          // exists.
          if (playlistSongsAdapter != null) {
            playlistSongsAdapter.shufflePlay();
          }
        }
      });

      // The icon shows the current mode, and a click asks the service for the next one: off sends
      // "repeat" (once), once sends "repeatall", and all sends "clearrepeat". The listener stays
      // as built here until updateUI rebuilds it on the next progress broadcast.
      buttonRepeat = (ImageView) view.findViewById(R.id.btnRepeat);

      if (buttonRepeat != null) {

        if (AppController.repeatOnce) {
          buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_once_white);
          buttonRepeat.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View arg0) {

              Intent i = new Intent(activity, ThePlugService.class);
              i.setAction("com.dradelia.theplug.action.repeatall");
              activity.startService(i);

              // Set locally right away; repeatReceiver then sets both flags from the status the
              // service broadcasts back.
              AppController.repeatAll = true;
            }
          });
        } else if (AppController.repeatAll) {
          buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_white);

          buttonRepeat.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View arg0) {

              Intent i = new Intent(activity, ThePlugService.class);
              i.setAction("com.dradelia.theplug.action.clearrepeat");
              activity.startService(i);

              AppController.repeatOnce = false;

              AppController.repeatAll = false;
            }
          });
        } else {
          buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_off_white);

          buttonRepeat.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View arg0) {

              Intent i = new Intent(activity, ThePlugService.class);
              i.setAction("com.dradelia.theplug.action.repeat");
              activity.startService(i);

              AppController.repeatOnce = true;
            }
          });
        }
      }
    }

    songsPlaylistView = (ListView) view.findViewById(R.id.playlist_song_lv);

    if (songsPlaylistView != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        songsPlaylistView.setNestedScrollingEnabled(true);
      }
    }

    // Retry panel, hidden at first; it is shown when there is no connection at start-up and by the
    // 20-second timeout when no songs arrived.
    refreshLayout = (RelativeLayout) view.findViewById(R.id.refresh_playlist_song_layout);
    refreshLayout.setVisibility(View.GONE);
    refreshImage = (ImageView) view.findViewById(R.id.playlist_song_refresh_imgView);
    refreshTV = (TextView) view.findViewById(R.id.playlist_song_retry_tv);

    // The retry image and the retry text do the same thing: reload if a connection exists,
    // otherwise show a short toast.
    refreshImage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (AppController.isDataConnectionAvailable(activity)) {
          refreshGet();
        } else {
          AppController.showToastShort(activity, getString(R.string.network_a_must));
        }
      }
    });

    refreshTV.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (AppController.isDataConnectionAvailable(activity)) {
          refreshGet();
        } else {
          AppController.showToastShort(activity, getString(R.string.network_a_must));
        }
      }
    });

    return view;
  }

  /**
   * Draws the header from one album's details and makes it open that album. A null image or a
   * missing header view leaves the header untouched. Spaces in the image name are encoded, so
   * "cover 1.jpg" becomes BaseURLForAlbumsImage + "cover%201.jpg". The header is loaded at 500x500
   * with center crop, shrinking only images larger than that. The thumbnail is loaded at 50x50
   * with the launcher icon as placeholder and error image.
   */
  public void getPlaylistImage(final int id, final String name, final String image,
      final String artist, final String file, final String year, final String genre,
      final int length, final int ndisc) {

    // A null image, or no header view (below Lollipop the layout has none), leaves the header
    // untouched.
    if (image != null && songAlbumImage != null) {

      String urlForImage = AppController.BaseURLForAlbumsImage + image;

      final String image_url = urlForImage.replaceAll("\\s", "%20");

      songAlbumImage.setVisibility(View.VISIBLE);

      //load image
      Picasso.with(activity)
          .load(image_url)
          .resize(500, 500)
          .centerCrop()
          .onlyScaleDown()
          .error(R.drawable.albumcover_placeholder)
          .noFade()
          .into(songAlbumImage);

      // Replaced on every call, so a click opens whichever album was drawn last, with all nine
      // details in the bundle.
      songAlbumImage.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {

          Intent album = new Intent(activity, AlbumSongsActivity.class);
          Bundle current_item = new Bundle();
          //put data to bundle
          current_item.putInt(AppController.getAppContext().getString(R.string.id), id);
          current_item.putString(AppController.getAppContext().getString(R.string.album_name),
              name);
          current_item.putString(AppController.getAppContext().getString(R.string.artist_name),
              artist);
          current_item.putString(AppController.getAppContext().getString(R.string.album_file),
              file);
          current_item.putString(AppController.getAppContext().getString(R.string.image), image);
          current_item.putString(AppController.getAppContext().getString(R.string.year), year);
          current_item.putString(AppController.getAppContext().getString(R.string.genre_name),
              genre);
          current_item.putInt(AppController.getAppContext().getString(R.string.album_length),
              length);
          current_item.putInt(AppController.getAppContext().getString(R.string.ndisc), ndisc);
          // The key and its value are the same string, so the receiving activity can tell this
          // launch apart by checking for the key.
          current_item.putString(AppController.getAppContext().getString(R.string.plugging_key),
              AppController.getAppContext().getString(R.string.plugging_key));
          album.putExtras(current_item);
          activity.startActivity(album);
        }
      });

      ad_AlbumImage.setVisibility(View.VISIBLE);

      if (ad_AlbumImage != null) {

        Picasso.with(activity)
            .load(image_url)
            .resize(50, 50)
            .onlyScaleDown()
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)
            .into(ad_AlbumImage);
      }
    }
  }

  /**
   * Reloads only when the adapter exists and is empty; with songs present, a pull just stops the
   * spinner. The spinner is cleared at the end in every case, even right after a load starts, so
   * during that load only the progress bar from onPreExecute shows.
   */
  @Override public void onRefresh() {
    //Pull to refresh is called

    if ((playlistSongsAdapter != null) && (playlistSongsAdapter.isEmpty())) {
      if (AppController.isDataConnectionAvailable(activity)) {
        if (songsPlaylistSwipeRefreshLayout != null) {
          songsPlaylistSwipeRefreshLayout.setRefreshing(true);
        }

        if (playlistSongsAdapter != null) {
          playlistSongsAdapter.clear();
        }
        getSongsPlaylist(activity, AppController.USERID, playlistID, "playlist_songs");
      }
    }

    if (songsPlaylistSwipeRefreshLayout != null) {
      songsPlaylistSwipeRefreshLayout.setRefreshing(false);
    }
  }

  /**
   * Clears the adapter and reloads without checking the connection; both of its callers check
   * first.
   */
  private void refreshGet() {
    if (playlistSongsAdapter != null) {
      playlistSongsAdapter.clear();
    }
    getSongsPlaylist(activity, AppController.USERID, playlistID, "playlist_songs");
  }

  /**
   * Each call quits the worker thread made before and makes a new one; onDestroy quits the last.
   * The worker only posts back to the UI thread; the request runs in ProcessSongs.
   */
  private void getPlaylistsThread() {
    // Quitting the previous worker first keeps only one load thread alive when this runs more than
    // once.
    if (fragmentSongsPlaylistWorkerThread != null) {
      fragmentSongsPlaylistWorkerThread.quit();
    }
    // Creates the worker thread that loads the playlist songs
    fragmentSongsPlaylistWorkerThread =
        new ThePlugWorkerThread("songsPlaylistWorkerThread");

    // Sets Runnable to run in the background thread
    Runnable downloadTask = new Runnable() {
      // Defines the code to run for this task
      public void run() {

        // Runs on the UI thread
        fragmentSongsPlaylistUIHandler.post(new Runnable() {
          public void run() {

            //download playlist songs here

            if (songsPlaylistSwipeRefreshLayout != null) {
              songsPlaylistSwipeRefreshLayout.setRefreshing(true);
            }

            getSongsPlaylist(activity, AppController.USERID, playlistID, "playlist_songs");
          }
        });
        // Runs on the UI thread
        fragmentSongsPlaylistUIHandler.post(new Runnable() {
          public void run() {
          }
        });
      }
    };

    // Kept in this order, so the task is posted only after the thread has started and its handler
    // has been prepared.
    fragmentSongsPlaylistWorkerThread.start();
    fragmentSongsPlaylistWorkerThread.prepareHandler();
    fragmentSongsPlaylistWorkerThread.postTask(downloadTask);
  }

  /**
   * Starts one fetch for playlist_id and a 20-second watchdog for it. key_value "playlist_songs"
   * turns on header capture and the empty-list toast. "app_controller" suppresses the toast on a
   * server error. Each call makes its own task and watchdog, so overlapping calls each run to
   * completion or timeout.
   */
  public void getSongsPlaylist(final Activity activity, String user_id, final int playlist_id,
      final String key_value) {
    playlistID = playlist_id;

    // A local class, so it captures the final parameters and reaches the fragment's fields;
    // onPreExecute and onPostExecute run on the UI thread and doInBackground on a background
    // thread.
    class ProcessSongs extends AsyncTask<String, String, JSONObject> {

      @Override protected void onPreExecute() {

        super.onPreExecute();

        if (playlistSongProgressBar != null) {
          playlistSongProgressBar.setVisibility(View.VISIBLE);
        }

        if (refreshLayout != null) {
          refreshLayout.setVisibility(View.GONE);
        }
      }

      /**
       * The network request runs here, off the UI thread; the JSON it returns, or null, goes
       * straight to onPostExecute.
       */
      @Override protected JSONObject doInBackground(String... args) {

        final Functions userFunction = new Functions();
        final JSONObject json = userFunction.getSongsPlaylist(user_id, String.valueOf(playlist_id));

        return json;
      }

      /**
       * Branches on the server flags. A "success" of 1 parses the songs and refreshes the UI.
       * Otherwise an "error" of 1 marks the error, tells the user and finishes the activity. Any
       * other pair, or a null result, changes nothing, and the watchdog later hides the progress
       * bar. A missing key throws JSONException, which is caught and only printed. After the
       * watchdog cancels the task, AsyncTask does not call this method.
       */
      @Override protected void onPostExecute(JSONObject json) {

        try {
          if (json != null && json.getString("success") != null) {
            final String res = json.getString("success");
            String red = json.getString("error");

            if (Integer.parseInt(res) == 1) {
              //make variable false
              ERROR_FLAG_SONGPLAYLIST = false;

              if (playlistSongProgressBar != null) {
                playlistSongProgressBar.setVisibility(View.GONE);
              }

              if (songsPlaylistSwipeRefreshLayout != null) {
                songsPlaylistSwipeRefreshLayout.setRefreshing(false);
              }

              // Parses the songs through AppController with the same tag; the adapter and list
              // read next are the static fields that nothing in this fragment assigns.
              AppController.parseSongsResult(activity, json.toString(), "playlist_songs");

              if (playlistSongsAdapter != null) {
                playlistSongsAdapter.notifyDataSetChanged();
              }

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // If music is already playing, the header is not drawn now. PlaylistLoaded is
                // raised instead, so updateUI draws this first song's album on the next broadcast
                // unless that broadcast is for this playlist's own adapter.
                AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

                if (playlistSongsAdapter != null) {
                  Song song = playlistSongsAdapter.getItem(0);
                  if (song != null) {
                    if (key_value.equalsIgnoreCase("playlist_songs")) {
                      playlistAlbumID = song.getAlbum_id();
                      playlistAlbumName = song.getAlbum_name();
                      playlistAlbumImage = song.getAlbum_image();
                      playlistAlbumArtist = song.getArtist_name();
                      playlistAlbumFile = song.getAlbum_file();
                      playlistAlbumYear = song.getYear();
                      playlistAlbumGenre = song.getGenre_name();
                      playlistAlbumLength = song.getAlbum_length();
                      playlistAlbumNdisc = song.getNdisc();

                      if (!am.isMusicActive()) {
                        getPlaylistImage(playlistAlbumID, playlistAlbumName, playlistAlbumImage,
                            playlistAlbumArtist, playlistAlbumFile, playlistAlbumYear,
                            playlistAlbumGenre, playlistAlbumLength, playlistAlbumNdisc);
                      } else {
                        AppController.PlaylistLoaded = true;
                      }
                    }
                  }
                }

                // The adapter count becomes the song total shown in the summary and stored by
                // updatePlaylistCount.
                songListTotal = playlistSongsAdapter.getCount();

                calculateTotalLength(activity);

                if (ad_Layout != null) {
                  ad_Layout.setVisibility(View.VISIBLE);
                }
              }

              if (refreshLayout != null) {
                refreshLayout.setVisibility(View.GONE);
              }

              if (key_value.equalsIgnoreCase("playlist_songs")) {
                if ((playlistSongsAdapter != null) && playlistSongsAdapter.isEmpty()) {
                  AppController.showToastShort(activity, getString(R.string.no_song_playlist_msg));
                }
              }
            } else if (Integer.parseInt(red) == 1) {
              //make flag true
              ERROR_FLAG_SONGPLAYLIST = true;
              AppController.REFRESH_SONGPLAYLIST = true;

              if (playlistSongProgressBar != null) {
                playlistSongProgressBar.setVisibility(View.GONE);
              }

              if (songsPlaylistSwipeRefreshLayout != null) {
                songsPlaylistSwipeRefreshLayout.setRefreshing(false);
              }

              if (fab_Shuffle != null) {
                fab_Shuffle.setVisibility(View.GONE);
              }

              // The error toast is skipped for calls tagged "app_controller", but the activity is
              // finished on a server error either way.
              if (!key_value.equalsIgnoreCase("app_controller")) {
                AppController.showToastShort(activity, getString(R.string.no_song_playlist_msg));
              }

              activity.finish();
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    final ProcessSongs processSongs = new ProcessSongs();

    processSongs.execute();

    // Give up on the request after 20 secs
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {

        if (processSongs.getStatus() == AsyncTask.Status.RUNNING) {

          processSongs.cancel(true);
        }

        if (playlistSongProgressBar != null) {
          playlistSongProgressBar.setVisibility(View.GONE);
        }

        if (songsPlaylistSwipeRefreshLayout != null) {
          songsPlaylistSwipeRefreshLayout.setRefreshing(false);
        }

        if ((songsPlaylist == null) || (songsPlaylist.isEmpty())) {

          // Check if there are items in the list
          // If there are none and no error was reported, then enable the refresh layout
          // Else, do not enable it
          if (songsPlaylist != null && songsPlaylist.isEmpty() && !ERROR_FLAG_SONGPLAYLIST) {

            if (refreshLayout != null) {
              refreshLayout.setVisibility(View.VISIBLE);
            }
          } else if (songsPlaylist == null && !ERROR_FLAG_SONGPLAYLIST) {
            if (refreshLayout != null) {
              refreshLayout.setVisibility(View.VISIBLE);
            }
          }
        }
      }
    }, 20000L);
  }

  /**
   * Sums getLength over the static list and formats the total with AppController.getMilliTime. The
   * count comes from songListTotal and picks the word: 1 gives "1" + blank_space + append_song,
   * while 0 or 3 use append_songs. The count is then stored against playlistID through
   * updatePlaylistCount.
   */
  private void calculateTotalLength(final Activity activity) {

    int totalLength = 0;
    // Re-found in the activity's view tree each time, replacing the reference set in onCreateView.
    ad_AlbumDetails = (TextView) activity.findViewById(R.id.albumDetails);

    if (songsPlaylist != null) {
      for (final Song s : songsPlaylist) {
        int songDuration = s.getLength();
        totalLength += songDuration;
      }
    }

    String TotalItemHolder;

    if (songListTotal == 1) {
      TotalItemHolder =
          songListTotal + activity.getString(R.string.blank_space) + AppController.append_song;
    } else {
      TotalItemHolder =
          songListTotal + activity.getString(R.string.blank_space) + AppController.append_songs;
    }

    album_Details =
        TotalItemHolder
            + activity.getString(R.string.title_separator)
            + AppController.getMilliTime(totalLength);

    if (ad_AlbumDetails != null) {
      ad_AlbumDetails.setText(album_Details);
    }

    AppController.updatePlaylistCount(playlistID, songListTotal);
  }

  /**
   * Hides the album, download and add-to-playlist items of the shared song menu, since they do not
   * apply to a playlist screen.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.menu_song, menu);
    MenuItem item_album = menu.findItem(R.id.menu_album);
    MenuItem item_download = menu.findItem(R.id.menu_download);
    MenuItem item_add = menu.findItem(R.id.menu_add_album_playlist);

    item_album.setVisible(false);
    item_download.setVisible(false);
    item_add.setVisible(false);
  }

  /**
   * Only the edit-user item is handled here; every selection still goes to the superclass, and its
   * result is returned.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    switch (id) {
      case R.id.action_edit_user:
        AppController.loginUserEditDialog(activity, AppController.USEREMAIL);
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Quits the last worker thread made by getPlaylistsThread so its looper does not outlive the
   * fragment.
   */
  @Override public void onDestroy() {
    if (fragmentSongsPlaylistWorkerThread != null) {
      fragmentSongsPlaylistWorkerThread.quit();
    }

    super.onDestroy();
  }

  /**
   * Unregisters only when the shared AppController flag says a receiver is registered, then clears
   * the flag. unregisterReceiver throws IllegalArgumentException for a receiver this activity
   * never registered; that case is caught, logged and shown as a long toast.
   */
  @Override public void onPause() {
    // Unregister the service broadcasts
    if (AppController.broadcastIsRegistered) {
      try {
        activity.unregisterReceiver(broadcastFragReceiver);
        AppController.broadcastIsRegistered = false;
      } catch (Exception e) {
        e.printStackTrace();
        Toast.makeText(activity, e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG)
            .show();
      }
    }

    if (AppController.repeatBroadcastIsRegistered) {
      try {
        activity.unregisterReceiver(repeatReceiver);
        AppController.repeatBroadcastIsRegistered = false;
      } catch (Exception e) {
        e.printStackTrace();
        Toast.makeText(activity, e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG)
            .show();
      }
    }

    super.onPause();
  }

  /**
   * Registers each receiver only when its shared AppController flag is false; when another screen
   * has already set a flag, that registration is skipped here.
   */
  @Override public void onResume() {

    if (!AppController.broadcastIsRegistered) {
      // Register for the particular broadcast based on ACTION string
      IntentFilter filter_song_progress =
          new IntentFilter("com.dradelia.theplug.seekprogress");
      activity.registerReceiver(broadcastFragReceiver, filter_song_progress);

      // Set the flag to true
      AppController.broadcastIsRegistered = true;
    }

    if (!AppController.repeatBroadcastIsRegistered) {
      // Register for the particular broadcast based on ACTION string
      IntentFilter filter = new IntentFilter("com.dradelia.theplug.repeatbroadcastaction");
      activity.registerReceiver(repeatReceiver, filter);

      // Set the flag to true
      AppController.repeatBroadcastIsRegistered = true;
    }

    if (playlistSongsAdapter != null) {
      playlistSongsAdapter.notifyDataSetChanged();

      if (ad_Layout != null) {
        ad_Layout.setVisibility(View.VISIBLE);
      }
    }

    // Uses the name from the arguments or extras; it is null when neither supplied one.
    activity.setTitle(playlistName);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      collapsingToolbar =
          (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
      if (collapsingToolbar != null) {
        collapsingToolbar.setTitleEnabled(false);
      }

      if (ad_Artist != null) {
        ad_Artist.setText(playlistName);
      }

      // Logs every extra with its value and type before choosing the collapsing toolbar title.
      if (extras != null) {

        for (String key : extras.keySet()) {
          Object value = extras.get(key);
          if (value != null) {
            ThePlugLog.d("EXTRAS KEY VALUE", String.format("%s %s (%s)", key, value.toString(),
                value.getClass().getName()));
          }
        }

        // Launches carrying the playlist, search or search-song key show the app name. Otherwise
        // the title is the playlist name plus its count: with name "Road Trip" and count 1, it is
        // "Road Trip" + title_separator + "1" + blank_space + "song"; a count of 0 shows the name
        // alone, and a null name shows the app name.
        if (extras.containsKey(getString(R.string.playlist_key))) {
          collapsingToolbar.setTitle(AppController.getAppContext().getString(R.string.app_name));
        } else if (extras.containsKey(getString(R.string.search_key))) {
          collapsingToolbar.setTitle(AppController.getAppContext().getString(R.string.app_name));
        } else if (extras.containsKey(getString(R.string.search_song_key))) {
          collapsingToolbar.setTitle(AppController.getAppContext().getString(R.string.app_name));
        } else {
          String song = "song";
          String songs = "songs";

          if (playlistName != null) {
            if (playlistItemCount == 0) {
              collapsingToolbar.setTitle(playlistName);
            } else {
              if (playlistItemCount == 1) {
                collapsingToolbar.setTitle(playlistName
                    + AppController.getAppContext().getString(R.string.title_separator)
                    + playlistItemCount
                    + AppController.getAppContext().getString(R.string.blank_space)
                    + song);
              } else {
                collapsingToolbar.setTitle(playlistName
                    + AppController.getAppContext().getString(R.string.title_separator)
                    + playlistItemCount
                    + AppController.getAppContext().getString(R.string.blank_space)
                    + songs);
              }
            }
          } else {
            collapsingToolbar.setTitle(AppController.getAppContext().getString(R.string.app_name));
          }
        }
      }
    }

    // PLAYED_PLAYLIST_SONG makes the first progress broadcast after resuming refresh the list
    // once; updateUI then clears it.
    AppController.PLAYED = true;
    AppController.PLAYED_MAIN = true;
    AppController.PLAYED_PLAYLIST_SONG = true;

    super.onResume();
  }

  /**
   * Reads the repeat status string the service broadcasts: "0" is off, "1" is repeat once, "2" is
   * repeat all. Each sets the icon and both shared flags; any other value changes nothing. The
   * click action changes only when updateUI next rebuilds the listener.
   */
  private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {

      String status = intent.getStringExtra(getString(R.string.repeat_intent));

      if (buttonRepeat != null) {
        //0 means off
        if (status.equalsIgnoreCase("0")) {
          buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_off_white);

          AppController.repeatOnce = false;
          AppController.repeatAll = false;
        }

        //1 means repeat once
        if (status.equalsIgnoreCase("1")) {
          buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_once_white);

          AppController.repeatOnce = true;
          AppController.repeatAll = false;
        }

        //2 means repeat all
        if (status.equalsIgnoreCase("2")) {
          buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_white);

          AppController.repeatOnce = false;
          AppController.repeatAll = true;
        }
      }
    }
  };

  /**
   * Registered in onResume for the seek progress broadcast; every such broadcast is passed to
   * updateUI.
   */
  private final BroadcastReceiver broadcastFragReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {

      updateUI(intent);
    }
  };

  /**
   * Copies the broadcast extras, refreshes the list once after onResume, then redraws the header.
   * If the broadcast is tagged "SONGS_PLAYLIST_ADAPTER" for this playlistID, the playing track's
   * album is shown. Otherwise, if PlaylistLoaded is set, the first song's album is shown once and
   * the flag cleared. Finally the repeat button's icon and listener are rebuilt from the flags.
   */
  private void updateUI(Intent serviceIntent) {

    Bundle bundle = serviceIntent.getExtras();

    //ProgressBar Values
    if (bundle != null) {
      // Bundle getters return 0 or null for absent keys, so a broadcast missing a key resets that
      // value rather than keeping the old one.
      bufferingLevel = bundle.getInt(getString(R.string.buffering_level));
      counter = bundle.getInt(getString(R.string.counter));
      mediamax = bundle.getInt(getString(R.string.mediamax));
      service_AudioLink = bundle.getString(getString(R.string.audioLink));
      service_AlbumName = bundle.getString(getString(R.string.album_name));
      service_TrackTitle = bundle.getString(getString(R.string.name));
      trackID = bundle.getInt(getString(R.string.song_id));
      trackLength = bundle.getInt(getString(R.string.song_length));
      service_TrackArtist = bundle.getString(getString(R.string.artist_name));
      service_AlbumImage = bundle.getString(getString(R.string.image));
      service_PlaylistID = bundle.getInt(getString(R.string.playlist_id));
      service_PlaylistName = bundle.getString(getString(R.string.playlist_name));
      service_Adapter = bundle.getString(getString(R.string.adapter));
      service_Adapter = bundle.getString(getString(R.string.adapter));
      service_AlbumID = bundle.getInt(getString(R.string.id));
      service_AlbumFile = bundle.getString(getString(R.string.album_file));
      service_AlbumYear = bundle.getString(getString(R.string.year));
      service_AlbumGenre = bundle.getString(getString(R.string.genre_name));
      service_AlbumLength = bundle.getInt(getString(R.string.album_length));
      service_AlbumNdisc = bundle.getInt(getString(R.string.ndisc));
    }

    if (AppController.PLAYED_PLAYLIST_SONG) {
      AppController.PLAYED_PLAYLIST_SONG = false;
      if (playlistSongsAdapter != null) {
        playlistSongsAdapter.notifyDataSetChanged();
      }
    }

    // The tag and id must both match; a broadcast for another playlist, or from another adapter,
    // falls through to the deferred first-song header.
    if (service_Adapter != null
        && service_Adapter.equalsIgnoreCase("SONGS_PLAYLIST_ADAPTER")
        && service_PlaylistID == playlistID) {
      getPlaylistImage(service_AlbumID, service_AlbumName, service_AlbumImage,
          service_TrackArtist, service_AlbumFile, service_AlbumYear, service_AlbumGenre,
          service_AlbumLength, service_AlbumNdisc);
    } else if (AppController.PlaylistLoaded) {
      getPlaylistImage(playlistAlbumID, playlistAlbumName, playlistAlbumImage,
          playlistAlbumArtist, playlistAlbumFile, playlistAlbumYear, playlistAlbumGenre,
          playlistAlbumLength, playlistAlbumNdisc);
      AppController.PlaylistLoaded = false;
    }

    if (playlistSongsAdapter != null) {
      if (ad_Layout != null) {
        ad_Layout.setVisibility(View.VISIBLE);
      }
    }

    // Same three-state logic as in onCreateView: off asks for repeat once, once asks for repeat
    // all, and all clears repeat. Rebuilding it here keeps the click action in step with the flags
    // that repeatReceiver set.
    if (buttonRepeat != null) {

      if (AppController.repeatOnce) {

        // Enable Repeat All
        buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_once_white);
        buttonRepeat.setOnClickListener(new View.OnClickListener() {

          @Override public void onClick(View arg0) {

            Intent i = new Intent(activity, ThePlugService.class);
            i.setAction("com.dradelia.theplug.action.repeatall");
            activity.startService(i);

            AppController.repeatAll = true;
          }
        });
      } else if (AppController.repeatAll) {
        // Turn off Repeat All
        buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_white);
        buttonRepeat.setOnClickListener(new View.OnClickListener() {

          @Override public void onClick(View arg0) {

            Intent i = new Intent(activity, ThePlugService.class);
            i.setAction("com.dradelia.theplug.action.clearrepeat");
            activity.startService(i);

            AppController.repeatOnce = false;

            AppController.repeatAll = false;
          }
        });
      } else {
        // Enable the Repeat Once
        buttonRepeat.setBackgroundResource(R.drawable.ic_repeat_off_white);
        buttonRepeat.setOnClickListener(new View.OnClickListener() {

          @Override public void onClick(View arg0) {

            Intent i = new Intent(activity, ThePlugService.class);
            i.setAction("com.dradelia.theplug.action.repeat");
            activity.startService(i);

            AppController.repeatOnce = true;
          }
        });
      }
    }
  }

  //Custom Methods
  public void notifyAdapter() {
    // Redraws the rows from the static adapter's current data; it does nothing while the adapter
    // is null.
    if (playlistSongsAdapter != null) {
      playlistSongsAdapter.notifyDataSetChanged();
    }
  }
}
