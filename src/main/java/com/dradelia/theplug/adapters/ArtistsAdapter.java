/*
 * Feeds a RecyclerView with one row per artist, each showing only the artist's name.
 * onCreateViewHolder inflates the artist row layout, onBindViewHolder passes the artist at the
 * given position to the holder's bind, and setFilter replaces the list with a copy and redraws all
 * rows.
 */
package com.dradelia.theplug.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradelia.theplug.R;
import com.dradelia.theplug.models.Artist;

import java.util.ArrayList;
import java.util.List;

public class ArtistsAdapter extends RecyclerView.Adapter<ArtistsAdapter.ArtistsItemViewHolder>{

    private List<Artist> artistModel;
    private Context mContext;

    public ArtistsAdapter(Context context, List<Artist> artistModel) {
        this.artistModel = artistModel;
        mContext = context;
    }

    @Override
    public void onBindViewHolder(final ArtistsAdapter.ArtistsItemViewHolder artistsItemViewHolder, final int position) {
        final Artist model = artistModel.get(position);

        // No click handling is attached here, so any row action must be wired outside this
        // adapter.
        artistsItemViewHolder.bind(model);
    }

    @Override
    public ArtistsAdapter.ArtistsItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_artist, viewGroup, false);
        return new ArtistsAdapter.ArtistsItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return artistModel.size();
    }

    /**
     * Copies the given artists into a new ArrayList, so the list held until now is no longer used.
     * All rows are redrawn, and an empty input leaves no rows.
     */
    public void setFilter(List<Artist> artistModels) {
        artistModel = new ArrayList<>();
        artistModel.addAll(artistModels);
        notifyDataSetChanged();
    }

    public Artist getItemAtPosition(int position) {
        return artistModel.get(position);
    }

    public class ArtistsItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView aArtistTextView;
        public ArtistsItemViewHolder(View itemView) {
            super(itemView);
            aArtistTextView = (TextView) itemView.findViewById(R.id.artist_name);
        }

        public void bind(Artist artist) {
            aArtistTextView.setText(artist.getArtist_name());
        }

    }

}
