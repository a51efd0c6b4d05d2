/*
 * Shows the user's playlists of one type in a dialog, so that one item passed in the arguments can
 * be added to one of them or to a newly created playlist. onCreateDialog reads the item from the
 * arguments, builds the view and starts the fetch. A worker thread posts getPlaylists back to the
 * UI handler, and its AsyncTask calls the server off that thread. A success reply goes to
 * parsePlaylistsResult, which fills the list's adapter. A tap on a row or on the create-new text
 * hands the item and the shared progress bar to a FragmentPlaylists instance, and onDestroy stops
 * the worker thread.
 */
package com.dradelia.theplug.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.adapters.DialogPlaylistAdapter;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugWorkerThread;
import com.dradelia.theplug.helper.Functions;
import com.dradelia.theplug.models.Playlist;
import com.dradelia.theplug.models.Song;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupPlaylistDialogFragment extends DialogFragment {

    private String TAG = PopupPlaylistDialogFragment.class.getSimpleName();
    public static final String PLAYLIST_DIALOG_FRAGMENT_TAG = "dialog_fragment_playlist";

    Activity activity;

    private ThePlugWorkerThread fragmentDialogPlaylistWorkerThread;
    /**
     * Built when the field is initialised, so it is bound to the Looper of the thread that
     * constructs the fragment; everything posted to it runs there, not on the worker thread.
     */
    private Handler fragmentDialogPlaylistUIHandler = new Handler();

    private RecyclerView dialogPlaylistRecyclerView;
    private ProgressBar popupProgressBar;

    /**
     * Filled from the arguments in onCreateDialog and passed on unchanged to FragmentPlaylists;
     * without an arguments bundle they stay 0 or null.
     */
    int ID, TypeID, Position;
    String KeyValue, Name;

    TextView titleTextView, createNewTV;
    FragmentPlaylists playlists;

    private DialogPlaylistAdapter dialogPlaylistAdapter;
    private List<Playlist> dialogPlaylistModel;
    private ArrayList<Song> songs;

    @Override
    public void onCancel (DialogInterface dialog){
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        dialog.cancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        activity = getActivity();
        // Used only as the receiver of the newPlaylistDialog and addToPlaylist calls made from the
        // two click listeners below.
        playlists = new FragmentPlaylists();

        // Retrieve item info
        Bundle args = getArguments();
        if(args != null) {
            // Keys are read from string resources, so the caller must fill the bundle with the
            // same resource strings; a missing int key yields 0 and a missing string key yields
            // null.
            ID = args.getInt(activity.getString(R.string.id));
            Name = args.getString(activity.getString(R.string.name));
            Position = args.getInt(activity.getString(R.string.pos));
            TypeID = args.getInt(activity.getString(R.string.playlist_type_id));
            KeyValue = args.getString(activity.getString(R.string.key_value));
            // Unchecked cast of the serialized song list; if the entry is absent, songs is null
            // and is passed on as null.
            songs = (ArrayList<Song>) args.getSerializable(activity.getString(R.string.songList));
        }

        // Get shared preferences on if the close dialog after adding an item in preference is set.
        AppController.prefCloseAddDialog = AppController.defaultSharedPrefs.getBoolean(getString(R.string.key_close_dialog_on_add), false);

        // build alert dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_playlists, null);

        // Looked up before the fetch is started, because the fetch's onPreExecute and
        // onPostExecute show and hide it, and the add and create calls receive it too; the fetch
        // only does its work once the UI handler's thread reaches the posted task, which on the
        // main thread is after this method has returned and the list view below has been assigned.
        popupProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        // Get playlists from server and show in dialog
        getPlaylistsThread(String.valueOf(TypeID));

        titleTextView = (TextView) rootView.findViewById(R.id.tv_title);
        createNewTV = (TextView) rootView.findViewById(R.id.tv_new);
        titleTextView.setText(Name);

        // Change for the playlists
        if(TypeID == AppController.PlaylistTypeID_SONG) {
            // The label follows the playlist type; a TypeID matching none of the three constants
            // keeps the layout's own text.
            createNewTV.setText(getString(R.string.create_song_playlist));
        }
        else if(TypeID == AppController.PlaylistTypeID_ALBUM) {
            createNewTV.setText(getString(R.string.create_album_playlist));
        }
        else if(TypeID == AppController.PlaylistTypeID_ARTIST) {
            createNewTV.setText(getString(R.string.create_artist_playlist));
        }

        // Dispatches on the same three types; for any other TypeID a tap does nothing.
        createNewTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create playlist dialog and add item to it.
                if(TypeID == AppController.PlaylistTypeID_SONG){
                    playlists.newPlaylistDialog(activity, Name, AppController.PlaylistTypeID_SONG, ID, Position, KeyValue, songs, popupProgressBar);
                }
                else if(TypeID == AppController.PlaylistTypeID_ALBUM){
                    playlists.newPlaylistDialog(activity, Name, AppController.PlaylistTypeID_ALBUM, ID, Position, KeyValue, songs, popupProgressBar);
                }
                else if(TypeID == AppController.PlaylistTypeID_ARTIST){
                    playlists.newPlaylistDialog(activity, Name, AppController.PlaylistTypeID_ARTIST, ID, Position, KeyValue, songs, popupProgressBar);
                }
            }
        });

        // Dialog RecyclerView
        dialogPlaylistRecyclerView = (RecyclerView) rootView.findViewById(R.id.dialog_playlist_recycler_view);

        dialogPlaylistRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        // Use linear layout manager for now
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        dialogPlaylistRecyclerView.setLayoutManager(layoutManager);

        // Add item touch listener to add the item to the tapped playlist
        dialogPlaylistRecyclerView.addOnItemTouchListener(new AppController.RecyclerTouchListener(activity,
                dialogPlaylistRecyclerView, new AppController.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The tapped position indexes the adapter's rows; for example, a tap on the third
                // row gives position 2 and the third parsed Playlist, whose id and name go to
                // addToPlaylist along with the item's own fields.
                Playlist playlist = dialogPlaylistAdapter.getItemAtPosition(position);
                if(AppController.isDataConnectionAvailable(activity)) {
                    // add item to the selected playlist
                    if(TypeID == AppController.PlaylistTypeID_SONG) {
                        playlists.addToPlaylist(activity, Name, AppController.USERID, ID, playlist.getId(), AppController.PlaylistTypeID_SONG, Position, KeyValue,
                                playlist.getPlaylist_name(), songs, popupProgressBar);
                    }
                    else if(TypeID == AppController.PlaylistTypeID_ALBUM) {
                        playlists.addToPlaylist(activity, Name, AppController.USERID, ID, playlist.getId(), AppController.PlaylistTypeID_ALBUM, Position, KeyValue,
                                playlist.getPlaylist_name(), songs, popupProgressBar);
                    }
                    else if(TypeID == AppController.PlaylistTypeID_ARTIST) {
                        playlists.addToPlaylist(activity, Name, AppController.USERID, ID, playlist.getId(), AppController.PlaylistTypeID_ARTIST, Position, KeyValue,
                                playlist.getPlaylist_name(), songs, popupProgressBar);
                    }
                } else {
                    // Without a data connection nothing is sent; a yellow snackbar on
                    // MainActivity.mainLayout tells the user instead.
                    AppController.showSnack(MainActivity.mainLayout, getString(R.string.network_a_must), Color.YELLOW);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        dialog.setView(rootView);

        return dialog.create();
    }

    /**
     *  Create a background worker thread to get user's playlists to show in the dialog fragment
     */
    private void getPlaylistsThread(final String playlist_type_id) {
        // Each call creates a new worker thread; the field keeps it so that onDestroy can ask it
        // to quit.
        fragmentDialogPlaylistWorkerThread = new ThePlugWorkerThread(
                "dialogPlaylistWorkerThread");
        // The worker's task only posts back to the UI handler, so getPlaylists and its
        // AsyncTask.execute run on the handler's thread, and the network call itself runs in
        // doInBackground.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                fragmentDialogPlaylistUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getPlaylists(AppController.USERID, playlist_type_id);
                    }
                });

                fragmentDialogPlaylistUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        fragmentDialogPlaylistWorkerThread.start();
        fragmentDialogPlaylistWorkerThread.prepareHandler();
        fragmentDialogPlaylistWorkerThread.postTask(task);
    }

    /**
     * get playlists from server
     * onPreExecute Start the progressbar for UI wait indication
     * onPostExecute Stop progressbar when done and display recycler view of items
     */
    private void getPlaylists(final String user_id, final String playlist_type_id) {
        // Declared locally so that it can read user_id and playlist_type_id directly; execute is
        // called with no arguments and doInBackground ignores args.
        class ProcessPlaylists extends AsyncTask<String, String, JSONObject> {

            @Override
            //Start progressbar when execute playlist goes underway
            protected void onPreExecute() {
                super.onPreExecute();
                // Showing progress bar
                popupProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected JSONObject doInBackground(String... args) {

                JSONObject json = null;
                Functions userFunction = new Functions();
                // May be null; onPostExecute then only hides the progress bar.
                json = userFunction.getPlaylistsTypeID(user_id, playlist_type_id);

                return json;
            }

            @Override
            //Stop progressbar when done and display recycler view of items
            protected void onPostExecute(JSONObject json) {
                // The reply is in, whatever it holds, so the wait indication ends.
                popupProgressBar.setVisibility(View.GONE);
                try {
                    // For example, a reply with success "1" parses to 1 and the playlists are
                    // parsed. A reply with success "0" and error "1" only ends with the bar
                    // hidden. A JSONException is printed and swallowed, leaving the list empty.
                    if (json != null
                            && json.getString("success") != null) {

                        String res = json.getString("success");
                        String red = json.getString("error");

                        if (Integer.parseInt(res) == 1) {
                            popupProgressBar.setVisibility(View.GONE);
                            // The reply is passed on as text, so parsePlaylistsResult parses it
                            // into a JSONObject once more.
                            parsePlaylistsResult(json.toString());
                        } else if (Integer.parseInt(red) == 1) {
                            popupProgressBar.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        ProcessPlaylists processPlaylists = new ProcessPlaylists();
        processPlaylists.execute();
    }

    /**
     * Look for specific playlists items from
     * JSONArray as posts with the playlists items.
     */
    private void parsePlaylistsResult(String result) {
        try {
            JSONObject response = new JSONObject(result);
            // optJSONArray gives null when the key is missing or does not hold an array; then no
            // adapter is set and the list stays empty, as it also does for an empty array.
            JSONArray posts = response.optJSONArray(activity.getString(R.string.playlists));

            // A fresh list on each parse replaces any earlier model rather than appending to it.
            dialogPlaylistModel = new ArrayList<Playlist>();

            if(posts!=null) {
                for (int i = 0; i < posts.length(); i++) {
                    // getJSONObject throws if an element is not an object, which ends the loop in
                    // the catch below; rows added before it stay in the adapter already set.
                    JSONObject object = posts.getJSONObject(i);

                    Playlist playlist = new Playlist();

                    // The opt getters never throw: a missing field becomes 0 or an empty string.
                    playlist.setId(object.optInt(activity.getString(R.string.id)));
                    playlist.setPlaylist_name(object.optString(activity.getString(R.string.playlist_name)));
                    playlist.setPlaylist_type_id(object.optInt(activity.getString(R.string.playlist_type_id)));
                    playlist.setUser_id(object.optString(activity.getString(R.string.user_id)));
                    playlist.setItem_count(object.optInt(activity.getString(R.string.item_count)));
                    playlist.setCreated_at(object.optString(activity.getString(R.string.created_at)));
                    playlist.setUpdated_at(object.optString(activity.getString(R.string.updated_at)));
                    playlist.setPlaylist_type_name(object.optString(activity.getString(R.string.playlist_type_name)));

                    dialogPlaylistModel.add(playlist);

                    dialogPlaylistAdapter = new DialogPlaylistAdapter(activity, dialogPlaylistModel);
                    dialogPlaylistRecyclerView.setAdapter(dialogPlaylistAdapter);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The thread exists only once onCreateDialog has run, hence the null check before quitting
        // it.
        if (fragmentDialogPlaylistWorkerThread != null)
            fragmentDialogPlaylistWorkerThread.quit();
        super.onDestroy();
    }
}
