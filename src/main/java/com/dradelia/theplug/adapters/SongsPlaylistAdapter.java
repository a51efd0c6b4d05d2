/*
 * Shows a list of Song objects as swipeable rows with favourite and now-playing markers, and sends
 * row taps, long presses and swipe-revealed buttons to AppController and fragment helpers. getView
 * inflates a row once per position and tags each clickable child with that position. The click
 * handlers read the position back, copy the chosen song's fields into the adapter's shared track
 * fields, and then call the playback, album, download, playlist-dialog or delete helper. The list
 * passed to the constructor is shared with ArrayAdapter; add, remove and shufflePlay change it in
 * place and then call notifyDataSetChanged so the rows are drawn again. shufflePlay switches
 * between a random order and an order sorted by track number, then starts playing the first entry.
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
import com.dradelia.theplug.fragments.FragmentPlaylists;
import com.dradelia.theplug.fragments.PopupPlaylistDialogFragment;
import com.dradelia.theplug.models.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Serves as the one click listener for the swipe-revealed buttons and picks the action in onClick
 * by view id. getView also registers it on the row body, but the anonymous listener set right
 * after that replaces it, so a tap on the row body goes to that anonymous listener.
 */
public class SongsPlaylistAdapter extends ArrayAdapter<Song> implements View.OnClickListener{

    /**
     * Sent as this adapter's key to getFileSize, to the playlist dialog's arguments and to
     * deleteFromPlaylist.
     */
    public static final String SONGS_PLAYLIST_ADAPTER_TAG="SONGS_PLAYLIST_ADAPTER";
    /**
     * Stores each row's swipe open or closed state under the song id string bound in getView. The
     * constructor limits it to one open row at a time.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    private final Context context;
    /**
     * The song of the row that getView is binding right now. Every getView call overwrites it, so
     * it is only meaningful inside getView.
     */
    private Song songs_playlist;
    /**
     * Scratch copies of the selected song's fields. Each handler overwrites them before it calls a
     * helper, and they keep their values between calls.
     */
    private String Track_Name, Track_File, a_Artist, album_Name, a_Image, a_File, a_Year, a_Genre, AudioLink, playlistName;
    /**
     * playlistID is set only by the delete button. A row tap therefore passes the value from the
     * most recent delete, or 0 if no delete has happened yet.
     */
    private int Track_ID, Track_Length, Track_Num, a_ID, a_Length, a_Ndisc, playlistID, playlistItemCount;
    /**
     * The same list object given to the super constructor. Every read, sort and shuffle in this
     * class goes through this field.
     */
    private ArrayList<Song> songsPlaylistAdapterArrayList;
    /**
     * The current ordering mode. It starts false, so the first shufflePlay call shuffles and the
     * next one sorts.
     */
    private boolean shuffle = false;
    // The view type count that ListView read when this adapter was set on it, the only time it
    // reads it.
    private int viewTypeCount;

    /**
     * context must be a FragmentActivity for the dialog, download and delete paths, because they
     * cast it to that type.
     */
    public SongsPlaylistAdapter(Context context, ArrayList<Song> songsPlaylistAdapterArrayList) {
        super(context, R.layout.list_item_songs_playlist, songsPlaylistAdapterArrayList);
        this.context = context;
        this.songsPlaylistAdapterArrayList = songsPlaylistAdapterArrayList;
        viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public int getViewTypeCount() {
        // Each position is its own view type, so the list only hands back a recycled row for the
        // same position. The position tags and the position captured by the long-click listener
        // are set once at inflation and rely on this. ListView rejects a count below one, so an
        // empty list reports one.
        viewTypeCount = Math.max(1, getCount());
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Pairs with getViewTypeCount: the type equals the position. ListView reads the count only
        // when the adapter is set, so a position the list has grown to since gets
        // IGNORE_ITEM_VIEW_TYPE, whose rows ListView never recycles.
        return position < viewTypeCount ? position : IGNORE_ITEM_VIEW_TYPE;
    }

    /**
     * Reads the size of the field list rather than ArrayAdapter's own count. getViewTypeCount uses
     * this value, so it also sets how many positions get their own view type.
     */
    @Override
    public int getCount() {
        return songsPlaylistAdapterArrayList.size();
    }

    @Override
    public Song getItem(int position) {
        return songsPlaylistAdapterArrayList.get(position);
    }

    /**
     * Every row reports id 0, so item ids cannot tell rows apart. Swipe state is keyed by song id
     * through viewBinderHelper instead.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Throws IndexOutOfBoundsException if the list has shrunk below position without a
        // notifyDataSetChanged call.
        songs_playlist = getItem(position);
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_songs_playlist, null);
            // well set up the ViewHolder
            holder = new ViewHolder();
            holder.songNameTxt = (TextView) convertView.findViewById(R.id.txt_song_name);
            holder.artistNameTxt = (TextView) convertView.findViewById(R.id.txt_song_artist);
            holder.songLengthTxt = (TextView) convertView.findViewById(R.id.txt_song_length);
            holder.userIDTxt = (TextView) convertView.findViewById(R.id.txt_user_id);
            holder.favouriteImg = (ImageView) convertView.findViewById(R.id.imgbtn_favourite);
            holder.spectrumImg = (ImageView) convertView.findViewById(R.id.imgbtn_playing);

            holder.swipeRevealLayout = (SwipeRevealLayout) convertView.findViewById(R.id.songs_playlist_swipe_layout);
            holder.songsPlaylistItemLayout = (RelativeLayout) convertView.findViewById(R.id.songs_playlist_layout_item);
            holder.downloadBTN = (ImageView) convertView.findViewById(R.id.img_download);
            holder.albumBTN = (ImageView) convertView.findViewById(R.id.img_album);
            // Stops the button from taking focus away from the row inside the ListView.
            holder.albumBTN.setFocusable(false);
            holder.deleteBTN = (ImageView) convertView.findViewById(R.id.img_delete);
            holder.addBTN = (ImageView) convertView.findViewById(R.id.img_add);

            holder.songListPDBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

            // Binds swipe state and wires the buttons only when the inflated layout contains the
            // swipe container. The tags hold the position this row was inflated for, and onClick
            // reads them back.
            if(null != holder.swipeRevealLayout) {
                viewBinderHelper.bind(holder.swipeRevealLayout, String.valueOf(songs_playlist.getId()));

                holder.songsPlaylistItemLayout.setOnClickListener(this);
                holder.songsPlaylistItemLayout.setTag(position);
                holder.downloadBTN.setOnClickListener(this);
                holder.downloadBTN.setTag(position);
                holder.albumBTN.setOnClickListener(this);
                holder.albumBTN.setTag(position);
                // This position tag does not last. The favourite block further down replaces it on
                // every bind with the red or grey tag string, and that string is what the
                // long-press handler reads.
                holder.favouriteImg.setTag(position);
                holder.deleteBTN.setOnClickListener(this);
                holder.deleteBTN.setTag(position);
                holder.addBTN.setOnClickListener(this);
                holder.addBTN.setTag(position);
                holder.songListPDBar.setTag(position);
            }

            // A final copy of the row view so the anonymous listeners can reach it. The tap
            // handler passes it to getFileSize, and the long press searches it for the heart icon.
            final View finalConvertView = convertView;
            // The row-tap handler. It swaps the heart for the progress spinner, gathers the song
            // at the tagged position and asks AppController.getFileSize to proceed. Every branch
            // of the now-playing block in getView hides the spinner again, so it stays visible
            // until this row is next bound.
            holder.songsPlaylistItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Integer taggedPosition = (Integer) v.getTag();
                    holder.favouriteImg.setVisibility(View.GONE);
                    holder.songListPDBar.setVisibility(View.VISIBLE);

                    // Builds the stream URL from the base and the file name, then replaces each
                    // whitespace character with %20. For example, "My Song.mp3" becomes
                    // "My%20Song.mp3". No other character is escaped.
                    String audioLink = AppController.BaseURLForSongs + songsPlaylistAdapterArrayList.get(taggedPosition).getFilename();
                    AudioLink = audioLink.replaceAll("\\s", "%20");
                    Track_ID = songsPlaylistAdapterArrayList.get(taggedPosition).getId();
                    Track_Num = songsPlaylistAdapterArrayList.get(taggedPosition).getNum();
                    Track_Name = songsPlaylistAdapterArrayList.get(taggedPosition).getName();
                    Track_File = songsPlaylistAdapterArrayList.get(taggedPosition).getFilename();
                    Track_Length = songsPlaylistAdapterArrayList.get(taggedPosition).getLength();
                    a_Artist = songsPlaylistAdapterArrayList.get(taggedPosition).getArtist_name();
                    a_ID = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_id();
                    album_Name = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_name();
                    a_Image = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_image();
                    a_File = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_file();
                    a_Year = songsPlaylistAdapterArrayList.get(taggedPosition).getYear();
                    a_Genre = songsPlaylistAdapterArrayList.get(taggedPosition).getGenre_name();
                    a_Length= songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_length();
                    a_Ndisc = songsPlaylistAdapterArrayList.get(taggedPosition).getNdisc();
                    playlistItemCount = songsPlaylistAdapterArrayList.get(taggedPosition).getItem_count();

                    // Passes the row view, its tagged position, this adapter's key and the whole
                    // list along with the track details. The two trailing zeros are passed as they
                    // are.
                    AppController.getFileSize(context, Track_Name, a_Artist, album_Name, a_Image, finalConvertView, AudioLink, taggedPosition, SONGS_PLAYLIST_ADAPTER_TAG, Track_ID, playlistID,playlistItemCount, songsPlaylistAdapterArrayList, 0, 0);
                }
            });

            // The long-press handler. When there is a data connection and the user is logged in,
            // it opens the playlist picker. Otherwise it toggles a local favourite according to
            // the heart's current tag. It uses the captured position, not a tag.
            holder.songsPlaylistItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String favImageTag;

                    String audioLink = AppController.BaseURLForSongs + songsPlaylistAdapterArrayList.get(position).getFilename();
                    AudioLink = audioLink.replaceAll("\\s", "%20");
                    Track_ID = songsPlaylistAdapterArrayList.get(position).getId();
                    Track_Num = songsPlaylistAdapterArrayList.get(position).getNum();
                    Track_Name = songsPlaylistAdapterArrayList.get(position).getName();
                    Track_File = songsPlaylistAdapterArrayList.get(position).getFilename();
                    Track_Length = songsPlaylistAdapterArrayList.get(position).getLength();
                    a_Artist = songsPlaylistAdapterArrayList.get(position).getArtist_name();
                    a_ID = songsPlaylistAdapterArrayList.get(position).getAlbum_id();
                    album_Name = songsPlaylistAdapterArrayList.get(position).getAlbum_name();
                    a_Image = songsPlaylistAdapterArrayList.get(position).getAlbum_image();
                    a_File = songsPlaylistAdapterArrayList.get(position).getAlbum_file();

                    a_Year = songsPlaylistAdapterArrayList.get(position).getYear();
                    a_Genre = songsPlaylistAdapterArrayList.get(position).getGenre_name();
                    a_Length = songsPlaylistAdapterArrayList.get(position).getAlbum_length();
                    a_Ndisc = songsPlaylistAdapterArrayList.get(position).getNdisc();

                    ImageView imageView = (ImageView)finalConvertView.findViewById(R.id.imgbtn_favourite);

                    // getView always sets this tag to either the red or the grey favourite string
                    // before a long press can happen.
                    favImageTag = imageView.getTag().toString();

                    // Both conditions must hold for the server-side playlist dialog. Losing either
                    // one drops to the local favourites list held in shared preferences.
                    if (AppController.isDataConnectionAvailable(context) && AppController.session.isLoggedIn()) {
                        final PopupPlaylistDialogFragment dialog = new PopupPlaylistDialogFragment();
                        final FragmentActivity activity = (FragmentActivity) context;
                        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        final Bundle bundle = new Bundle();
                        bundle.putInt(context.getString(R.string.id), Track_ID);
                        bundle.putString(context.getString(R.string.name), Track_Name);
                        bundle.putInt(context.getString(R.string.pos), position);
                        bundle.putInt(context.getString(R.string.playlist_type_id), AppController.PlaylistTypeID_SONG);
                        bundle.putString(context.getString(R.string.key_value), SONGS_PLAYLIST_ADAPTER_TAG);
                        // The whole list goes into the dialog's arguments, together with the
                        // song's position in it and this adapter's key.
                        bundle.putSerializable(context.getString(R.string.songList), songsPlaylistAdapterArrayList);
                        dialog.setArguments(bundle);
                        dialog.show(fragmentManager, "dialog_fragment_playlist");
                    } else {
                        // Grey means the song is not marked. It is added to local favourites and
                        // gets the half-full heart, the icon getView uses for a local favourite.
                        // Any other tag removes the song and shows the outline heart.
                        if (favImageTag.equalsIgnoreCase(context.getString(R.string.fav_tag_grey))) {
                            AppController.thePlugSharedPrefs.addFavourite(context, songsPlaylistAdapterArrayList.get(position));
                            AppController.showToastShort(context, context.getResources().getString(R.string.add_playlist_local));

                            imageView.setTag(context.getString(R.string.fav_tag_red));
                            imageView.setImageResource(R.drawable.ic_heart_half_full_grey);

                        } else {

                            AppController.thePlugSharedPrefs.removeFavourite(context, songsPlaylistAdapterArrayList.get(position));
                            imageView.setTag(context.getString(R.string.fav_tag_grey));
                            imageView.setImageResource(R.drawable.ic_heart_outline_grey);
                            AppController.showToastShort(context, context.getResources().getString(R.string.remove_playlist_local));
                        }
                    }

                    // Returning true consumes the long press, so the row's click listener does not
                    // fire for the same gesture.
                    return true;
                }
            });

            // store the holder with the view.
            convertView.setTag(holder);

        } else {
            // we've just avoided calling findViewById() on resource everytime
            // just use the viewHolder
            holder = (ViewHolder) convertView.getTag();
            // A filter, shuffle or new list may have put another song at this position, so the
            // swipe state is bound again to the song the row shows now.
            if (holder.swipeRevealLayout != null) {
                viewBinderHelper.bind(holder.swipeRevealLayout, String.valueOf(songs_playlist.getId()));
            }
        }

        // Everything from here runs on every bind, both for new and for recycled rows, so each
        // value shown must be set on every path.
        holder.artistNameTxt.setText(songs_playlist.getArtist_name());
        holder.userIDTxt.setText(songs_playlist.getPlaylist_user_id());

        String songTime = AppController.getMilliTime(songs_playlist.getLength());
        holder.songLengthTxt.setText(songTime);

        final int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;

        holder.songNameTxt.setText(songs_playlist.getName());
        holder.songLengthTxt.setVisibility(View.VISIBLE);
        holder.songNameTxt.setSelected(true);

        // The heart has three states: a local favourite gets the half-full heart; a song whose
        // playlist user id string contains USERID, for a logged-in user, gets the full heart;
        // anything else gets the outline. The first two both carry the red tag, so a long press
        // while offline removes the song from local favourites.
        if (checkFavouriteItem(songs_playlist)) {
            holder.favouriteImg.setImageResource(R.drawable.ic_heart_half_full_grey);
            holder.favouriteImg.setTag(context.getString(R.string.fav_tag_red));
        } else {
            // String.contains is used, so USERID counts if it appears anywhere inside
            // getPlaylist_user_id.
            if(songsPlaylistAdapterArrayList!=null && AppController.session.isLoggedIn() && songsPlaylistAdapterArrayList.get(position).getPlaylist_user_id().contains(AppController.USERID)) {
                holder.favouriteImg.setImageResource(R.drawable.ic_heart_grey);
                holder.favouriteImg.setTag(context.getString(R.string.fav_tag_red));
            } else {
                holder.favouriteImg.setImageResource(R.drawable.ic_heart_outline_grey);
                holder.favouriteImg.setTag(context.getString(R.string.fav_tag_grey));
            }
        }

        // Resets the spectrum icon on every bind. Its visibility is decided below.
        holder.spectrumImg.setImageResource(R.mipmap.ic_launcher);
        // Reads the last played record on every bind. When the record is not empty, its "song_id"
        // entry is parsed into AppController.SONG_ID, which the idle branch below compares
        // against. Integer.parseInt throws if that entry is not a whole number.
        HashMap<String, String> song = AppController.playingSQLiteDatabase.getPlayed();
        if (!song.isEmpty()) {
            AppController.SONG_ID = Integer.parseInt(song.get("song_id"));
        }

        final AudioManager m_amAudioManager;
        m_amAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // While music is playing, the row matching AppController.playingSongID is highlighted.
        // Otherwise the row matching the last played SONG_ID is highlighted. The matching row
        // shows the spectrum icon on a grey background, and the other rows get a white background.
        // Every branch hides the progress spinner.
        if (null != m_amAudioManager && m_amAudioManager.isMusicActive()) {
            if (songs_playlist.getId() == AppController.playingSongID) {
                holder.spectrumImg.setVisibility(View.VISIBLE);
                holder.favouriteImg.setVisibility(View.VISIBLE);
                holder.songListPDBar.setVisibility(View.GONE);
                holder.songsPlaylistItemLayout.setBackgroundResource(R.color.hint_light_grey);
            } else {
                holder.favouriteImg.setVisibility(View.VISIBLE);
                holder.spectrumImg.setVisibility(View.GONE);
                holder.songListPDBar.setVisibility(View.GONE);
                holder.songsPlaylistItemLayout.setBackgroundColor(Color.WHITE);
            }
        } else {
            //check what was playing
            if (songs_playlist.getId() == AppController.SONG_ID) {
                holder.spectrumImg.setVisibility(View.VISIBLE);
                holder.favouriteImg.setVisibility(View.VISIBLE);
                holder.songListPDBar.setVisibility(View.GONE);
                holder.songsPlaylistItemLayout.setBackgroundResource(R.color.hint_light_grey);
            } else {
                holder.favouriteImg.setVisibility(View.VISIBLE);
                holder.spectrumImg.setVisibility(View.GONE);
                holder.songListPDBar.setVisibility(View.GONE);
                holder.songsPlaylistItemLayout.setBackgroundColor(Color.WHITE);
            }

        }

        return convertView;
    }

    /**
     * Holds the row's child views so a recycled row skips findViewById. It is created once per
     * inflation and stored as the row view's tag.
     */
    private class ViewHolder {
        TextView songNameTxt;
        TextView artistNameTxt;
        TextView songNoTxt;
        TextView songLengthTxt;
        TextView userIDTxt;
        ImageView spectrumImg;
        ImageView favouriteImg;
        ProgressBar songListPDBar;

        RelativeLayout songsPlaylistItemLayout;

        SwipeRevealLayout swipeRevealLayout;
        //swipe layout
        ImageView addBTN, deleteBTN, downloadBTN, albumBTN;

    }

    /**
     * Scans the favourites loaded from shared preferences and compares with Song.equals. A null
     * favourites list gives false. Because getView calls this once per bind, every bind reloads
     * the favourites.
     */
    private boolean checkFavouriteItem(Song checkSong) {
        boolean check = false;
        List<Song> favourites = AppController.thePlugSharedPrefs.getFavourites(context);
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
     * Appends one song and redraws. For example, with 5 songs super.add raises the size to 6, the
     * check sees 6 differ from 5, and the song is not added a second time.
     */
    public void add(Song song) {
        int count = songsPlaylistAdapterArrayList.size();
        super.add(song);
        // ArrayAdapter holds the list it was given: while this field is still that list,
        // super.add has already added the song to it.
        if (songsPlaylistAdapterArrayList.size() == count) {
            songsPlaylistAdapterArrayList.add(song);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the first song equal to the argument and redraws. For example, with [A, B, A],
     * super.remove(A) leaves [B, A]. The size of 2 differs from 3, so there is no second removal
     * and the later A stays.
     */
    public void remove(Song song) {
        int count = songsPlaylistAdapterArrayList.size();
        super.remove(song);
        // While this field is still the list ArrayAdapter holds, super.remove has already
        // taken the song out of it, and an equal second entry stays.
        if (songsPlaylistAdapterArrayList.size() == count) {
            songsPlaylistAdapterArrayList.remove(song);
        }
        notifyDataSetChanged();
    }

    /**
     * Switches the playlist order and starts playback at the top. It needs at least one song,
     * because get(0) throws IndexOutOfBoundsException on an empty list.
     */
    public void shufflePlay(){

        int songPosn=0;

        // if shuffle is true calling sorting
        if(shuffle) {
            long tempID = songsPlaylistAdapterArrayList.get(songPosn).getId();
            shuffle=false;
            // Sorts ascending by track number. Collections.sort is stable, so songs with equal
            // numbers keep their shuffled order relative to each other. For example, numbers 3, 1,
            // 2 become 1, 2, 3.
            Collections.sort(songsPlaylistAdapterArrayList, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return Integer.valueOf(a.getNum()).compareTo(b.getNum());
                }
            });
            for (int i = 0; i < songsPlaylistAdapterArrayList.size(); ++i) {
                if (tempID == songsPlaylistAdapterArrayList.get(i).getId()) {
                    break;
                }
            }
        }else {
            long tempID = songsPlaylistAdapterArrayList.get(songPosn).getId();
            shuffle=true;
            // A time-based seed gives a different order on each shuffle.
            long seed = System.nanoTime();
            Collections.shuffle(songsPlaylistAdapterArrayList, new Random(seed));
            for (int i = 0; i < songsPlaylistAdapterArrayList.size(); ++i) {
                if (tempID == songsPlaylistAdapterArrayList.get(i).getId()) {
                    break;
                }
            }
        }
        // Publishes the new mode to AppController before the redraw and before playback starts.
        AppController.shuffleTracks=shuffle;
        notifyDataSetChanged();

        // Playing First Song
        int posn = 0;

        // Plays whatever is now first in the list. The row view is null because no row started
        // this playback, and the playlist id and item count are sent as 0.
        String audioLink = AppController.BaseURLForSongs + songsPlaylistAdapterArrayList.get(posn).getFilename();
        AudioLink = audioLink.replaceAll("\\s", "%20");
        Track_ID = songsPlaylistAdapterArrayList.get(posn).getId();
        Track_Num = songsPlaylistAdapterArrayList.get(posn).getNum();
        Track_Name = songsPlaylistAdapterArrayList.get(posn).getName();
        Track_File = songsPlaylistAdapterArrayList.get(posn).getFilename();
        Track_Length = songsPlaylistAdapterArrayList.get(posn).getLength();
        a_Artist = songsPlaylistAdapterArrayList.get(posn).getArtist_name();
        a_ID = songsPlaylistAdapterArrayList.get(posn).getAlbum_id();
        album_Name = songsPlaylistAdapterArrayList.get(posn).getAlbum_name();
        a_Image = songsPlaylistAdapterArrayList.get(posn).getAlbum_image();
        a_File = songsPlaylistAdapterArrayList.get(posn).getAlbum_file();
        a_Year = songsPlaylistAdapterArrayList.get(posn).getYear();
        a_Genre = songsPlaylistAdapterArrayList.get(posn).getGenre_name();
        a_Length= songsPlaylistAdapterArrayList.get(posn).getAlbum_length();
        a_Ndisc = songsPlaylistAdapterArrayList.get(posn).getNdisc();

        AppController.getFileSize(context, Track_Name, a_Artist, album_Name, a_Image, null, AudioLink, posn, SONGS_PLAYLIST_ADAPTER_TAG, Track_ID, 0, 0, songsPlaylistAdapterArrayList, 0, 0);
    }

    /**
     * Handles the swipe-revealed buttons. Each one carries the position tag set when its row was
     * inflated. The context cast requires a FragmentActivity.
     */
    @Override
    public void onClick(View v) {

        final FragmentActivity activity = (FragmentActivity) context;

        FragmentPlaylists playlists;
        final Integer taggedPosition = (Integer) v.getTag();

        ThePlugLog.d("Position::-", Integer.toString(taggedPosition));

        switch (v.getId()) {
            // Opens the album screen using only album fields copied from the tagged song.
            case R.id.img_album:
                Track_ID = songsPlaylistAdapterArrayList.get(taggedPosition).getId();
                Track_Num = songsPlaylistAdapterArrayList.get(taggedPosition).getNum();
                Track_Name = songsPlaylistAdapterArrayList.get(taggedPosition).getName();
                Track_File = songsPlaylistAdapterArrayList.get(taggedPosition).getFilename();
                a_Artist = songsPlaylistAdapterArrayList.get(taggedPosition).getArtist_name();
                a_ID = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_id();
                album_Name = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_name();
                a_Image = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_image();
                a_File = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_file();
                a_Year = songsPlaylistAdapterArrayList.get(taggedPosition).getYear();
                a_Genre = songsPlaylistAdapterArrayList.get(taggedPosition).getGenre_name();
                a_Length= songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_length();
                a_Ndisc = songsPlaylistAdapterArrayList.get(taggedPosition).getNdisc();

                AppController.viewAlbum(context,a_ID,album_Name,a_Artist,a_File,a_Image,a_Year,a_Genre,a_Length,a_Ndisc);
                break;
            // Opens the same playlist picker as the long press, with the same arguments. Without a
            // connection or login this button does nothing.
            case R.id.img_add:
                String audioLink = AppController.BaseURLForSongs + songsPlaylistAdapterArrayList.get(taggedPosition).getFilename();
                AudioLink = audioLink.replaceAll("\\s", "%20");
                Track_ID = songsPlaylistAdapterArrayList.get(taggedPosition).getId();
                Track_Num = songsPlaylistAdapterArrayList.get(taggedPosition).getNum();
                Track_Name = songsPlaylistAdapterArrayList.get(taggedPosition).getName();
                Track_File = songsPlaylistAdapterArrayList.get(taggedPosition).getFilename();
                Track_Length = songsPlaylistAdapterArrayList.get(taggedPosition).getLength();
                a_Artist = songsPlaylistAdapterArrayList.get(taggedPosition).getArtist_name();
                a_ID = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_id();
                album_Name = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_name();
                a_Image = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_image();
                a_File = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_file();
                a_Year = songsPlaylistAdapterArrayList.get(taggedPosition).getYear();
                a_Genre = songsPlaylistAdapterArrayList.get(taggedPosition).getGenre_name();
                a_Length= songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_length();
                a_Ndisc = songsPlaylistAdapterArrayList.get(taggedPosition).getNdisc();

                if (AppController.isDataConnectionAvailable(context) && AppController.session.isLoggedIn()) {
                    final PopupPlaylistDialogFragment dialog = new PopupPlaylistDialogFragment();
                    final FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    final Bundle bundle = new Bundle();
                    bundle.putInt(context.getString(R.string.id), Track_ID);
                    bundle.putString(context.getString(R.string.name), Track_Name);
                    bundle.putInt(context.getString(R.string.pos), taggedPosition);
                    bundle.putInt(context.getString(R.string.playlist_type_id), AppController.PlaylistTypeID_SONG);
                    bundle.putString(context.getString(R.string.key_value), SONGS_PLAYLIST_ADAPTER_TAG);
                    bundle.putSerializable(context.getString(R.string.songList), songsPlaylistAdapterArrayList);
                    dialog.setArguments(bundle);
                    dialog.show(fragmentManager, "dialog_fragment_playlist");
                }
                break;
            // audioLink is the variable declared in the img_add case. All cases of a switch share
            // one scope, and this case assigns it before reading it.
            case R.id.img_download:
                audioLink = AppController.BaseURLForSongs + songsPlaylistAdapterArrayList.get(taggedPosition).getFilename();
                AudioLink = audioLink.replaceAll("\\s", "%20");
                Track_ID = songsPlaylistAdapterArrayList.get(taggedPosition).getId();
                Track_Num = songsPlaylistAdapterArrayList.get(taggedPosition).getNum();
                Track_Name = songsPlaylistAdapterArrayList.get(taggedPosition).getName();
                Track_File = songsPlaylistAdapterArrayList.get(taggedPosition).getFilename();
                a_Artist = songsPlaylistAdapterArrayList.get(taggedPosition).getArtist_name();
                a_ID = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_id();
                album_Name = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_name();
                a_Image = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_image();
                a_File = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_file();
                a_Year = songsPlaylistAdapterArrayList.get(taggedPosition).getYear();
                a_Genre = songsPlaylistAdapterArrayList.get(taggedPosition).getGenre_name();
                a_Length = songsPlaylistAdapterArrayList.get(taggedPosition).getAlbum_length();
                a_Ndisc = songsPlaylistAdapterArrayList.get(taggedPosition).getNdisc();

                // Passes the encoded link along with the track number and names to the download
                // check for a song-type file.
                AppController.downloadFileCheck(activity, AudioLink, Track_Num, Track_Name, album_Name,  a_Artist,  AppController.Type_SONG);
                break;
            // Deletes the song from its own playlist. The playlist id and name come from the song
            // itself, and deleteFromPlaylist is called on a newly constructed FragmentPlaylists
            // with the list and the tagged position.
            case R.id.img_delete:
                Track_Name = songsPlaylistAdapterArrayList.get(taggedPosition).getName();
                Track_ID = songsPlaylistAdapterArrayList.get(taggedPosition).getId();

                playlistID = songsPlaylistAdapterArrayList.get(taggedPosition).getPlaylist_id();
                playlistName = songsPlaylistAdapterArrayList.get(taggedPosition).getPlaylist_name();
                playlists = new FragmentPlaylists();
                playlists.deleteFromPlaylist(activity, Track_Name, AppController.USERID,  Track_ID,  playlistID, AppController.PlaylistTypeID_SONG, taggedPosition, SONGS_PLAYLIST_ADAPTER_TAG, playlistName, songsPlaylistAdapterArrayList, null);
                break;
        }
    }

}
