/*
 * Shows a list of songs as swipeable rows. A tap starts playback through AppController, and a long
 * press opens the playlist dialog or toggles a local favourite. The album and download buttons
 * hand the song to AppController's album view or download check, and a filter narrows the rows by
 * title prefix. The adapter keeps its own reference to the shown list apart from the list
 * ArrayAdapter holds: row binding and every handler read that reference, which filtering or
 * setFilter can point at a subset, while filtering searches ArrayAdapter's full list. Handlers
 * copy the chosen song's fields into instance fields right before each AppController call. The row
 * highlight follows AppController's playing song id, or the last played id from its database when
 * no audio is active.
 */
package com.dradelia.theplug.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.dradelia.theplug.R;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.fragments.FragmentSearchList;
import com.dradelia.theplug.fragments.PopupPlaylistDialogFragment;
import com.dradelia.theplug.models.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Acts as the click listener for the album and download buttons of every row; onClick tells them
 * apart by view id and reads the row position from the view's tag.
 */
public class NowPlayingAdapter extends ArrayAdapter<Song> implements Filterable, View.OnClickListener {

    public static final String NOW_PLAYING_ADAPTER_TAG = "NOW_PLAYING_ADAPTER";
    /**
     * Keeps each row's swipe open/closed state keyed by song id, so the state follows the song
     * rather than the recycled view.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    private final Context context;
    /**
     * Scratch fields that the click handlers and shufflePlay fill from the chosen song just before
     * calling AppController; they hold only the song of the most recent such call.
     */
    private String AudioLink;
    private String Track_Name;
    private String Track_File;
    private String a_Artist;
    private String a_File;
    private int a_Ndisc;
    private String a_Image;
    private String album_Name;
    private String a_Year;
    private String a_Genre;
    private int a_Length;
    private int a_ID;
    private int Track_ID;
    private int Track_Num;
    private int Track_Length;
    /**
     * Current order mode: false means name order or the untouched list, true means shuffled.
     * menuItemShuffle flips it and copies it to AppController.shuffleTracks.
     */
    private boolean shuffle = false;
    // The view type count that ListView read when this adapter was set on it, the only time it
    // reads it.
    private int viewTypeCount;
    /**
     * The list the adapter shows. It starts as the same list object handed to ArrayAdapter, but
     * setFilter and publishResults can point it at another list; from then on getCount, getItem
     * and the click handlers read that list, while ArrayAdapter's own methods still use the
     * original.
     */
    private ArrayList<Song> nowPlayingAdapterArrayList;
    /**
     * Song of the row being bound in getView, overwritten on each call; the click listeners do not
     * use it and read the list by position instead.
     */
    private Song song_now_playing;
    private String playlistName;    //PLAYLIST NAME

    private int playlistID;         //PLAYLIST ID

    public NowPlayingAdapter(Context context, ArrayList<Song> adapterArrayList) {
        super(context, R.layout.list_item_fav, adapterArrayList);
        this.context = context;
        nowPlayingAdapterArrayList = adapterArrayList;
        // Opening one row's swipe panel closes any other open one.
        viewBinderHelper.setOpenOnlyOne(true);
    }

    /**
     * Replaces the shown list without calling notifyDataSetChanged, so the rows change only on the
     * next refresh; the filter still searches ArrayAdapter's original list.
     */
    public void setFilter(ArrayList<Song> filterList) {
        nowPlayingAdapterArrayList = filterList;
    }

    @Override
    public int getViewTypeCount() {
        // Every position counts as its own view type, so a recycled row is only handed back for
        // the position it was built for. The position captured by the listeners and tags below
        // therefore keeps matching the row. ListView rejects a count below one, so an empty list
        // reports one.
        viewTypeCount = Math.max(1, getCount());
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay below the count getViewTypeCount() reported when the adapter was set. A
        // position the list has grown to since gets IGNORE_ITEM_VIEW_TYPE, whose rows ListView
        // never recycles.
        return position < viewTypeCount ? position : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getCount() {
        // Counts the shown list, which may be a filtered subset of ArrayAdapter's list.
        return nowPlayingAdapterArrayList.size();
    }

    @Override
    public Song getItem(int position) {
        return nowPlayingAdapterArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        song_now_playing = getItem(position);

        // assign the view we are converting to a local variable
        View convertView = view;
        final ViewHolder holder;

        // Holder, tags and listeners are set up only for a freshly inflated row; a recycled row
        // keeps the ones it was built with for its own position.
        if (convertView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout parameters of the row's root element are not applied;
            // the ListView supplies default ones.
            convertView = layoutInflater.inflate(R.layout.list_item_fav, null);
            holder = new ViewHolder();

            holder.playlistNameTxt = convertView.findViewById(R.id.txt_playlist_name);

            holder.songNameTxt = convertView.findViewById(R.id.txt_song_name);

            holder.artistNameTxt = convertView.findViewById(R.id.txt_song_artist);

            holder.songLengthTxt = convertView.findViewById(R.id.txt_song_length);

            holder.favouriteImg = convertView.findViewById(R.id.imgbtn_favourite);

            holder.spectrumImg = convertView.findViewById(R.id.imgbtn_playing);

            holder.swipeRevealLayout = convertView.findViewById(R.id.fav_swipe_layout);

            holder.nowPlayingItemLayout = convertView.findViewById(R.id.fav_layout_item);

            holder.deleteBTN = convertView.findViewById(R.id.img_delete);
            // The delete action stays hidden in this list.
            holder.deleteBTN.setVisibility(View.GONE);

            holder.downloadBTN = convertView.findViewById(R.id.img_download);

            holder.albumBTN = convertView.findViewById(R.id.img_album);
            // A focusable child inside a ListView row can keep the row from receiving item clicks,
            // so the album button is made non-focusable.
            holder.albumBTN.setFocusable(false);

            holder.songListPDBar = convertView.findViewById(R.id.progress_bar);

            // Position tags are set only when the layout has a swipe container; the row tap
            // handler below and onClick read those tags.
            if (holder.swipeRevealLayout != null) {
                // Bind the swipe state to the song id
                viewBinderHelper.bind(holder.swipeRevealLayout, String.valueOf(song_now_playing.getId()));
                // The anonymous listener set further down replaces this one, so row taps never
                // reach onClick; only the download and album buttons do.
                holder.nowPlayingItemLayout.setOnClickListener(this);
                holder.nowPlayingItemLayout.setTag(position);
                holder.downloadBTN.setOnClickListener(this);
                holder.downloadBTN.setTag(position);
                holder.albumBTN.setOnClickListener(this);
                holder.albumBTN.setTag(position);
                // This position tag on the heart is overwritten by the fav_tag string during
                // binding below.
                holder.favouriteImg.setTag(position);
                holder.songListPDBar.setTag(position);
            }

            final View finalConvertView = convertView;
            // Tap: swaps the heart for the progress bar, then passes the song's link and details,
            // this row's view, its position and the whole shown list to AppController.getFileSize.
            // The binding below hides the bar again whenever the row is rebound.
            holder.nowPlayingItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer positionTag = (Integer) v.getTag();
                    holder.favouriteImg.setVisibility(View.GONE);
                    holder.songListPDBar.setVisibility(View.VISIBLE);

                    String linkSt = (AppController.BaseURLForSongs + nowPlayingAdapterArrayList.get(positionTag).getFilename());
                    // Every whitespace character becomes %20 so the file name fits in a URL; for
                    // example "My Song.mp3" becomes "My%20Song.mp3". Other characters are left as
                    // they are.
                    AudioLink = linkSt.replaceAll("\\s", "%20");
                    Track_ID = nowPlayingAdapterArrayList.get(positionTag).getId();
                    Track_Num = nowPlayingAdapterArrayList.get(positionTag).getNum();
                    Track_Name = nowPlayingAdapterArrayList.get(positionTag).getName();
                    Track_File = nowPlayingAdapterArrayList.get(positionTag).getFilename();
                    Track_Length = nowPlayingAdapterArrayList.get(positionTag).getLength();
                    a_Artist = nowPlayingAdapterArrayList.get(positionTag).getArtist_name();
                    a_ID = nowPlayingAdapterArrayList.get(positionTag).getAlbum_id();
                    album_Name = nowPlayingAdapterArrayList.get(positionTag).getAlbum_name();
                    a_Image = nowPlayingAdapterArrayList.get(positionTag).getAlbum_image();
                    a_File = nowPlayingAdapterArrayList.get(positionTag).getAlbum_file();
                    a_Year = nowPlayingAdapterArrayList.get(positionTag).getYear();
                    a_Genre = nowPlayingAdapterArrayList.get(positionTag).getGenre_name();
                    a_Length = nowPlayingAdapterArrayList.get(positionTag).getAlbum_length();
                    a_Ndisc = nowPlayingAdapterArrayList.get(positionTag).getNdisc();

                    AppController.getFileSize(context, Track_Name, a_Artist, album_Name, a_Image, finalConvertView, AudioLink, positionTag, NOW_PLAYING_ADAPTER_TAG, Track_ID, 0, 0, nowPlayingAdapterArrayList, 0, 0);
                }
            });

            // Long press: reads the song at the position captured when the row was built.
            // Returning true consumes the press, so no tap follows it.
            holder.nowPlayingItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String linkSt = (AppController.BaseURLForSongs + nowPlayingAdapterArrayList.get(position).getFilename());
                    AudioLink = linkSt.replaceAll("\\s", "%20");
                    Track_ID = nowPlayingAdapterArrayList.get(position).getId();
                    Track_Num = nowPlayingAdapterArrayList.get(position).getNum();
                    Track_Name = nowPlayingAdapterArrayList.get(position).getName();
                    Track_File = nowPlayingAdapterArrayList.get(position).getFilename();
                    Track_Length = nowPlayingAdapterArrayList.get(position).getLength();
                    a_Artist = nowPlayingAdapterArrayList.get(position).getArtist_name();
                    a_ID = nowPlayingAdapterArrayList.get(position).getAlbum_id();
                    album_Name = nowPlayingAdapterArrayList.get(position).getAlbum_name();
                    a_Image = nowPlayingAdapterArrayList.get(position).getAlbum_image();
                    a_File = nowPlayingAdapterArrayList.get(position).getAlbum_file();
                    a_Year = nowPlayingAdapterArrayList.get(position).getYear();
                    a_Genre = nowPlayingAdapterArrayList.get(position).getGenre_name();
                    a_Length = nowPlayingAdapterArrayList.get(position).getAlbum_length();
                    a_Ndisc = nowPlayingAdapterArrayList.get(position).getNdisc();

                    final ImageView imageView = finalConvertView.findViewById(R.id.imgbtn_favourite);
                    // The heart's tag holds the fav_tag_red or fav_tag_grey string written during
                    // binding, which records which icon the row shows.
                    String tagValue = imageView.getTag().toString();

                    // When online and logged in, the dialog gets the song id, name, position, song
                    // playlist type, this adapter's tag and the full shown list; otherwise the
                    // change is kept only in local shared preferences.
                    if (AppController.isDataConnectionAvailable(context) && AppController.session.isLoggedIn()) {
                        PopupPlaylistDialogFragment FavouriteDialogFragment = new PopupPlaylistDialogFragment();
                        // The context must be a FragmentActivity, or this cast throws.
                        FragmentActivity mActivity = (FragmentActivity) context;
                        FragmentManager fm = mActivity.getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putInt(context.getString(R.string.id), Track_ID);
                        bundle.putString(context.getString(R.string.name), Track_Name);
                        bundle.putInt(context.getString(R.string.pos), position);
                        bundle.putInt(context.getString(R.string.playlist_type_id), AppController.PlaylistTypeID_SONG);
                        bundle.putString(context.getString(R.string.key_value), NOW_PLAYING_ADAPTER_TAG);
                        bundle.putSerializable(context.getString(R.string.songList), nowPlayingAdapterArrayList);
                        FavouriteDialogFragment.setArguments(bundle);
                        FavouriteDialogFragment.show(fm, "dialog_fragment_playlist");
                    } else {
                        // A grey tag adds a local favourite and switches to the half-full heart.
                        // Any other tag takes the remove branch, including the red tag set for a
                        // song in the user's server playlist.
                        if (tagValue.equalsIgnoreCase(context.getString(R.string.fav_tag_grey))) {
                            AppController.thePlugSharedPrefs.addFavourite(context, nowPlayingAdapterArrayList.get(position));
                            AppController.showToastShort(context, Track_Name + context.getString(R.string.blank_space) + context.getString(R.string.add_playlist_local));
                            imageView.setTag(context.getString(R.string.fav_tag_red));
                            imageView.setImageResource(R.drawable.ic_heart_half_full_grey);

                        } else {
                            AppController.thePlugSharedPrefs.removeFavourite(context, nowPlayingAdapterArrayList.get(position));
                            imageView.setTag(context.getString(R.string.fav_tag_grey));
                            imageView.setImageResource(R.drawable.ic_heart_outline_grey);
                            AppController.showToastShort(context, Track_Name + context.getString(R.string.blank_space) + context.getString(R.string.remove_playlist_local));
                        }
                    }
                    return true;
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A filter, shuffle or new list may have put another song at this position, so the
            // swipe state is bound again to the song the row shows now.
            if (holder.swipeRevealLayout != null) {
                viewBinderHelper.bind(holder.swipeRevealLayout, String.valueOf(song_now_playing.getId()));
            }
        }

        // A field holding the literal text "null" (compared ignoring case) is treated the same as
        // a missing value and hides its label.
        if (song_now_playing.getPlaylist_name() != null && !song_now_playing.getPlaylist_name().equalsIgnoreCase("null")) {
            holder.playlistNameTxt.setText(song_now_playing.getPlaylist_name());
            holder.playlistNameTxt.setVisibility(View.VISIBLE);
        } else {
            holder.playlistNameTxt.setVisibility(View.GONE);
        }

        if (song_now_playing.getArtist_name() != null && !song_now_playing.getArtist_name().equalsIgnoreCase("null")) {
            holder.artistNameTxt.setText(song_now_playing.getArtist_name());
            holder.artistNameTxt.setVisibility(View.VISIBLE);
        } else {
            holder.artistNameTxt.setVisibility(View.GONE);
        }

        // A length of 0 hides the length label; other values are formatted by
        // AppController.getMilliTime.
        if (song_now_playing.getLength() != 0) {
            holder.songLengthTxt.setText(AppController.getMilliTime(song_now_playing.getLength()));
            holder.songLengthTxt.setVisibility(View.VISIBLE);
        } else {
            holder.songLengthTxt.setVisibility(View.GONE);
        }

        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.smallestScreenWidthDp; //The smallest screen size an application will see in normal operation, corresponding to smallest screen width resource qualifier.

        String title = song_now_playing.getName();
        holder.songNameTxt.setText(title);

        // If the layout ellipsizes the title as a marquee, it scrolls only while the view is
        // selected.
        holder.songNameTxt.setSelected(true);

        // Icon priority: a local favourite wins (half-full heart), then a song whose playlist user
        // ids contain AppController.USERID while logged in (full heart), else the outline. The tag
        // set with each icon is what the long press reads, so icon and tag must change together.
        if (checkFavouriteItem(song_now_playing)) {
            holder.favouriteImg.setImageResource(R.drawable.ic_heart_half_full_grey);
            holder.favouriteImg.setTag(context.getString(R.string.fav_tag_red));
        } else if (nowPlayingAdapterArrayList != null && AppController.session.isLoggedIn()
                && nowPlayingAdapterArrayList.get(position).getPlaylist_user_id().contains(AppController.USERID)) {
            holder.favouriteImg.setImageResource(R.drawable.ic_heart_grey);
            holder.favouriteImg.setTag(context.getString(R.string.fav_tag_red));
        } else {
            holder.favouriteImg.setImageResource(R.drawable.ic_heart_outline_grey);
            holder.favouriteImg.setTag(context.getString(R.string.fav_tag_grey));
        }

        // Reads the last played song from the database on every bind. An empty map leaves
        // AppController.SONG_ID unchanged, and a stored id that is not a decimal integer makes
        // parseInt throw.
        HashMap<String, String> song = AppController.playingSQLiteDatabase.getPlayed();
        if (!song.isEmpty()) {
            AppController.SONG_ID = Integer.parseInt(song.get("song_id"));
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // isMusicActive reports audio from any app. While music plays, the row matching
        // AppController.playingSongID is highlighted; otherwise the last played id from the
        // database is used, so that song stays marked while paused.
        if (audioManager != null && audioManager.isMusicActive()) {

            // Every branch shows the heart and hides the progress bar, which clears the loading
            // state a tap set once the list is refreshed.
            if (song_now_playing.getId() == AppController.playingSongID) {
                holder.spectrumImg.setVisibility(View.VISIBLE);
                holder.favouriteImg.setVisibility(View.VISIBLE);
                holder.songListPDBar.setVisibility(View.GONE);
                holder.nowPlayingItemLayout.setBackgroundResource(R.color.hint_light_grey);
            } else {
                holder.favouriteImg.setVisibility(View.VISIBLE);
                holder.spectrumImg.setVisibility(View.GONE);
                holder.songListPDBar.setVisibility(View.GONE);
                holder.nowPlayingItemLayout.setBackgroundColor(Color.WHITE);
            }
        } else {
            if (song_now_playing.getId() == AppController.SONG_ID) {
                holder.spectrumImg.setVisibility(View.VISIBLE);
                holder.favouriteImg.setVisibility(View.VISIBLE);
                holder.songListPDBar.setVisibility(View.GONE);
                holder.nowPlayingItemLayout.setBackgroundResource(R.color.hint_light_grey);
            } else {
                holder.favouriteImg.setVisibility(View.VISIBLE);
                holder.spectrumImg.setVisibility(View.GONE);
                holder.songListPDBar.setVisibility(View.GONE);
                holder.nowPlayingItemLayout.setBackgroundColor(Color.WHITE);
            }
        }

        // return to user
        return convertView;
    }

    /**
     * Linear scan of the locally saved favourites using Song.equals, fetched again for each bound
     * row; a null list counts as not a favourite.
     */
    private boolean checkFavouriteItem(Song checkSong) {
        boolean check = false;
        List<Song> favorites = AppController.thePlugSharedPrefs.getFavourites(context);
        if (favorites != null) {
            for (Song song : favorites) {
                if (song.equals(checkSong)) {
                    check = true;
                    break;
                }
            }
        }
        return check;
    }

    @Override
    public void add(Song object) {
        // Size taken before super.add so the check below can tell whether the song already landed
        // in this list.
        int count = nowPlayingAdapterArrayList.size();
        super.add(object);
        // ArrayAdapter holds the list it was given: while this field is still that list,
        // super.add has already added the song to it.
        if (nowPlayingAdapterArrayList.size() == count) {
            nowPlayingAdapterArrayList.add(object);
        }
        notifyDataSetChanged();
    }

    @Override
    public void remove(Song object) {
        // Size taken before super.remove, for the same check as in add.
        int count = nowPlayingAdapterArrayList.size();
        super.remove(object);
        // While this field is still the list ArrayAdapter holds, super.remove has already
        // taken the song out of it, and an equal second entry stays.
        if (nowPlayingAdapterArrayList.size() == count) {
            nowPlayingAdapterArrayList.remove(object);
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {

        Filter newFilter = new Filter() {
            //Invoked in a worker thread to filter the data according to the constraint. Subclasses must implement this method to perform the filtering operation. Results computed by the filtering operation must be returned as a FilterResults that will then be published in the UI thread through publishResults(CharSequence, FilterResults)
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();

                // Matches go into the static FragmentSearchList.songs_search, replaced by a new
                // list on each run, so other code sees the latest filter's matches there.
                FragmentSearchList.songs_search = new ArrayList<>();

                // Case-insensitive prefix match on the song name: constraint "Lo" becomes "lo", so
                // "Love Me" matches and "Hello" does not. An empty constraint matches every song.
                CharSequence prefix = constraint.toString().toLowerCase();

                // The whole list held by ArrayAdapter is searched, so a shorter constraint widens
                // the rows again.
                for (int i = 0; i < NowPlayingAdapter.super.getCount(); i++) {      /*getFilter loop*/

                    // Read through ArrayAdapter rather than this class's getItem, so the index
                    // refers to the unfiltered list.
                    Song song = NowPlayingAdapter.super.getItem(i);
                    if (song.getName().toLowerCase().startsWith(prefix.toString())) { /*If Start with loop*/
                        FragmentSearchList.songs_search.add(song);
                    }                                                            /*If Start with loop*/
                }                                                                 /*getFilter loop*/

                filterResults.count = FragmentSearchList.songs_search.size();
                filterResults.values = FragmentSearchList.songs_search;

                ThePlugLog.e("VALUES", filterResults.values.toString());

                return filterResults;
            }

            //Invoked in the UI thread to publish the filtering results in the user interface.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // From here on, the adapter shows only the filtered list; the next filter searches
                // the whole list again.
                nowPlayingAdapterArrayList = (ArrayList<Song>) results.values;
                notifyDataSetChanged(); //Refresh the list with the filtered data.
            }
        };
        return newFilter;
    }

    @Override
    public void onClick(View v) {
        // The context must be a FragmentActivity, or this cast throws.
        FragmentActivity fragmentActivity = (FragmentActivity) context;

        // The tag is the row position set when the row was built, and it indexes the shown list,
        // which may be filtered.
        final Integer itemPosition = (Integer) v.getTag();
        ThePlugLog.d("Position::-", Integer.toString(itemPosition));

        // Only the album and download buttons are registered here; any other view id does nothing
        // after the log.
        switch (v.getId()) {
            case R.id.img_album:
                Track_ID = nowPlayingAdapterArrayList.get(itemPosition).getId();
                Track_Num = nowPlayingAdapterArrayList.get(itemPosition).getNum();
                Track_Name = nowPlayingAdapterArrayList.get(itemPosition).getName();
                Track_File = nowPlayingAdapterArrayList.get(itemPosition).getFilename();
                a_Artist = nowPlayingAdapterArrayList.get(itemPosition).getArtist_name();
                a_ID = nowPlayingAdapterArrayList.get(itemPosition).getAlbum_id();
                album_Name = nowPlayingAdapterArrayList.get(itemPosition).getAlbum_name();
                a_Image = nowPlayingAdapterArrayList.get(itemPosition).getAlbum_image();
                a_File = nowPlayingAdapterArrayList.get(itemPosition).getAlbum_file();
                a_Year = nowPlayingAdapterArrayList.get(itemPosition).getYear();
                a_Genre = nowPlayingAdapterArrayList.get(itemPosition).getGenre_name();
                a_Length = nowPlayingAdapterArrayList.get(itemPosition).getAlbum_length();
                a_Ndisc = nowPlayingAdapterArrayList.get(itemPosition).getNdisc();

                AppController.viewAlbum(context, a_ID, album_Name, a_Artist, a_File, a_Image, a_Year, a_Genre, a_Length, a_Ndisc);

                break;

            case R.id.img_download:

                String linkSt = (AppController.BaseURLForSongs + nowPlayingAdapterArrayList.get(itemPosition).getFilename());
                // Same whitespace-to-%20 escaping as the row tap.
                AudioLink = linkSt.replaceAll("\\s", "%20");
                Track_ID = nowPlayingAdapterArrayList.get(itemPosition).getId();
                Track_Num = nowPlayingAdapterArrayList.get(itemPosition).getNum();
                Track_Name = nowPlayingAdapterArrayList.get(itemPosition).getName();
                Track_File = nowPlayingAdapterArrayList.get(itemPosition).getFilename();
                a_Artist = nowPlayingAdapterArrayList.get(itemPosition).getArtist_name();
                a_ID = nowPlayingAdapterArrayList.get(itemPosition).getAlbum_id();
                album_Name = nowPlayingAdapterArrayList.get(itemPosition).getAlbum_name();
                a_Image = nowPlayingAdapterArrayList.get(itemPosition).getAlbum_image();
                a_File = nowPlayingAdapterArrayList.get(itemPosition).getAlbum_file();
                a_Year = nowPlayingAdapterArrayList.get(itemPosition).getYear();
                a_Genre = nowPlayingAdapterArrayList.get(itemPosition).getGenre_name();
                a_Length = nowPlayingAdapterArrayList.get(itemPosition).getAlbum_length();
                a_Ndisc = nowPlayingAdapterArrayList.get(itemPosition).getNdisc();

                AppController.downloadFileCheck(fragmentActivity, AudioLink, Track_Num, Track_Name, album_Name, a_Artist, AppController.Type_SONG);

                break;
        }
    }

    /**
     * Toggles between shuffled and name-sorted order, then starts the song now at position 0 of
     * the shown list. The list must not be empty, or get throws.
     */
    public void shufflePlay() {

        int position = 0;
        menuItemShuffle();
        // Refreshes before playing so the rows show the new order.
        notifyDataSetChanged();

        String linkSt = (AppController.BaseURLForSongs + nowPlayingAdapterArrayList.get(position).getFilename());
        AudioLink = linkSt.replaceAll("\\s", "%20");
        Track_ID = nowPlayingAdapterArrayList.get(position).getId();
        Track_Num = nowPlayingAdapterArrayList.get(position).getNum();
        Track_Name = nowPlayingAdapterArrayList.get(position).getName();
        Track_File = nowPlayingAdapterArrayList.get(position).getFilename();
        Track_Length = nowPlayingAdapterArrayList.get(position).getLength();
        a_Artist = nowPlayingAdapterArrayList.get(position).getArtist_name();
        a_ID = nowPlayingAdapterArrayList.get(position).getAlbum_id();
        album_Name = nowPlayingAdapterArrayList.get(position).getAlbum_name();
        a_Image = nowPlayingAdapterArrayList.get(position).getAlbum_image();
        a_File = nowPlayingAdapterArrayList.get(position).getAlbum_file();
        a_Year = nowPlayingAdapterArrayList.get(position).getYear();
        a_Genre = nowPlayingAdapterArrayList.get(position).getGenre_name();
        a_Length = nowPlayingAdapterArrayList.get(position).getAlbum_length();
        a_Ndisc = nowPlayingAdapterArrayList.get(position).getNdisc();

        // A null view is passed because no row was tapped; the position is always 0.
        AppController.getFileSize(context, Track_Name, a_Artist, album_Name, a_Image, null, AudioLink, position, NOW_PLAYING_ADAPTER_TAG, Track_ID, 0, 0, nowPlayingAdapterArrayList, 0, 0);

    }

    /**
     * Reorders the shown list in place. While that field is still the list ArrayAdapter holds, the
     * unfiltered data is reordered too.
     */
    private void menuItemShuffle() {
        // The saved audio index must lie within the shown list, or get throws.
        int position = AppController.nowPlayingPrefs.loadAudioIndex();
        if (shuffle) {
            long id = nowPlayingAdapterArrayList.get(position).getId();
            shuffle = false;
            // Turning shuffle off restores name order by String.compareTo, which is
            // case-sensitive: "Zoo" sorts before "apple" because uppercase letters come first.
            Collections.sort(nowPlayingAdapterArrayList, new Comparator<Song>() {
                @Override
                public int compare(Song obj1, Song obj2) {
                    return obj1.getName().compareTo(obj2.getName());
                }
            });
            for (int i = 0; i < nowPlayingAdapterArrayList.size(); i++) {
                if (id == nowPlayingAdapterArrayList.get(i).getId()) {
                    break;
                }
            }

        } else {
            long id = nowPlayingAdapterArrayList.get(position).getId();
            shuffle = true;
            // A new nanoTime seed is taken on each toggle, so successive shuffles use different
            // seeds.
            long seed = System.nanoTime();
            Collections.shuffle(nowPlayingAdapterArrayList, new Random(seed));
            for (int i = 0; i < nowPlayingAdapterArrayList.size(); i++) {
                if (id == nowPlayingAdapterArrayList.get(i).getId()) {
                    break;
                }
            }
        }

        // Copies the new mode into AppController so code outside this adapter sees it.
        AppController.shuffleTracks = shuffle;

    }

    /**
     * Row view references, found once at inflation and stored as the row's tag, so rebinding skips
     * findViewById.
     */
    private class ViewHolder {
        TextView playlistNameTxt;
        TextView songNameTxt;
        TextView artistNameTxt;
        TextView songLengthTxt;
        ImageView spectrumImg;
        ImageView favouriteImg;
        SwipeRevealLayout swipeRevealLayout;
        RelativeLayout nowPlayingItemLayout;
        ImageView deleteBTN;
        ImageView downloadBTN;
        ImageView albumBTN;
        ProgressBar songListPDBar;
    }
}
