/*
 * Feeds a RecyclerView with album rows, each showing the album name, the artist and a cover image
 * that Picasso loads from a base URL plus the album's image name. onCreateViewHolder inflates a
 * row, and the nested holder caches that row's views. onBindViewHolder fills the holder and wires
 * two actions: a tap opens AlbumSongsActivity with the album's fields, and a long press opens the
 * playlist dialog for logged-in users. Both actions first check for a data connection and
 * otherwise show a yellow snackbar on MainActivity's layout. setFilter and sortAlbums replace or
 * reorder the backing list and then redraw every row.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumsItemViewHolder>  {


    /**
     * Rows are drawn from this list. The constructor keeps the caller's list itself, while
     * setFilter swaps in a fresh copy, so after a filter the caller's list and this one no longer
     * share changes.
     */
    private List<Album> albumModel;
    /**
     * Must be a FragmentActivity, because each bind casts it to one to reach the support fragment
     * manager; any other Context makes binding throw ClassCastException.
     */
    private final Context mContext;

    public AlbumsAdapter(Context context, List<Album> albumModel) {
        this.albumModel = albumModel;
        mContext = context;
    }

    @Override
    public void onBindViewHolder(final AlbumsAdapter.AlbumsItemViewHolder albumsItemViewHolder, final int position) {
        // position indexes albumModel directly, so it must be below getItemCount(). This album and
        // this position are the values the listeners below capture.
        final Album album = albumModel.get(position);

        albumsItemViewHolder.bind(album);

        String imageURL = AppController.BaseURLForAlbumsImage + album.getImage();

        // Whitespace in the file name is encoded, each character becoming %20, so "Best Of.jpg" is
        // requested as "Best%20Of.jpg". The same cover placeholder stands in while loading and
        // when the load fails.
        Picasso.with(mContext)
                .load(imageURL.replaceAll("\\s", "%20"))
                .placeholder(R.drawable.albumcover_placeholder)
                .error(R.drawable.albumcover_placeholder)
                .into(albumsItemViewHolder.albumImageView);

        final FragmentActivity activity =
                (FragmentActivity) mContext;

        final FragmentManager fragmentManager =
                activity.getSupportFragmentManager();

        // Listeners are set again on every bind, so a recycled row opens the album it now shows
        // rather than the one it showed before.
        albumsItemViewHolder.albumRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(AppController.isDataConnectionAvailable(activity)) {

                    Intent showDetails = new Intent(activity, AlbumSongsActivity.class);
                    Bundle bundle = new Bundle();
                    // Keys come from string resources, so AlbumSongsActivity must read the extras
                    // with the same resource strings. Id, length and disc count go in as ints and
                    // the other fields as strings.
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

        albumsItemViewHolder.albumRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if(AppController.isDataConnectionAvailable(activity)) {

                    // Only logged-in users get the dialog. Its arguments carry the album id, the
                    // album name, this row's position, the album playlist type and the
                    // "album_fragment" key.
                    if(AppController.session.isLoggedIn()) {

                        PopupPlaylistDialogFragment dialog = new PopupPlaylistDialogFragment();

                        Bundle bundle = new Bundle();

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

                // Returning true consumes the long press in every branch, so the tap listener does
                // not also run afterwards.
                return true;
            }
        });
    }

    @Override
    public AlbumsItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_album, viewGroup, false);
        return new AlbumsItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return albumModel.size();
    }

    /**
     * Copies the given albums into a new ArrayList and redraws all rows. An empty list leaves the
     * view with no rows.
     */
    public void setFilter(List<Album> albumModels) {
        albumModel = new ArrayList<>();
        albumModel.addAll(albumModels);
        notifyDataSetChanged();
    }

    public Album getItemAtPosition(int position) {
        return albumModel.get(position);
    }

    public class AlbumsItemViewHolder extends RecyclerView.ViewHolder  {
        public final TextView aTitleTextView;
        public final TextView artistTextView;
        public final ImageView albumImageView;
        public final RelativeLayout albumRelativeLayout;

        public AlbumsItemViewHolder(View itemView) {
            super(itemView);
            albumImageView = (ImageView) itemView.findViewById(R.id.album_thumbnail);
            aTitleTextView = (TextView) itemView.findViewById(R.id.album_title);
            artistTextView = (TextView) itemView.findViewById(R.id.artist);
            albumRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.album_list_layout_item);

        }

        public void bind(Album album) {
            aTitleTextView.setText(album.getAlbum_name());
            artistTextView.setText(album.getArtist_name());
        }

    }

    /**
     * Sorts the backing list by album name with String.compareTo, which orders by character code,
     * so "Zebra" sorts before "apple". The method reads element 0 first, so the list must not be
     * empty or get throws IndexOutOfBoundsException. The final notifyDataSetChanged redraws every
     * row in the new order.
     */
    public void sortAlbums() {
        int albumPosn = 0;
        long tempID = albumModel.get(albumPosn).getId();
        Collections.sort(albumModel, new Comparator<Album>(){
            @Override
            public int compare(Album a, Album b){
                return a.getAlbum_name().compareTo(b.getAlbum_name());
            }
        });

        for(int pos=0; pos < albumModel.size(); pos++){
            if(tempID == albumModel.get(pos).getId()) {
                break;
            }
        }
        notifyDataSetChanged();
    }
}
