/*
 * Lists the user's playlists in a RecyclerView and routes taps by playlist type. Each row is
 * filled by the holder's bind, and onBindViewHolder attaches a row tap handler plus two triggers
 * for a popup menu. Song playlists open AlbumSongsActivity, album playlists swap in
 * FragmentPlaylistAlbums, and menu choices hand rename or delete to a fresh FragmentPlaylists. The
 * adapter keeps its own reference to the playlist list, which setFilter replaces with a copy and
 * notifyPlaylistAdapter replaces with the caller's list.
 */
package com.dradelia.theplug.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.fragments.FragmentPlaylistAlbums;
import com.dradelia.theplug.fragments.FragmentPlaylists;
import com.dradelia.theplug.models.Playlist;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistItemViewHolder> {
    private static final String PLAYLIST_ADAPTER_TAG = "PLAYLIST_ADAPTER";
    private static final String TAG = PlaylistAdapter.class.getSimpleName();
    /**
     * Backing list shared by binding, counting and the menu listener, which all index it by
     * adapter position.
     */
    private ArrayList<Playlist> playlistArrayList;
    private Context mContext;
    /**
     * Copies of the last tapped playlist's name, id and item count, overwritten on every row tap
     * just before they go into the bundle.
     */
    private String playlistName;
    private int playlistID;
    private int playlistItemCount;

    /**
     * The context must be a FragmentActivity, because both click paths cast it to one to reach the
     * support FragmentManager and to pass it to FragmentPlaylists.
     */
    public PlaylistAdapter(Context context, ArrayList<Playlist> playlistArrayList) {
        this.playlistArrayList = playlistArrayList;
        mContext = context;
    }


    @Override
    public void onBindViewHolder(final PlaylistItemViewHolder playlistItemViewHolder, final int position) {
        // The playlist and position are captured once per bind, so the listeners below act on the
        // row as it was when bound.
        final Playlist playlist = playlistArrayList.get(position);

        playlistItemViewHolder.bind(playlist);

        playlistItemViewHolder.playlistRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The transaction is begun on every tap but committed only on the album branch.
                FragmentActivity activity = (FragmentActivity) mContext;
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // Without a data connection neither screen opens; a yellow snackbar is shown on
                // MainActivity's main layout instead.
                if (AppController.isDataConnectionAvailable(activity)) {
                    if (playlist != null) {
                        playlistID = playlist.getId();
                        playlistName = playlist.getPlaylist_name();
                        playlistItemCount = playlist.getItem_count();

                        // Type ids other than song or album match neither branch, so such a tap
                        // does nothing.
                        if (playlist.getPlaylist_type_id() == AppController.PlaylistTypeID_SONG) {

                            Intent showDetails = new Intent(activity, AlbumSongsActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt(mContext.getString(R.string.playlist_id), playlistID);
                            bundle.putString(mContext.getString(R.string.playlist_name), playlistName);
                            bundle.putInt(mContext.getString(R.string.item_count), playlistItemCount);
                            // The song key string is stored under itself, so these extras carry
                            // that entry in addition to id, name and count; the album branch puts
                            // no such entry.
                            bundle.putString(mContext.getString(R.string.playlist_song_key), mContext.getString(R.string.playlist_song_key));

                            showDetails.putExtras(bundle);
                            mContext.startActivity(showDetails);

                        } else if (playlist.getPlaylist_type_id() == AppController.PlaylistTypeID_ALBUM) {

                            FragmentPlaylistAlbums fragment = new FragmentPlaylistAlbums();
                            Bundle bundle = new Bundle();
                            bundle.putInt(mContext.getString(R.string.playlist_id), playlistID);
                            bundle.putString(mContext.getString(R.string.playlist_name), playlistName);
                            bundle.putInt(mContext.getString(R.string.item_count), playlistItemCount);

                            fragment.setArguments(bundle);

                            // Replaces whatever is in playlistFrag_content_frame and pushes the
                            // change onto the back stack, so Back restores the previous content.
                            fragmentTransaction.replace(R.id.playlistFrag_content_frame, fragment);
                            fragmentTransaction.addToBackStack("playlist_fragment");
                            fragmentTransaction.commit();

                        }

                    }
                } else {
                    AppController.showSnack(MainActivity.mainLayout, mContext.getString(R.string.network_a_must), Color.YELLOW);
                }

            }
        });

        // The overflow icon and the options text open the same menu for this row's position.
        playlistItemViewHolder.ivOverflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(playlistItemViewHolder.ivOverflow, position);
            }
        });

        playlistItemViewHolder.textViewOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(playlistItemViewHolder.textViewOptions, position);
            }
        });
    }

    @Override
    public PlaylistItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_playlist, viewGroup, false);
        return new PlaylistItemViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return playlistArrayList.size();
    }


    /**
     * Copies the given list into a new one before refreshing, so later changes to the caller's
     * list do not reach the adapter.
     */
    public void setFilter(ArrayList<Playlist> playlistModels) {
        playlistArrayList = new ArrayList<>();
        playlistArrayList.addAll(playlistModels);
        notifyDataSetChanged();
    }

    public Playlist getItemAtPosition(int position) {
        return playlistArrayList.get(position);
    }

    private void showPopupMenu(View view, int position) {
        // Wrapping the context in AppTheme gives the popup that theme's styling; its items come
        // from menu_album, whose rename and delete ids are handled by MyMenuItemClickListener.
        Context wrapper = new ContextThemeWrapper(mContext, R.style.AppTheme);
        PopupMenu popup = new PopupMenu(wrapper, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_album, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(position));
        popup.show();
    }

    /**
     * Unlike setFilter, the adapter ends up holding the caller's list itself, so changes the
     * caller makes to it later show up at the next refresh.
     */
    public void notifyPlaylistAdapter(ArrayList<Playlist> playlist) {
        playlistArrayList = new ArrayList<>();
        playlistArrayList = playlist;
        notifyDataSetChanged();
    }


    /**
     * Click listener for popup menu items
     *
     * @function SHOW MENU TO IDENTIFY ACTIONS THAT THIS ADAPTER OPERATION CAN PERFORM
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        /**
         * Row position taken at bind time; both actions read the playlist at this index from the
         * adapter's current list.
         */
        private int position;

        public MyMenuItemClickListener(int positon) {
            position = positon;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            // A new FragmentPlaylists is made per click and used only for its rename and delete
            // methods, with this activity passed in.
            FragmentActivity activity = (FragmentActivity) mContext;
            FragmentPlaylists fragmentPlaylists = new FragmentPlaylists();

            switch (menuItem.getItemId()) {

                case R.id.action_rename:
                    fragmentPlaylists.renamePlaylistDialog(activity,
                            playlistArrayList.get(position).getPlaylist_name(), playlistArrayList.get(position).getId(),
                            PLAYLIST_ADAPTER_TAG);
                    // Rename reports the click handled; delete breaks out and returns false, the
                    // same as an unknown item.
                    return true;

                case R.id.action_delete:

                    fragmentPlaylists.deletePlaylist(activity, playlistArrayList.get(position).getId(),
                            playlistArrayList.get(position).getPlaylist_type_id(), position, "RECREATE_KEY_VALUE");
                    break;

                default:
            }
            return false;
        }
    }

    /**
     * VIEW HOLDER CLASS
     *
     * @function ATTACH VIEW IDs AND BIND DATA TO THE VIEWS
     */
    public class PlaylistItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameTextView;
        public final TextView countTextView;
        public final RelativeLayout playlistRelativeLayout;
        public final ImageView playlistImageView;
        public final ImageView ivOverflow;
        public final TextView textViewOptions;

        public PlaylistItemViewHolder(View view) {
            super(view);
            nameTextView = (TextView) view.findViewById(R.id.txt_playlist_name);
            countTextView = (TextView) view.findViewById(R.id.count);
            playlistRelativeLayout = (RelativeLayout) view.findViewById(R.id.playlist_list_layout_item);
            playlistImageView = (ImageView) view.findViewById(R.id.thumbnail);
            ivOverflow = (ImageView) view.findViewById(R.id.overflow);
            textViewOptions = (TextView) view.findViewById(R.id.textViewOptions);
        }

        /**
         * Fills the row by playlist type: song playlists get a play icon, green count and white
         * background, album playlists an album icon, blue count and light grey background.
         */
        public void bind(Playlist playlist) {
            nameTextView.setText(playlist.getPlaylist_name());

            if (playlist.getPlaylist_type_id() == AppController.PlaylistTypeID_SONG) {
                // Count text is the number, the blank_space string and a singular suffix when the
                // count is exactly 1, plural otherwise; a song playlist with 3 items shows 3, the
                // space, then append_songs.
                if (playlist.getItem_count() == 1) {
                    countTextView.setText(playlist.getItem_count() + mContext.getString(R.string.blank_space) + AppController.append_song);
                } else {
                    countTextView.setText(playlist.getItem_count() + mContext.getString(R.string.blank_space) + AppController.append_songs);
                }
                playlistImageView.setImageResource(R.drawable.ic_playlist_play_grey_big);
                countTextView.setTextColor(ContextCompat.getColor(mContext, R.color.intox_green));
                playlistRelativeLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            } else if (playlist.getPlaylist_type_id() == AppController.PlaylistTypeID_ALBUM) {
                if (playlist.getItem_count() == 1) {
                    countTextView.setText(playlist.getItem_count() + mContext.getString(R.string.blank_space) + AppController.append_album);
                } else {
                    countTextView.setText(playlist.getItem_count() + mContext.getString(R.string.blank_space) + AppController.append_albums);
                }
                playlistImageView.setImageResource(R.drawable.ic_album_grey_big);
                countTextView.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
                playlistRelativeLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.hint_light_grey));
            }
        }
    }
}
