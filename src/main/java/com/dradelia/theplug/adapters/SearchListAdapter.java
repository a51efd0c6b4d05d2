/*
 * Shows song search results as swipeable rows, each with a favourite heart, a playing marker, a
 * download button and an album button. The constructor hands one list both to ArrayAdapter and to
 * searchAdapterArrayList, and getCount, getItem, getView and every click handler read the field.
 * The filter searches ArrayAdapter's own full list and puts the matches in the field, so the two
 * lists can then differ. A tap, long press, download or album click copies the chosen song into
 * the track fields and passes them to AppController. That call fetches the file size, opens the
 * playlist dialog or toggles a local favourite, downloads the song, or opens the album.
 */
package com.dradelia.theplug.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Besides being the adapter, the class is the click listener for the download and album buttons,
 * which are told apart by view id in onClick.
 */
public class SearchListAdapter extends ArrayAdapter<Song> implements Filterable, View.OnClickListener {
    public static final String SEARCH_LIST_ADAPTER_TAG = "SEARCH_LIST_ADAPTER";
    private final Context context;
    /**
     * Swipe open or closed state is kept per key, and each row uses its song id as the key. With
     * setOpenOnlyOne, opening one row closes any other open row.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    /**
     * At first this is the same object ArrayAdapter holds. After setFilter or a filter publish it
     * is a different list, while ArrayAdapter keeps the full list.
     */
    private ArrayList<Song> searchAdapterArrayList;
    private int playlistID;
    private String playlistName;
    /**
     * Set to the song of the row being bound at the start of each getView call, and read by the
     * binding code below it.
     */
    private Song song_search;
    /**
     * This and the track and album fields after it are refilled from the clicked song by each
     * handler just before they are passed on.
     */
    private String AudioLink;
    private int Track_ID;
    private int Track_Num;
    private String Track_Name;
    private String Track_File;
    private int Track_Length;
    private String a_Image;
    private String a_File;
    private String a_Artist;
    private int a_ID;
    private String album_Name;
    private String a_Year;
    private String a_Genre;
    private int a_Length;
    private int a_Ndisc;
    // The view type count that ListView read when this adapter was set on it, the only time it
    // reads it.
    private int viewTypeCount;

    /**
     * Because the field and ArrayAdapter share one list here, super.add and super.remove change
     * what getView shows until the field is replaced.
     */
    public SearchListAdapter(Context context, ArrayList<Song> listadapterArrayList) {
        super(context, R.layout.list_item_fav, listadapterArrayList);
        this.context = context;
        this.searchAdapterArrayList = listadapterArrayList;
        viewBinderHelper.setOpenOnlyOne(true);
    }

    /**
     * Only the field is replaced, without a notify call, so the caller must call
     * notifyDataSetChanged for the list to redraw.
     */
    public void setFilter(ArrayList<Song> filteredList) {
        this.searchAdapterArrayList = filteredList;
    }

    @Override
    public int getViewTypeCount() {
        // Each position reports its own view type, so a recycled row only ever comes back for the
        // same position. That is why the listeners below can keep the captured position and the
        // tag set once at inflation. ListView rejects a count below one, so an empty list reports
        // one.
        viewTypeCount = Math.max(1, getCount());
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // This pairs with getViewTypeCount: the type is the index itself, so a list of 40 songs
        // yields types 0 to 39.
        // ListView reads the view type count only when the adapter is set, so a position the list
        // has grown to since gets IGNORE_ITEM_VIEW_TYPE, whose rows ListView never recycles.
        return position < viewTypeCount ? position : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getCount() {
        // The count comes from the field, so after filtering the list shows only the matches, even
        // though ArrayAdapter still holds every song.
        return searchAdapterArrayList.size();
    }

    @Override
    public Song getItem(int position) {
        return searchAdapterArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id, and positions and song ids
        // are used instead.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        song_search = getItem(position);
        final ViewHolder finalHolder;
        // A new row is built only when ListView has none to reuse. Listeners and position tags are
        // set only here, which relies on the per-position view types above.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing null as the parent means any layout params on the XML root are not applied.
            convertView = vi.inflate(R.layout.list_item_fav, null);
            finalHolder = new ViewHolder();
            finalHolder.playlistNameTxt = (TextView) convertView.findViewById(R.id.txt_playlist_name);
            finalHolder.songNameTxt = (TextView) convertView.findViewById(R.id.txt_song_name);
            finalHolder.artistNameTxt = (TextView) convertView.findViewById(R.id.txt_song_artist);
            finalHolder.songLengthTxt = (TextView) convertView.findViewById(R.id.txt_song_length);
            finalHolder.favouriteImg = (ImageView) convertView.findViewById(R.id.imgbtn_favourite);
            finalHolder.spectrumImg = (ImageView) convertView.findViewById(R.id.imgbtn_playing);
            finalHolder.swipeRevealLayout = (SwipeRevealLayout) convertView.findViewById(R.id.fav_swipe_layout);
            finalHolder.searchItemLayout = (RelativeLayout) convertView.findViewById(R.id.fav_layout_item);
            finalHolder.deleteBTN = (ImageView) convertView.findViewById(R.id.img_delete);
            // Search rows never show the delete button.
            finalHolder.deleteBTN.setVisibility(View.GONE);
            finalHolder.downloadBTN = (ImageView) convertView.findViewById(R.id.img_download);
            finalHolder.albumBTN = (ImageView) convertView.findViewById(R.id.img_album);
            // The album button does not take focus, so it does not hold focus inside the list row.
            finalHolder.albumBTN.setFocusable(false);
            finalHolder.songListPDBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            if (finalHolder.swipeRevealLayout != null) {
                // The song id is the swipe state key, so the state follows the song and not the
                // row position.
                viewBinderHelper.bind(finalHolder.swipeRevealLayout, String.valueOf(song_search.getId()));
                finalHolder.searchItemLayout.setOnClickListener(this);
                finalHolder.searchItemLayout.setTag(position);
                finalHolder.downloadBTN.setOnClickListener(this);
                finalHolder.downloadBTN.setTag(position);
                finalHolder.albumBTN.setOnClickListener(this);
                finalHolder.albumBTN.setTag(position);
                finalHolder.favouriteImg.setTag(position);
                finalHolder.songListPDBar.setTag(position);
            }
            // A final copy lets the anonymous listeners reach the row for getFileSize and for the
            // heart lookup.
            final View finalConvertView = convertView;
            finalHolder.searchItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position comes from the tag set at inflation, which equals position
                    // because a row is only reused for its own position.
                    Integer pos = (Integer) view.getTag();
                    // The heart is swapped for a progress bar while getFileSize works. The next
                    // getView resets this to heart visible and bar gone.
                    finalHolder.favouriteImg.setVisibility(View.GONE);
                    finalHolder.songListPDBar.setVisibility(View.VISIBLE);
                    // The link is the song base URL plus the file name, with every whitespace
                    // character replaced by %20. For example, "Track 01.mp3" becomes
                    // "Track%2001.mp3".
                    AudioLink = AppController.BaseURLForSongs + searchAdapterArrayList.get(pos).getFilename();
                    AudioLink = AudioLink.replaceAll("\\s", "%20");
                    Track_ID = searchAdapterArrayList.get(pos).getId();
                    Track_Num = searchAdapterArrayList.get(pos).getNum();
                    Track_Name = searchAdapterArrayList.get(pos).getName();
                    Track_File = searchAdapterArrayList.get(pos).getFilename();
                    Track_Length = searchAdapterArrayList.get(pos).getLength();
                    a_Artist = searchAdapterArrayList.get(pos).getArtist_name();
                    a_ID = searchAdapterArrayList.get(pos).getAlbum_id();
                    album_Name = searchAdapterArrayList.get(pos).getAlbum_name();
                    a_Image = searchAdapterArrayList.get(pos).getAlbum_image();
                    a_File = searchAdapterArrayList.get(pos).getAlbum_file();
                    a_Year = searchAdapterArrayList.get(pos).getYear();
                    a_Genre = searchAdapterArrayList.get(pos).getGenre_name();
                    a_Length = searchAdapterArrayList.get(pos).getAlbum_length();
                    a_Ndisc = searchAdapterArrayList.get(pos).getNdisc();
                    // Passes the song details, the row view, its position, this adapter's tag and
                    // the current list to AppController.getFileSize.
                    AppController.getFileSize(context, Track_Name, a_Artist, album_Name, a_Image, finalConvertView, AudioLink, pos, SEARCH_LIST_ADAPTER_TAG, Track_ID, 0, 0, searchAdapterArrayList, 0, 0);
                }
            });
            finalHolder.searchItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press reads the position captured when the row was built, not a
                    // tag.
                    AudioLink = AppController.BaseURLForSongs + searchAdapterArrayList.get(position).getFilename();
                    AudioLink = AudioLink.replaceAll("\\s", "%20");
                    Track_ID = searchAdapterArrayList.get(position).getId();
                    Track_Num = searchAdapterArrayList.get(position).getNum();
                    Track_Name = searchAdapterArrayList.get(position).getName();
                    Track_File = searchAdapterArrayList.get(position).getFilename();
                    Track_Length = searchAdapterArrayList.get(position).getLength();
                    a_Artist = searchAdapterArrayList.get(position).getArtist_name();
                    a_ID = searchAdapterArrayList.get(position).getAlbum_id();
                    album_Name = searchAdapterArrayList.get(position).getAlbum_name();
                    a_Image = searchAdapterArrayList.get(position).getAlbum_image();
                    a_File = searchAdapterArrayList.get(position).getAlbum_file();
                    a_Year = searchAdapterArrayList.get(position).getYear();
                    a_Genre = searchAdapterArrayList.get(position).getGenre_name();
                    a_Length = searchAdapterArrayList.get(position).getAlbum_length();
                    a_Ndisc = searchAdapterArrayList.get(position).getNdisc();
                    // The heart's tag, set in getView or below, records whether the song counts as
                    // a favourite: fav_tag_red or fav_tag_grey.
                    ImageView favouriteImageBTN = (ImageView) finalConvertView.findViewById(R.id.imgbtn_favourite);
                    String tag = favouriteImageBTN.getTag().toString();
                    // When online and logged in, the song goes to the playlist dialog. Otherwise
                    // the heart toggles the song in the local favourites kept by
                    // thePlugSharedPrefs.
                    if (AppController.isDataConnectionAvailable(context) && AppController.session.isLoggedIn()) {
                        PopupPlaylistDialogFragment dialogFragmentPlaylist = new PopupPlaylistDialogFragment();
                        // The context must be a FragmentActivity, or this cast throws
                        // ClassCastException.
                        FragmentActivity activity = (FragmentActivity) context;
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        Bundle args = new Bundle();
                        // The argument keys are string resources, so the dialog must read them
                        // back with the same resource strings.
                        args.putInt(context.getString(R.string.id), Track_ID);
                        args.putString(context.getString(R.string.name), Track_Name);
                        args.putInt(context.getString(R.string.pos), position);
                        args.putInt(context.getString(R.string.playlist_type_id), AppController.PlaylistTypeID_SONG);
                        args.putString(context.getString(R.string.key_value), SEARCH_LIST_ADAPTER_TAG);
                        args.putSerializable(context.getString(R.string.songList), searchAdapterArrayList);
                        dialogFragmentPlaylist.setArguments(args);
                        dialogFragmentPlaylist.show(fragmentManager, "dialog_fragment_playlist");
                    } else {
                        // Only the grey tag adds the song. Any other tag, including fav_tag_red
                        // set in getView for a song in the user's playlist, takes the remove
                        // branch.
                        if (tag.equalsIgnoreCase(context.getString(R.string.fav_tag_grey))) {
                            AppController.thePlugSharedPrefs.addFavourite(context, searchAdapterArrayList.get(position));
                            AppController.showToastShort(context, Track_Name + context.getString(R.string.blank_space) + context.getString(R.string.add_playlist_local));
                            favouriteImageBTN.setTag(context.getString(R.string.fav_tag_red));
                            favouriteImageBTN.setImageResource(R.drawable.ic_heart_half_full_grey);
                        } else {
                            AppController.thePlugSharedPrefs.removeFavourite(context, searchAdapterArrayList.get(position));
                            favouriteImageBTN.setTag(context.getString(R.string.fav_tag_grey));
                            favouriteImageBTN.setImageResource(R.drawable.ic_heart_outline_grey);
                            AppController.showToastShort(context, Track_Name + context.getString(R.string.blank_space) + context.getString(R.string.remove_playlist_local));
                        }
                    }
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire for it.
                    return true;
                }
            });
            // The holder rides on the row as its tag, so a reused row gets its views back without
            // findViewById.
            convertView.setTag(finalHolder);
        } else {
            finalHolder = (ViewHolder) convertView.getTag();
            // A filter, shuffle or new list may have put another song at this position, so the
            // swipe state is bound again to the song the row shows now.
            if (finalHolder.swipeRevealLayout != null) {
                viewBinderHelper.bind(finalHolder.swipeRevealLayout, String.valueOf(song_search.getId()));
            }
        }
        // The playlist name is hidden when it is null or is the literal text "null" in any letter
        // case. The artist check below works the same way.
        if (song_search.getPlaylist_name() != null && !song_search.getPlaylist_name().equalsIgnoreCase("null")) {
            finalHolder.playlistNameTxt.setText(song_search.getPlaylist_name());
            finalHolder.playlistNameTxt.setVisibility(View.VISIBLE);
        } else {
            finalHolder.playlistNameTxt.setVisibility(View.GONE);
        }

        if (song_search.getArtist_name() != null && !song_search.getArtist_name().equalsIgnoreCase("null")) {
            finalHolder.artistNameTxt.setText(song_search.getArtist_name());
            finalHolder.artistNameTxt.setVisibility(View.VISIBLE);
        } else {
            finalHolder.artistNameTxt.setVisibility(View.GONE);
        }
        // A length of 0 hides the length text. Any other value is formatted by
        // AppController.getMilliTime.
        if (song_search.getLength() != 0) {
            finalHolder.songLengthTxt.setText(AppController.getMilliTime(song_search.getLength()));
            finalHolder.songLengthTxt.setVisibility(View.VISIBLE);
        } else {
            finalHolder.songLengthTxt.setVisibility(View.GONE);
        }
        int sw = context.getResources().getConfiguration().smallestScreenWidthDp;
        finalHolder.songNameTxt.setText(song_search.getName());
        // Selecting the text view lets a marquee scroll run, if the layout sets one.
        finalHolder.songNameTxt.setSelected(true);

        // The heart has three states. A local favourite shows the half-full heart with the red
        // tag. A song whose playlist user ids contain the logged-in user's id shows the full
        // heart, also with the red tag. Anything else shows the outline with the grey tag.
        if (checkFavouriteItem(song_search)) {
            finalHolder.favouriteImg.setImageResource(R.drawable.ic_heart_half_full_grey);
            finalHolder.favouriteImg.setTag(context.getString(R.string.fav_tag_red));
        } else {
            if (searchAdapterArrayList != null && (AppController.session.isLoggedIn() && searchAdapterArrayList.get(position).getPlaylist_user_id().contains(AppController.USERID))) {
                finalHolder.favouriteImg.setImageResource(R.drawable.ic_heart_grey);
                finalHolder.favouriteImg.setTag(context.getString(R.string.fav_tag_red));
            } else {
                finalHolder.favouriteImg.setImageResource(R.drawable.ic_heart_outline_grey);
                finalHolder.favouriteImg.setTag(context.getString(R.string.fav_tag_grey));
            }
        }

        // The last played record is read from SQLite on every bind. When it exists, its song_id is
        // copied into AppController.SONG_ID for the highlight check below.
        HashMap<String, String> playedHashMap = AppController.playingSQLiteDatabase.getPlayed();
        if (!playedHashMap.isEmpty()) {
            AppController.SONG_ID = Integer.parseInt(playedHashMap.get("song_id"));
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // While music plays, the highlighted row is the one matching playingSongID. Otherwise it
        // is the one matching the last played SONG_ID, so a paused or stopped song stays marked.
        // Every branch shows the heart and hides the progress bar, which undoes the tap handler's
        // swap.
        if (audioManager != null && audioManager.isMusicActive()) {
            if (song_search.getId() == AppController.playingSongID) {
                finalHolder.spectrumImg.setVisibility(View.VISIBLE);
                finalHolder.favouriteImg.setVisibility(View.VISIBLE);
                finalHolder.songListPDBar.setVisibility(View.GONE);
                // The matching row gets the spectrum icon and a grey background. Other rows get
                // white, which a reused row needs so it sheds an old highlight.
                finalHolder.searchItemLayout.setBackgroundResource(R.color.hint_light_grey);
            } else {
                finalHolder.favouriteImg.setVisibility(View.VISIBLE);
                finalHolder.spectrumImg.setVisibility(View.GONE);
                finalHolder.songListPDBar.setVisibility(View.GONE);
                finalHolder.searchItemLayout.setBackgroundColor(Color.WHITE);
            }
        } else {
            if (song_search.getId() == AppController.SONG_ID) {
                finalHolder.spectrumImg.setVisibility(View.VISIBLE);
                finalHolder.favouriteImg.setVisibility(View.VISIBLE);
                finalHolder.songListPDBar.setVisibility(View.GONE);
                finalHolder.searchItemLayout.setBackgroundResource(R.color.hint_light_grey);
            } else {
                finalHolder.favouriteImg.setVisibility(View.VISIBLE);
                finalHolder.spectrumImg.setVisibility(View.GONE);
                finalHolder.songListPDBar.setVisibility(View.GONE);
                finalHolder.searchItemLayout.setBackgroundColor(Color.WHITE);
            }
        }
        return convertView;
    }

    /**
     * Reads the saved favourites on every call and scans them with Song.equals, stopping at the
     * first match. A null favourites list gives false.
     */
    private boolean checkFavouriteItem(Song checkSong) {
        boolean check = false;
        List<Song> favourites = AppController.thePlugSharedPrefs.getFavourites(context);
        if (favourites != null) {
            Iterator<Song> iterator = favourites.iterator();
            while (iterator.hasNext()) {
                Song song = iterator.next();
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
        // The size taken before super.add shows whether that call already grew this list. For
        // example, if the shared list goes from 5 to 6, nothing more is done. If a filtered list
        // of 2 is unchanged, the song is added to it too, making 3.
        int count = searchAdapterArrayList.size();
        super.add(object);
        // ArrayAdapter holds the list it was given: while this field is still that list,
        // super.add has already added the song to it.
        if (searchAdapterArrayList.size() == count) {
            searchAdapterArrayList.add(object);
        }
        notifyDataSetChanged();
    }

    @Override
    public void remove(Song object) {
        // Works the same way as add. If the song is in neither list, the second remove does
        // nothing.
        int count = searchAdapterArrayList.size();
        super.remove(object);
        // While this field is still the list ArrayAdapter holds, super.remove has already
        // taken the song out of it, and an equal second entry stays.
        if (searchAdapterArrayList.size() == count) {
            searchAdapterArrayList.remove(object);
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread.
        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // The new field value is the same object as FragmentSearchList.songs_search, so
                // the fragment and this adapter share the matches.
                searchAdapterArrayList = (ArrayList<Song>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A new list is assigned to the static field on each run, so the fragment always
                // sees the latest matches.
                FragmentSearchList.songs_search = new ArrayList<>();
                // Matching is a case-insensitive prefix test on the song name. For example, "lo"
                // matches "Lost" and "LOVE" but not "Hello".
                constraint = constraint.toString().toLowerCase();
                Song song;
                // The whole list held by ArrayAdapter is searched, so a shorter constraint widens
                // the rows again.
                for (int i = 0; i < SearchListAdapter.super.getCount(); i++) {
                    song = SearchListAdapter.super.getItem(i);
                    if (song.getName().toLowerCase().startsWith(constraint.toString())) {
                        FragmentSearchList.songs_search.add(song);
                    }
                }
                filterResults.count = FragmentSearchList.songs_search.size();
                filterResults.values = FragmentSearchList.songs_search;
                // The matched songs are logged under the VALUES tag.
                ThePlugLog.e("VALUES", filterResults.values.toString());
                return filterResults;
            }
        };
        return filter;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = (FragmentActivity) context;
        // The position comes from the tag set on the button when its row was inflated.
        Integer taggedPosition = (Integer) v.getTag();
        ThePlugLog.d("Position::-", Integer.toString(taggedPosition));
        // Download builds the link the same way as a tap and calls downloadFileCheck with
        // Type_SONG. Album passes the album fields to viewAlbum. Clicks from any other view id are
        // ignored.
        switch (v.getId()) {
            case R.id.img_download:
                AudioLink = AppController.BaseURLForSongs + searchAdapterArrayList.get(taggedPosition).getFilename();
                AudioLink = AudioLink.replaceAll("\\s", "%20");
                Track_ID = searchAdapterArrayList.get(taggedPosition).getId();
                Track_Num = searchAdapterArrayList.get(taggedPosition).getNum();
                Track_Name = searchAdapterArrayList.get(taggedPosition).getName();
                Track_File = searchAdapterArrayList.get(taggedPosition).getFilename();
                a_Artist = searchAdapterArrayList.get(taggedPosition).getArtist_name();
                a_ID = searchAdapterArrayList.get(taggedPosition).getAlbum_id();
                album_Name = searchAdapterArrayList.get(taggedPosition).getAlbum_name();
                a_Image = searchAdapterArrayList.get(taggedPosition).getAlbum_image();
                a_File = searchAdapterArrayList.get(taggedPosition).getAlbum_file();
                a_Year = searchAdapterArrayList.get(taggedPosition).getYear();
                a_Genre = searchAdapterArrayList.get(taggedPosition).getGenre_name();
                a_Length = searchAdapterArrayList.get(taggedPosition).getAlbum_length();
                a_Ndisc = searchAdapterArrayList.get(taggedPosition).getNdisc();
                AppController.downloadFileCheck(activity, AudioLink, Track_Num, Track_Name, album_Name, a_Artist, AppController.Type_SONG);
                break;
            case R.id.img_album:
                Track_ID = searchAdapterArrayList.get(taggedPosition).getId();
                Track_Num = searchAdapterArrayList.get(taggedPosition).getNum();
                Track_Name = searchAdapterArrayList.get(taggedPosition).getName();
                Track_File = searchAdapterArrayList.get(taggedPosition).getFilename();
                a_Artist = searchAdapterArrayList.get(taggedPosition).getArtist_name();
                a_ID = searchAdapterArrayList.get(taggedPosition).getAlbum_id();
                album_Name = searchAdapterArrayList.get(taggedPosition).getAlbum_name();
                a_Image = searchAdapterArrayList.get(taggedPosition).getAlbum_image();
                a_File = searchAdapterArrayList.get(taggedPosition).getAlbum_file();
                a_Year = searchAdapterArrayList.get(taggedPosition).getYear();
                a_Genre = searchAdapterArrayList.get(taggedPosition).getGenre_name();
                a_Length = searchAdapterArrayList.get(taggedPosition).getAlbum_length();
                a_Ndisc = searchAdapterArrayList.get(taggedPosition).getNdisc();
                AppController.viewAlbum(context, a_ID, album_Name, a_Artist, a_File, a_Image, a_Year, a_Genre, a_Length, a_Ndisc);
                break;
            default:
                break;
        }
    }

    /**
     * Holds a row's looked-up views, so binding a reused row needs no findViewById. It is stored
     * as the row's tag.
     */
    private class ViewHolder {
        TextView playlistNameTxt;
        TextView songNameTxt;
        TextView artistNameTxt;
        TextView songLengthTxt;
        ImageView favouriteImg;
        ImageView deleteBTN;
        ImageView downloadBTN;
        ProgressBar songListPDBar;
        ImageView albumBTN;
        RelativeLayout searchItemLayout;
        ImageView spectrumImg;
        SwipeRevealLayout swipeRevealLayout;
    }
}
