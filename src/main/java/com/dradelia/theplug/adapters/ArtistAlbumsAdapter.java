/*
 * Feeds a RecyclerView with one artist's albums, each row showing name, artist, genre, an optional
 * year, an optional length and a cover image loaded with Picasso. onCreateViewHolder inflates the
 * artist-album row layout, and the nested holder caches its views and hides the year or the length
 * when there is no real value. onBindViewHolder fills the row and wires a tap that opens
 * AlbumSongsActivity with the album's fields, and a long press that opens the playlist dialog for
 * logged-in users. Both actions need a data connection and otherwise show a yellow snackbar on
 * MainActivity's layout. setFilter swaps in a new list and redraws every row.
 */
package com.dradelia.theplug.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.AlbumSongsActivity;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.fragments.PopupPlaylistDialogFragment;
import com.dradelia.theplug.models.Album;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ArtistAlbumsAdapter extends RecyclerView.Adapter<ArtistAlbumsAdapter.ArtistAlbumsItemViewHolder>  {


    /**
     * The constructor stores the caller's list itself, and setFilter later replaces it with a
     * copy, so changes to the caller's list stop showing after the first filter.
     */
    private List<Album> artistAlbumModel;
    /**
     * Must be a FragmentActivity, because onBindViewHolder casts it to one to get the support
     * fragment manager; any other Context throws ClassCastException at bind time.
     */
    private final Context mContext;

    public ArtistAlbumsAdapter(Context context, List<Album> artistAlbumModel) {
        this.artistAlbumModel = artistAlbumModel;
        mContext = context;
    }

    @Override
    public void onBindViewHolder(final ArtistAlbumsAdapter.ArtistAlbumsItemViewHolder albumsItemViewHolder, final int position) {
        // position must be within getItemCount(). The listeners below capture this album and this
        // position as they are at bind time.
        final Album album = artistAlbumModel.get(position);

        albumsItemViewHolder.bind(album);

        String imageURL = AppController.BaseURLForAlbumsImage + album.getImage();

        // Each whitespace character in the image name becomes %20 before loading, so "Live
        // Set.png" is requested as "Live%20Set.png". A progress animation shows while loading and
        // a system error icon shows if the load fails.
        Picasso.with(mContext)
                .load(imageURL.replaceAll("\\s", "%20"))
                .error(android.R.drawable.stat_notify_error)
                .placeholder(R.drawable.progress_animation)
                .into(albumsItemViewHolder.albumImageView);

        final FragmentActivity activity =
                (FragmentActivity) mContext;

        final FragmentManager fragmentManager =
                activity.getSupportFragmentManager();

        // Set on every bind, so a recycled row always acts on the album it currently shows.
        albumsItemViewHolder.artistAlbumRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppController.isDataConnectionAvailable(activity)) {

                    Intent showDetails = new Intent(activity, AlbumSongsActivity.class);
                    Bundle bundle = new Bundle();
                    // Extras are keyed by string resources, so the receiving activity must read
                    // them with the same resource strings. Id, length and disc count are ints and
                    // the other fields are strings.
                    bundle.putInt(AppController.getAppContext().getString(R.string.id), album.getId());
                    bundle.putString(AppController.getAppContext().getString(R.string.image), album.getImage());
                    bundle.putString(AppController.getAppContext().getString(R.string.album_name), album.getAlbum_name());
                    bundle.putString(AppController.getAppContext().getString(R.string.artist_name), album.getArtist_name());
                    bundle.putString(AppController.getAppContext().getString(R.string.added), album.getAdded());
                    bundle.putInt(AppController.getAppContext().getString(R.string.album_length), album.getAlbum_length());
                    bundle.putString(AppController.getAppContext().getString(R.string.year), album.getYear());
                    bundle.putString(AppController.getAppContext().getString(R.string.genre_name), album.getGenre_name());
                    bundle.putInt(AppController.getAppContext().getString(R.string.ndisc), album.getNdisc());
                    bundle.putString(AppController.getAppContext().getString(R.string.album_file), album.getAlbum_file());
                    showDetails.putExtras(bundle);
                    mContext.startActivity(showDetails);
                } else {
                    AppController.showSnack(
                            MainActivity.mainLayout,
                            AppController.getAppContext().getString(R.string.network_a_must),
                            Color.YELLOW);
                }

            }
        });

        // Both checks run in order: no connection shows the network message, and a connection
        // without a login shows the login message.
        albumsItemViewHolder.artistAlbumRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(AppController.isDataConnectionAvailable(activity)) {

                    if(AppController.session.isLoggedIn()) {

                        PopupPlaylistDialogFragment dialog = new PopupPlaylistDialogFragment();

                        Bundle bundle = new Bundle();

                        // The dialog receives the album id, the album name, this row's position,
                        // the album playlist type and the "album_fragment" key as its arguments.
                        bundle.putInt(activity.getString(R.string.id), album.getId());
                        bundle.putString(activity.getString(R.string.name), album.getAlbum_name());
                        bundle.putInt(activity.getString(R.string.pos), position);
                        bundle.putInt(activity.getString(R.string.playlist_type_id), AppController.PlaylistTypeID_ALBUM);
                        bundle.putString(activity.getString(R.string.key_value), "album_fragment");
                        dialog.setArguments(bundle);

                        dialog.show(fragmentManager, "dialog_fragment_playlist");
                    } else {
                        AppController.showSnack(
                                MainActivity.mainLayout,
                                AppController.getAppContext().getString(R.string.login_add_album_playlist),
                                Color.YELLOW);
                    }
                } else {
                    AppController.showSnack(
                            MainActivity.mainLayout,
                            AppController.getAppContext().getString(R.string.network_a_must),
                            Color.YELLOW);
                }

                // Returning true in every branch marks the long press as handled, so a tap is not
                // also delivered.
                return true;
            }
        });
    }

    @Override
    public ArtistAlbumsAdapter.ArtistAlbumsItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_artist_album, viewGroup, false);
        return new ArtistAlbumsAdapter.ArtistAlbumsItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return artistAlbumModel.size();
    }

    /**
     * Copies the given albums into a new ArrayList and redraws every row. Passing an empty list
     * clears the view.
     */
    public void setFilter(List<Album> albumModels) {
        artistAlbumModel = new ArrayList<>();
        artistAlbumModel.addAll(albumModels);
        notifyDataSetChanged();
    }

    public Album getItemAtPosition(int position) {
        return artistAlbumModel.get(position);
    }

    public class ArtistAlbumsItemViewHolder extends RecyclerView.ViewHolder  {
        public final TextView aTitleTextView;
        public final TextView aArtistTextView;
        public final TextView aGenreTextView;
        public final TextView aYearTextView;
        public final TextView aLengthTextView;
        public final ImageView albumImageView;
        public final RelativeLayout artistAlbumRelativeLayout;

        public ArtistAlbumsItemViewHolder(View itemView) {
            super(itemView);
            albumImageView = (ImageView) itemView.findViewById(R.id.album_thumbnail);
            aTitleTextView = (TextView) itemView.findViewById(R.id.album_name);
            aArtistTextView = (TextView) itemView.findViewById(R.id.artist_name);
            aGenreTextView = (TextView) itemView.findViewById(R.id.album_genre);
            aYearTextView = (TextView) itemView.findViewById(R.id.album_year);
            aLengthTextView = (TextView) itemView.findViewById(R.id.album_length);
            artistAlbumRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.artist_album_list_layout_item);

        }

        /**
         * Runs on every bind, so each visibility set here must be reset in the other branch, or a
         * recycled row keeps the state of the album it showed before.
         */
        public void bind(Album album) {
            aTitleTextView.setText(album.getAlbum_name());
            aArtistTextView.setText(album.getArtist_name());
            aGenreTextView.setText(album.getGenre_name());

            // A year of "0000" hides the year view. Any other value is shown and the view made
            // visible again. A null year makes this call throw NullPointerException.
            if(album.getYear().equalsIgnoreCase("0000")) {
                aYearTextView.setVisibility(View.GONE);
            } else {
                aYearTextView.setText(album.getYear());
                aYearTextView.setVisibility(View.VISIBLE);
            }

            // The formatted length is set before the visibility check, so a row that is shown
            // again already holds the current album's value.
            aLengthTextView.setText(AppController.getMilliTime(album.getAlbum_length()));

            // A length of 0 hides the length view; the else branch shows it again on recycled rows.
            if(album.getAlbum_length()==0) {
                aLengthTextView.setVisibility(View.GONE);
            } else {
                aLengthTextView.setVisibility(View.VISIBLE);
            }
        }

    }

}
