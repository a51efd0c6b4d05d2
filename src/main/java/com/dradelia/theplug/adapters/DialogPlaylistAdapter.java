/*
 * Lists playlists inside a dialog, each row showing the playlist's name and item count.
 * onCreateViewHolder inflates the dialog row layout, onBindViewHolder hands the playlist at the
 * given position to the holder's bind, and setFilter replaces the list with a copy and redraws all
 * rows. No click handling is attached here.
 */
package com.dradelia.theplug.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradelia.theplug.R;
import com.dradelia.theplug.models.Playlist;

import java.util.ArrayList;
import java.util.List;

public class DialogPlaylistAdapter extends RecyclerView.Adapter<DialogPlaylistAdapter.PlaylistItemViewHolder> {

    private List<Playlist> playlistModel;
    private final Context mContext;

    public DialogPlaylistAdapter(Context context, List<Playlist> playlistModel) {

        // The caller's list is kept without copying until setFilter replaces it with a new one.
        this.playlistModel = playlistModel;
        mContext = context;
    }

    @Override
    public void onBindViewHolder(final DialogPlaylistAdapter.PlaylistItemViewHolder playlistItemViewHolder, final int position) {
        final Playlist model = playlistModel.get(position);

        playlistItemViewHolder.bind(model);

    }

    @Override
    public DialogPlaylistAdapter.PlaylistItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_playlist_dialog, viewGroup, false);
        return new DialogPlaylistAdapter.PlaylistItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return playlistModel.size();
    }

    public void setFilter(List<Playlist> playlistModels) {
        playlistModel = new ArrayList<>();
        playlistModel.addAll(playlistModels);
        notifyDataSetChanged();
    }

    public Playlist getItemAtPosition(int position) {
        return playlistModel.get(position);
    }

    /**
     * Holds the row's name and count views plus the layout and image, which are looked up once per
     * inflated row rather than on every bind.
     */
    public class PlaylistItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameTextView;
        public final TextView countTextView;
        public final ImageView playlistImageView;
        public final RelativeLayout relativeLayout;
        public PlaylistItemViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.txt_playlist_name);
            countTextView = (TextView) itemView.findViewById(R.id.tv_count);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.playlist_dialog_relativeLayout);
            playlistImageView = (ImageView) itemView.findViewById(R.id.imgbtn_playlist);

        }

        public void bind(Playlist playlist) {
            nameTextView.setText(playlist.getPlaylist_name());
            // The count is turned into a String first, because TextView.setText(int) would treat
            // the number as a string resource id and, for a count like 3, fail to find a resource.
            countTextView.setText(String.valueOf(playlist.getItem_count()));
        }
    }
}
