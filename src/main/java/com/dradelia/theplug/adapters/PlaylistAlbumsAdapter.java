/*
 * Shows the albums inside an album playlist as swipeable rows, each revealing a delete button.
 * onBindViewHolder fills the row, loads its cover with Picasso and tags the swipe layout, the row
 * and the delete button with the position, so the adapter's single onClick can look the album up
 * again. A delete tap hands the album and the whole list to FragmentPlaylists.deleteFromPlaylist,
 * while a row tap opens AlbumSongsActivity with the album's details when a data connection is
 * present.
 */
package com.dradelia.theplug.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.fragments.FragmentPlaylists;
import com.dradelia.theplug.models.Album;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAlbumsAdapter extends RecyclerView.Adapter<PlaylistAlbumsAdapter.ArtistAlbumsItemViewHolder> implements View.OnClickListener {

    public final static String PLAYLIST_ALBUM_ADAPTER_TAG = "PLAYLIST_ALBUM_ADAPTER";
    private final Context mContext;
    /**
     * Tracks each row's swipe state by key; with open-only-one set in the constructor, opening one
     * row closes any other open row.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    private ArrayList<Album> playlistAlbumModel;

    public PlaylistAlbumsAdapter(Context context, ArrayList<Album> model) {
        playlistAlbumModel = model;
        mContext = context;
        viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public void onBindViewHolder(final ArtistAlbumsItemViewHolder albumsItemViewHolder, int position) {

        // Get Music Data By Position
        Album currentAlbum = playlistAlbumModel.get(position);
        albumsItemViewHolder.bind(currentAlbum);

        // Set ImageView
        String image = AppController.BaseURLForAlbumsImage + currentAlbum.getImage();
        // The cover URL is the album base URL plus the image name with each whitespace character
        // turned into %20, so a name like my cover.jpg loads as my%20cover.jpg; a progress
        // animation shows while loading and the stock error icon on failure.
        Picasso.with(mContext)
                .load(image.replaceAll("\\s", "%20"))
                .error(android.R.drawable.stat_notify_error)
                .placeholder(R.drawable.progress_animation)
                .into(albumsItemViewHolder.albumImageView);

        // Rows whose layout has no swipe layout get no state binding and no click listeners; the
        // swipe state is keyed by album id, so it stays with the album as holders are recycled.
        if (albumsItemViewHolder.playlistAlbumSwipeRevealLayout != null) {
            // bind the view using helper object
            viewBinderHelper.bind(albumsItemViewHolder.playlistAlbumSwipeRevealLayout, String.valueOf(currentAlbum.getId()));

            // REGISTER LISTENER FOR THIS SWIPE LAYOUT
            albumsItemViewHolder.playlistAlbumSwipeRevealLayout.setOnClickListener(this);
            // The tag is the adapter position at bind time; onClick reads it back as an Integer to
            // find the album.
            albumsItemViewHolder.playlistAlbumSwipeRevealLayout.setTag(position);

            // REGISTER LISTENER FOR ITEM LAYOUT WITHIN THIS SWIPE LAYOUT
            albumsItemViewHolder.playlistAlbumItemLayout.setOnClickListener(this);
            albumsItemViewHolder.playlistAlbumItemLayout.setTag(position);

            // REGISTER LISTENER FOR DELETE BUTTON WITHIN THIS SWIPE LAYOUT
            albumsItemViewHolder.deleteBTN.setOnClickListener(this);
            albumsItemViewHolder.deleteBTN.setTag(position);
        }
    }

    @Override
    public ArtistAlbumsItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_playlist_album, viewGroup, false);
        return new ArtistAlbumsItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return playlistAlbumModel.size();
    }

    /**
     * Replaces the list with a copy of the given one and redraws every row.
     */
    public void setFilter(List<Album> filterModel) {
        playlistAlbumModel = new ArrayList<>();
        playlistAlbumModel.addAll(filterModel);
        notifyDataSetChanged();
    }

    public Album getItemAtPosition(int position) {
        return playlistAlbumModel.get(position);
    }

    @Override
    public void onClick(View v) {
        // All three tagged views share this handler, and the album is fetched from the tag before
        // the id switch; the swipe layout's own id matches no case, so tapping it only logs the
        // position.
        Integer position = (Integer) v.getTag();

        // These stay 0 and null unless the delete branch fills them.
        int playlist_album_id = 0;
        int playlist_id = 0;
        String user_id = AppController.USERID;
        String playlist_name = null;
        final Album album = playlistAlbumModel.get(position);

        ThePlugLog.d("Position::-", Integer.toString(position));

        switch (v.getId()) {
            case R.id.img_delete:

                playlist_album_id = album.getId();
                playlist_id = album.getPlaylist_id();
                playlist_name = album.getPlaylist_name();

                FragmentActivity activity = (FragmentActivity) mContext;
                FragmentPlaylists fragmentPlaylists = new FragmentPlaylists();

                // The album's playlist entry id, playlist id and name go along with the position,
                // this adapter's tag and the adapter's own list, and the type is fixed to album.
                fragmentPlaylists.deleteFromPlaylist(activity, album.getAlbum_name(), user_id,
                        playlist_album_id, playlist_id, AppController.PlaylistTypeID_ALBUM, position,
                        PLAYLIST_ALBUM_ADAPTER_TAG, playlist_name, null, playlistAlbumModel);
                break;

            case R.id.playlist_album_layout_item:

                if (AppController.isDataConnectionAvailable(mContext)) {

                    Intent showDetails = new Intent(mContext, AlbumSongsActivity.class);
                    Bundle bundle = new Bundle();
                    // Every extra key is the value of a string resource rather than a literal.
                    bundle.putInt(mContext.getString(R.string.id), album.getId());
                    bundle.putString(mContext.getString(R.string.image), album.getImage());
                    bundle.putString(mContext.getString(R.string.album_name), album.getAlbum_name());
                    bundle.putString(mContext.getString(R.string.artist_name), album.getArtist_name());
                    bundle.putString(mContext.getString(R.string.added), album.getAdded());
                    bundle.putInt(mContext.getString(R.string.album_length), album.getAlbum_length());
                    bundle.putString(mContext.getString(R.string.year), album.getYear());
                    bundle.putString(mContext.getString(R.string.genre_name), album.getGenre_name());
                    bundle.putInt(mContext.getString(R.string.ndisc), album.getNdisc());
                    bundle.putString(mContext.getString(R.string.album_file), album.getAlbum_file());

                    showDetails.putExtras(bundle);
                    mContext.startActivity(showDetails);

                } else {
                    // Offline taps open nothing and show a yellow snackbar on MainActivity's main
                    // layout.
                    AppController.showSnack(MainActivity.mainLayout, mContext.getString(R.string.network_a_must), Color.YELLOW);
                }
                break;

        }
    }

    /**
     * VIEW HOLDER CLASS
     *
     * @function ATTACH VIEW IDs AND BIND DATA TO THE VIEWS
     */
    public class ArtistAlbumsItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView albumImageView;
        public final TextView aTitleTextView;
        public final TextView aGenreTextView;
        public final TextView aYearTextView;
        public final TextView aArtistTextView;
        public final TextView aLengthTextView;
        public final ImageView deleteBTN;
        RelativeLayout playlistAlbumItemLayout;
        SwipeRevealLayout playlistAlbumSwipeRevealLayout;

        public ArtistAlbumsItemViewHolder(View view) {
            super(view);
            albumImageView = (ImageView) view.findViewById(R.id.album_thumbnail);
            aTitleTextView = (TextView) view.findViewById(R.id.album_name);
            aArtistTextView = (TextView) view.findViewById(R.id.artist_name);
            aGenreTextView = (TextView) view.findViewById(R.id.album_genre);
            aYearTextView = (TextView) view.findViewById(R.id.album_year);
            aLengthTextView = (TextView) view.findViewById(R.id.album_length);
            playlistAlbumItemLayout = (RelativeLayout) view.findViewById(R.id.playlist_album_layout_item);
            playlistAlbumSwipeRevealLayout = (SwipeRevealLayout) view.findViewById(R.id.playlist_album_swipe_layout);
            deleteBTN = (ImageView) view.findViewById(R.id.img_delete);
        }

        /**
         * Year and length views are hidden for placeholder values: a year of exactly 0000 and a
         * length of 0.
         */
        public void bind(Album album) {
            aTitleTextView.setText(album.getAlbum_name());
            aArtistTextView.setText(album.getArtist_name());
            aGenreTextView.setText(album.getGenre_name());

            if (album.getYear().equalsIgnoreCase("0000")) {
                aYearTextView.setVisibility(View.GONE);
            } else {
                aYearTextView.setText(album.getYear());
                aYearTextView.setVisibility(View.VISIBLE);
            }

            if (album.getAlbum_length() == 0)
                aLengthTextView.setVisibility(View.GONE);
            else
                aLengthTextView.setVisibility(View.VISIBLE);

            // The length text is set even when hidden, formatted from the album length by
            // AppController.getMilliTime.
            aLengthTextView.setText(AppController.getMilliTime(album.getAlbum_length()));
        }
    }
}
