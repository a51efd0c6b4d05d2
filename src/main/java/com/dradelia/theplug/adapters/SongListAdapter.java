/*
 * Adapts a list of songs into swipeable list rows showing track number, name, artist, length, a
 * favourite heart, a playing indicator and a download button. getView builds one row per position,
 * keeps its views in a ViewHolder and tags the clickable views with the position, which every
 * handler uses to look the song up in songAdapterArrayList. A tap sends the song's details and its
 * row to AppController.getFileSize. A long press opens PopupPlaylistDialogFragment when online and
 * logged in, and otherwise toggles a local favourite. The download button reaches onClick and
 * calls downloadFileCheck, and shufflePlay toggles between shuffled and track-number order, then
 * starts the first song.
 */
package com.dradelia.theplug.adapters;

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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.dradelia.theplug.R;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.fragments.PopupPlaylistDialogFragment;
import com.dradelia.theplug.models.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static com.dradelia.theplug.app.AppController.BaseURLForSongs;
import static com.dradelia.theplug.app.AppController.PlaylistTypeID_SONG;
import static com.dradelia.theplug.app.AppController.SONG_ID;
import static com.dradelia.theplug.app.AppController.Type_SONG;
import static com.dradelia.theplug.app.AppController.downloadFileCheck;
import static com.dradelia.theplug.app.AppController.getFileSize;
import static com.dradelia.theplug.app.AppController.isDataConnectionAvailable;
import static com.dradelia.theplug.app.AppController.playingSQLiteDatabase;
import static com.dradelia.theplug.app.AppController.playingSongID;
import static com.dradelia.theplug.app.AppController.session;
import static com.dradelia.theplug.app.AppController.showToastShort;
import static com.dradelia.theplug.app.AppController.shuffleTracks;
import static com.dradelia.theplug.app.AppController.thePlugSharedPrefs;

public class SongListAdapter extends ArrayAdapter<Song> implements View.OnClickListener {

    /**
     * Passed to getFileSize and put in the playlist dialog's bundle, identifying this adapter as
     * the caller.
     */
    public static final String SONG_LIST_ADAPTER_TAG = "SONG_LIST_ADAPTER";
    /**
     * These track and album fields are filled from the chosen song just before a handler passes
     * them on to AppController or the dialog.
     */
    private String AudioLink;
    private String Track_Name;
    private String Track_File;
    private int Track_Num;
    private int Track_ID;
    private int Track_Length;
    private String a_Artist;
    private String a_Image;
    private String a_File;
    private int a_ID;
    private String album_Name;
    private String a_Year;
    private String a_Genre;
    private int a_Length;
    private int a_Ndisc;
    private int playlistID;
    private String playlistName;
    /**
     * Set at the start of each getView to the song being bound; the click handlers do not use it
     * and read the list by the tagged position instead.
     */
    private Song song;
    /**
     * False means the list is in track-number order, or was never shuffled, so the next
     * shufflePlay shuffles; true makes the next call sort it back.
     */
    private boolean shuffle = false;
    // The view type count that ListView read when this adapter was set on it, the only time it
    // reads it.
    private int viewTypeCount;
    /**
     * Keeps each swipe layout's open or closed state keyed by song id, so that state follows the
     * song rather than the row view.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    private final Context context;
    /**
     * The same list object handed to ArrayAdapter, so shuffles and sorts done here are seen by
     * both.
     */
    private ArrayList<Song> songAdapterArrayList;

    /**
     * The context is later cast to FragmentActivity for the dialog and the download check, so it
     * must be an activity of that kind.
     */
    public SongListAdapter(Context context, ArrayList<Song> songAdapterArrayList) {
        super(context, R.layout.list_item_song, songAdapterArrayList);
        this.context = context;
        this.songAdapterArrayList = songAdapterArrayList;
        // Opening one row's swipe layout closes any other open one.
        viewBinderHelper.setOpenOnlyOne(true);
    }

    // One view type per row, so rows are never recycled for another position
    @Override
    public int getViewTypeCount() {
        // ListView needs at least one view type, so an empty list still gives 1; with 12 songs it
        // gives 12, one per position.
        viewTypeCount = Math.max(1, getCount());
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a recycled convertView was always built for this
        // same position. That is why the position tags set only at inflation still hold on later
        // binds.
        // ListView reads the view type count only when the adapter is set, so a position the list
        // has grown to since gets IGNORE_ITEM_VIEW_TYPE, whose rows ListView never recycles.
        return position < viewTypeCount ? position : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getCount() {
        // Reads the field list directly, so the count follows in-place shuffles and sorts.
        return songAdapterArrayList.size();
    }

    @Override
    public Song getItem(int position) {
        return songAdapterArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell songs apart; the handlers rely on the list
        // position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        song = getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the row root's layout parameters are not resolved
            // against the list.
            convertView = inflater.inflate(R.layout.list_item_song, null);

            holder = new ViewHolder();

            holder.songNoTxt = convertView.findViewById(R.id.song_trackno);
            holder.songNameTxt = convertView.findViewById(R.id.txt_song_name);
            holder.artistNameTxt = convertView.findViewById(R.id.txt_song_artist);
            holder.songLengthTxt = convertView.findViewById(R.id.txt_song_length);

            holder.favouriteImg = convertView.findViewById(R.id.imgbtn_favourite);
            holder.spectrumImg = convertView.findViewById(R.id.imgbtn_playing);

            holder.songListSwipeRevealLayout = convertView.findViewById(R.id.song_list_swipe_layout);
            holder.songListItemLayout = convertView.findViewById(R.id.song_list_layout_item);
            holder.downloadBTN = convertView.findViewById(R.id.song_img_download);
            holder.songListPDBar = convertView.findViewById(R.id.progress_bar);

            // Listeners and position tags are set here only when the row layout contains the swipe
            // layout.
            if (holder.songListSwipeRevealLayout != null) {
                // The binding key is the song id as text, so two rows showing the same song share
                // one swipe state.
                viewBinderHelper.bind(holder.songListSwipeRevealLayout, String.valueOf(song.getId()));

                // This listener is replaced on every bind by the anonymous one set below, so the
                // adapter's own onClick is reached only from the download button.
                holder.songListItemLayout.setOnClickListener(this);
                // The tagged position is the index the tap and long-press handlers read from the
                // list.
                holder.songListItemLayout.setTag(position);

                holder.downloadBTN.setOnClickListener(this);
                holder.downloadBTN.setTag(position);

                // This position tag is overwritten further down with the favourite state string,
                // and that string is what the long press reads.
                holder.favouriteImg.setTag(position);
                holder.songListPDBar.setTag(position);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A filter, shuffle or new list may have put another song at this position, so the
            // swipe state is bound again to the song the row shows now.
            if (holder.songListSwipeRevealLayout != null) {
                viewBinderHelper.bind(holder.songListSwipeRevealLayout, String.valueOf(song.getId()));
            }
        }

        // Final copies let the anonymous listeners capture this bind's holder and row.
        final ViewHolder finalHolder = holder;

        final View finalConvertView = convertView;
        // A new listener is attached on each bind, replacing the previous one on the same view.
        finalHolder.songListItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer taggedPosition = (Integer) v.getTag();

                // The heart is hidden and the progress bar shown while getFileSize works; every
                // later bind sets the bar back to GONE and the heart to VISIBLE.
                finalHolder.favouriteImg.setVisibility(View.GONE);
                finalHolder.songListPDBar.setVisibility(View.VISIBLE);

                String urlForSong = BaseURLForSongs + songAdapterArrayList.get(taggedPosition).getFilename();
                // Every whitespace character becomes %20, so a file name such as "My Song.mp3"
                // gives "My%20Song.mp3" in the link.
                AudioLink = urlForSong.replaceAll("\\s", "%20");
                Track_ID = songAdapterArrayList.get(taggedPosition).getId();
                Track_Name = songAdapterArrayList.get(taggedPosition).getName();

                a_Artist = songAdapterArrayList.get(taggedPosition).getArtist_name();
                album_Name = songAdapterArrayList.get(taggedPosition).getAlbum_name();
                a_Image = songAdapterArrayList.get(taggedPosition).getAlbum_image();

                // The tapped row view and position go along with the song details, together with
                // this adapter's tag and the whole list.
                getFileSize(context, Track_Name, a_Artist, album_Name, a_Image, finalConvertView, AudioLink, taggedPosition, SONG_LIST_ADAPTER_TAG, Track_ID, 0, 0, songAdapterArrayList, 0, 0);
            }
        });

        finalHolder.songListItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The same lookup and link building as the tap, so the dialog and favourite paths
                // see the long-pressed song.
                Integer taggedPosition = (Integer) v.getTag();
                String urlForSong = BaseURLForSongs + songAdapterArrayList.get(taggedPosition).getFilename();
                AudioLink = urlForSong.replaceAll("\\s", "%20");
                Track_ID = songAdapterArrayList.get(taggedPosition).getId();
                Track_Name = songAdapterArrayList.get(taggedPosition).getName();

                a_Artist = songAdapterArrayList.get(taggedPosition).getArtist_name();
                album_Name = songAdapterArrayList.get(taggedPosition).getAlbum_name();
                a_Image = songAdapterArrayList.get(taggedPosition).getAlbum_image();

                // The heart's tag holds the favourite state string written at bind time, which
                // picks the branch below.
                ImageView button = finalConvertView.findViewById(R.id.imgbtn_favourite);
                String tag = button.getTag().toString();

                // Online and logged in opens the playlist dialog; in any other case the favourite
                // is toggled only in shared preferences.
                if (isDataConnectionAvailable(context) && session.isLoggedIn()) {
                    PopupPlaylistDialogFragment dialog = new PopupPlaylistDialogFragment();
                    FragmentActivity activity = (FragmentActivity) context;
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    // Bundle keys come from string resources, so the dialog must read its
                    // arguments with the same resource strings.
                    bundle.putInt(context.getString(R.string.id), Track_ID);
                    bundle.putString(context.getString(R.string.name), Track_Name);
                    bundle.putInt(context.getString(R.string.pos), taggedPosition);
                    bundle.putInt(context.getString(R.string.playlist_type_id), PlaylistTypeID_SONG);
                    bundle.putString(context.getString(R.string.key_value), SONG_LIST_ADAPTER_TAG);
                    bundle.putSerializable(context.getString(R.string.songList), songAdapterArrayList);
                    dialog.setArguments(bundle);
                    dialog.show(fragmentManager, "dialog_fragment_playlist");
                } else {
                    // A grey tag adds the song as a local favourite; a red tag, which bind also
                    // sets for songs in the user's playlist, takes the remove branch.
                    if (tag.equalsIgnoreCase(context.getString(R.string.fav_tag_grey))) {
                        thePlugSharedPrefs.addFavourite(context, songAdapterArrayList.get(taggedPosition));
                        showToastShort(context, Track_Name + context.getString(R.string.blank_space) + context.getString(R.string.add_playlist_local));
                        button.setTag(context.getString(R.string.fav_tag_red));
                        // The half-full heart is what bind shows for local favourites, so the row
                        // looks the same after the next refresh.
                        button.setImageResource(R.drawable.ic_heart_half_full_grey);
                    } else {
                        thePlugSharedPrefs.removeFavourite(context, songAdapterArrayList.get(taggedPosition));
                        button.setTag(context.getString(R.string.fav_tag_grey));
                        button.setImageResource(R.drawable.ic_heart_outline_grey);
                        showToastShort(context, Track_Name + context.getString(R.string.blank_space) + context.getString(R.string.remove_playlist_local));
                    }
                }
                // Returning true consumes the long press, so the tap listener does not also fire
                // for it.
                return true;
            }
        });

        finalHolder.songNoTxt.setText(String.valueOf(song.getNum()));
        finalHolder.artistNameTxt.setText(song.getArtist_name());
        // The song length is formatted for display by AppController.getMilliTime.
        finalHolder.songLengthTxt.setText(AppController.getMilliTime(song.getLength()));

        int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        // set title
        finalHolder.songNameTxt.setText(song.getName());

        finalHolder.songLengthTxt.setVisibility(View.VISIBLE);

        // Three heart states, checked in this order: local favourite gets a half-full heart, a
        // song whose playlist user ids contain the current user gets a full grey heart, and both
        // carry the red tag; anything else gets an outline heart with the grey tag.
        if (checkFavouriteItem(song)) {
            finalHolder.favouriteImg.setImageResource(R.drawable.ic_heart_half_full_grey);
            finalHolder.favouriteImg.setTag(context.getString(R.string.fav_tag_red));
        } else if (songAdapterArrayList != null && session.isLoggedIn() && songAdapterArrayList.get(position).getPlaylist_user_id().contains(AppController.USERID)) {
            finalHolder.favouriteImg.setImageResource(R.drawable.ic_heart_grey);
            finalHolder.favouriteImg.setTag(context.getString(R.string.fav_tag_red));
        } else {
            finalHolder.favouriteImg.setImageResource(R.drawable.ic_heart_outline_grey);
            finalHolder.favouriteImg.setTag(context.getString(R.string.fav_tag_grey));
        }

        // The last played song comes from the database; an empty map leaves AppController.SONG_ID
        // as it was.
        HashMap<String, String> played = playingSQLiteDatabase.getPlayed();

        if (!played.isEmpty()) {
            // Each bind rewrites the shared AppController.SONG_ID, the same field the comparisons
            // below read through the static import.
            AppController.SONG_ID = Integer.parseInt(played.get("song_id"));
        }

        // Picks which id marks the playing row: playingSongID while music is active, otherwise
        // SONG_ID, also used when no AudioManager is returned.
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        if (audioManager == null) {
            // The marked row shows the spectrum icon and a light grey background; every other row
            // hides it and turns white, so a reused row does not keep an old highlight.
            if (song.getId() == SONG_ID) {
                finalHolder.spectrumImg.setVisibility(View.VISIBLE);
                finalHolder.favouriteImg.setVisibility(View.VISIBLE);
                finalHolder.songListPDBar.setVisibility(View.GONE);
                finalHolder.songListItemLayout.setBackgroundResource(R.color.hint_light_grey);
            } else {
                finalHolder.favouriteImg.setVisibility(View.VISIBLE);
                finalHolder.spectrumImg.setVisibility(View.GONE);
                finalHolder.songListPDBar.setVisibility(View.GONE);
                finalHolder.songListItemLayout.setBackgroundColor(Color.WHITE);
            }
        } else {
            if (audioManager.isMusicActive()) {
                if (song.getId() == playingSongID) {
                    finalHolder.spectrumImg.setVisibility(View.VISIBLE);
                    finalHolder.favouriteImg.setVisibility(View.VISIBLE);
                    finalHolder.songListPDBar.setVisibility(View.GONE);
                    finalHolder.songListItemLayout.setBackgroundResource(R.color.hint_light_grey);
                } else {
                    finalHolder.favouriteImg.setVisibility(View.VISIBLE);
                    finalHolder.spectrumImg.setVisibility(View.GONE);
                    finalHolder.songListPDBar.setVisibility(View.GONE);
                    finalHolder.songListItemLayout.setBackgroundColor(Color.WHITE);
                }
            } else {
                if (song.getId() == SONG_ID) {
                    finalHolder.spectrumImg.setVisibility(View.VISIBLE);
                    finalHolder.favouriteImg.setVisibility(View.VISIBLE);
                    finalHolder.songListPDBar.setVisibility(View.GONE);
                    finalHolder.songListItemLayout.setBackgroundResource(R.color.hint_light_grey);
                } else {
                    finalHolder.favouriteImg.setVisibility(View.VISIBLE);
                    finalHolder.spectrumImg.setVisibility(View.GONE);
                    finalHolder.songListPDBar.setVisibility(View.GONE);
                    finalHolder.songListItemLayout.setBackgroundColor(Color.WHITE);
                }
            }
        }

        return convertView;
    }

    /**
     * A linear scan of the favourites read from shared preferences on every call, matching with
     * Song.equals; a null list gives false.
     */
    private boolean checkFavouriteItem(Song checkSong) {
        boolean check = false;
        List<Song> favourites = thePlugSharedPrefs.getFavourites(context);
        if (favourites != null) {
            for (Song song : favourites) {
                if (song.equals(checkSong)) {
                    check = true;
                    break;
                }
            }
        }
        return check;
    }

    /**
     * The size is taken before super.add so the comparison below can tell whether the song already
     * landed in this field's list.
     */
    @Override
    public void add(Song song) {
        int count = songAdapterArrayList.size();
        super.add(song);
        // ArrayAdapter holds the list it was given: while this field is still that list,
        // super.add has already added the song to it.
        if (songAdapterArrayList.size() == count) {
            songAdapterArrayList.add(song);
        }
        // Notifying after both paths makes getCount, which reads the field list, and the rows
        // agree.
        notifyDataSetChanged();
    }

    @Override
    public void remove(Song song) {
        int count = songAdapterArrayList.size();
        super.remove(song);
        // While this field is still the list ArrayAdapter holds, super.remove has already
        // taken the song out of it, and an equal second entry stays.
        if (songAdapterArrayList.size() == count) {
            songAdapterArrayList.remove(song);
        }
        // Without this the list would keep showing rows for the old contents until something else
        // triggered a redraw.
        notifyDataSetChanged();
    }

    /**
     * Shuffles the shared list in place, so ArrayAdapter and getCount both see the new order after
     * the notify.
     */
    public void shuffleList() {
        Collections.shuffle(songAdapterArrayList);
        notifyDataSetChanged();
    }

    /**
     * Each call flips the order mode and then starts the song now at index 0; on an empty list,
     * get(0) throws IndexOutOfBoundsException.
     */
    public void shufflePlay() {
        int songPosn = 0;
        int firstPosition = 0;

        if (shuffle == true) {
            long tempID = songAdapterArrayList.get(songPosn).getId();
            shuffle = false;
            // Sorts by track number ascending; Collections.sort is stable, so songs with equal
            // numbers keep their relative order.
            Collections.sort(songAdapterArrayList, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return Integer.valueOf(a.getNum()).compareTo(b.getNum());
                }
            });

            for (int pos = 0; pos < songAdapterArrayList.size(); pos++) {
                if (tempID == songAdapterArrayList.get(pos).getId()) break;
            }
        } else {
            long tempID = songAdapterArrayList.get(songPosn).getId();
            shuffle = true;
            long seed = System.nanoTime();
            // Seeding with System.nanoTime gives a different order on each call.
            Collections.shuffle(songAdapterArrayList, new Random(seed));
            for (int pos = 0; pos < songAdapterArrayList.size(); pos++) {
                if (tempID == songAdapterArrayList.get(pos).getId()) break;
            }
        }

        // Publishes the new mode to AppController.shuffleTracks so other code sees whether
        // playback is shuffled.
        shuffleTracks = shuffle;

        // The list is redrawn in its new order before playback of index 0 starts.
        notifyDataSetChanged();

        String urlForSong = BaseURLForSongs + songAdapterArrayList.get(firstPosition).getFilename();
        AudioLink = urlForSong.replaceAll("\\s", "%20");
        Track_ID = songAdapterArrayList.get(firstPosition).getId();
        Track_Num = songAdapterArrayList.get(firstPosition).getNum();
        Track_Name = songAdapterArrayList.get(firstPosition).getName();
        Track_File = songAdapterArrayList.get(firstPosition).getFilename();
        Track_Length = songAdapterArrayList.get(firstPosition).getLength();
        a_Artist = songAdapterArrayList.get(firstPosition).getArtist_name();
        a_ID = songAdapterArrayList.get(firstPosition).getAlbum_id();
        album_Name = songAdapterArrayList.get(firstPosition).getAlbum_name();
        a_Image = songAdapterArrayList.get(firstPosition).getAlbum_image();
        a_File = songAdapterArrayList.get(firstPosition).getAlbum_file();
        a_Year = songAdapterArrayList.get(firstPosition).getYear();
        a_Genre = songAdapterArrayList.get(firstPosition).getGenre_name();
        a_Length = songAdapterArrayList.get(firstPosition).getAlbum_length();
        a_Ndisc = songAdapterArrayList.get(firstPosition).getNdisc();

        // No row was tapped here, so null is passed in place of a row view, together with position
        // 0.
        getFileSize(context, Track_Name, a_Artist, album_Name, a_Image, null, AudioLink, firstPosition, SONG_LIST_ADAPTER_TAG, Track_ID, 0, 0, songAdapterArrayList, 0, 0);
    }

    /**
     * The view's tag must be an Integer position, set on the download button when its row was
     * inflated.
     */
    @Override
    public void onClick(View v) {

        // Casting the adapter's context requires it to be a FragmentActivity, since
        // downloadFileCheck is given the activity.
        FragmentActivity activity = (FragmentActivity) context;
        Integer taggedPosition = (Integer) v.getTag();

        ThePlugLog.d("Position::-", Integer.toString(taggedPosition));


        // Only the download button id is handled; a click from any other view falls through and
        // does nothing.
        switch (v.getId()) {

            case R.id.song_img_download:
                AudioLink = BaseURLForSongs + songAdapterArrayList.get(taggedPosition).getFilename();
                AudioLink = AudioLink.replaceAll("\\s", "%20");
                Track_Num = songAdapterArrayList.get(taggedPosition).getNum();
                Track_Name = songAdapterArrayList.get(taggedPosition).getName();
                Track_File = songAdapterArrayList.get(taggedPosition).getFilename();

                a_Artist = songAdapterArrayList.get(taggedPosition).getArtist_name();
                a_ID = songAdapterArrayList.get(taggedPosition).getAlbum_id();
                album_Name = songAdapterArrayList.get(taggedPosition).getAlbum_name();
                a_Image = songAdapterArrayList.get(taggedPosition).getAlbum_image();
                a_File = songAdapterArrayList.get(taggedPosition).getAlbum_file();
                a_Year = songAdapterArrayList.get(taggedPosition).getYear();
                a_Genre = songAdapterArrayList.get(taggedPosition).getGenre_name();
                a_Length = songAdapterArrayList.get(taggedPosition).getAlbum_length();
                a_Ndisc = songAdapterArrayList.get(taggedPosition).getNdisc();


                Track_ID = songAdapterArrayList.get(taggedPosition).getId();

                // The download check gets the space-escaped link plus the track number, name,
                // album and artist, marked as a song download.
                downloadFileCheck(activity, AudioLink, Track_Num, Track_Name, album_Name, a_Artist, Type_SONG);

                break;

        }
    }

    /**
     * Holds one row's view lookups and is stored as the row's tag, so a reused row skips
     * findViewById.
     */
    private class ViewHolder {
        TextView songNoTxt;
        TextView songNameTxt;
        TextView artistNameTxt;
        TextView songLengthTxt;

        ImageView downloadBTN;
        ImageView favouriteImg;
        ImageView spectrumImg;

        ProgressBar songListPDBar;

        RelativeLayout songListItemLayout;

        SwipeRevealLayout songListSwipeRevealLayout;
    }
}
