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
import com.dradelia.theplug.fragments.FragmentPlaylists;
import com.dradelia.theplug.fragments.FragmentProfileFavouriteList;
import com.dradelia.theplug.fragments.PopupPlaylistDialogFragment;
import com.dradelia.theplug.models.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 
 * Custom Adapter that extends ArrayAdapter to help populate a ListView with
 * Songs. It recycles using the removed View object from the screen. Inner
 * class holder, views assigned here to avoid having to re-assign when Views
 * recycled
 * 
 */
public class FavListAdapter extends ArrayAdapter<Song> implements Filterable,
		View.OnClickListener {

	// Instance variables
	private ArrayList<Song> favAdapterArrayList;
	private final android.content.Context context;
	private Song song_fav;

	// Member variables for MediaPlayer Fragment
	private String AudioLink;
	private String album_Name;
	private String a_Image;
	private String a_File;
	private String a_Artist;
	private String a_Year;
	private String a_Genre;
	private int a_ID;
	private int a_Length;
	private int a_Ndisc;

	private int Track_Num;
	private String Track_Name;
	private String Track_File;
	private int Track_ID;
	private int Track_Length;

	public static final String FAV_LIST_ADAPTER_TAG = "FAV_LIST_ADAPTER";
	public static final String LOCAL_PLAYLIST_ADAPTER_TAG = "LOCAL_PLAYLIST_ADAPTER";
	private int playlistID;
	private String playlistName;

	private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

	private boolean shuffle = false;
	// The view type count that ListView read when this adapter was set on it, the only time it
	// reads it.
	private int viewTypeCount;

	/**
	 * Holds the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	private static class ViewHolder {
		TextView playlistNameTxt, songNameTxt, artistNameTxt, songLengthTxt;
		ImageView spectrumImg, favouriteImg, downloadBTN, deleteBTN, albumBTN;
		ProgressBar songListPDBar;
		RelativeLayout favItemLayout;
		SwipeRevealLayout swipeRevealLayout;
	}

	/**
	 * Constructor for Adapter, takes Activity Context and an ArrayList of Song
	 * 
	 * @param context
	 * @param q_array
	 */
	public FavListAdapter(android.content.Context context,
			ArrayList<Song> q_array) {
		super(context, R.layout.list_item_fav, q_array);

		this.context = context;
		favAdapterArrayList = q_array;
		// Only one row can be swiped open at a time; opening another closes the previous one.
		viewBinderHelper.setOpenOnlyOne(true);
	}

	/**
	 * Replaces the list this adapter reads from with a copy of queueList. Later changes to
	 * queueList do not reach the adapter.
	 */
	public void setFilter(List<Song> queueList) {
		favAdapterArrayList = new ArrayList<Song>();
		favAdapterArrayList.addAll(queueList);

		notifyDataSetChanged();
	}

	/**
	 * Getter
	 */
	public int getViewTypeCount() {
		// Each position gets its own view type, so ListView hands back a recycled row only for the
		// same position it was built for. The position tags and the captured position in the
		// listeners are set once at inflation and stay correct only because of this. ListView
		// rejects a count below one, so an empty list reports one.
		viewTypeCount = Math.max(1, getCount());
		return viewTypeCount;
	}

	/**
	 * Method to receive position and return that type of view
	 * 
	 * @param position
	 * @return
	 */
	public int getItemViewType(int position) {
		// Paired with getViewTypeCount. Returning a shared type here would let a row built for one
		// position be reused for another while keeping its old tags and listeners.
		// ListView reads the view type count only when the adapter is set, so a position the list
		// has grown to since gets IGNORE_ITEM_VIEW_TYPE, whose rows ListView never recycles.
		return position < viewTypeCount ? position : IGNORE_ITEM_VIEW_TYPE;
	}

	/**
	 * Method to receive size of array Equivalent to array.length
	 */
	public int getCount() {
		return favAdapterArrayList.size();
	}

	/**
	 * Method retrieve item from arraylist with passed position int
	 */
	public Song getItem(int position) {
		return favAdapterArrayList.get(position);
	}

	/**
	 * Method to receive id of item Set to zero as only using arraylist position
	 */
	public long getItemId(int position) {
		// Every row reports the same id, so no id-based lookup can tell rows apart.
		return 0;
	}

	/**
	 * Override of ArrayAdapter method getView to return specified item to
	 * ListView specified by position Inflate the list view item into the
	 * convertView Create and get objects of ViewHolder call setTag(holder) to
	 * pass to the view and re-use for each time view call made
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return convertview
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		song_fav = getItem(position);
		// Find View
		final View finalConvertView;
		final ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(context.LAYOUT_INFLATER_SERVICE);

			// call for firstly drawing and creating the UI
			convertView = inflater.inflate(R.layout.list_item_fav, null);

			holder = new ViewHolder();

			// Fetch the main layout/resources with assigned fields

			holder.playlistNameTxt = (TextView) convertView
					.findViewById(R.id.txt_playlist_name);
			holder.songNameTxt = (TextView) convertView
					.findViewById(R.id.txt_song_name);
			holder.artistNameTxt = (TextView) convertView
					.findViewById(R.id.txt_song_artist);
			holder.songLengthTxt = (TextView) convertView
					.findViewById(R.id.txt_song_length);
			holder.favouriteImg = (ImageView) convertView
					.findViewById(R.id.imgbtn_favourite);
			holder.spectrumImg = (ImageView) convertView
					.findViewById(R.id.imgbtn_playing);
			holder.swipeRevealLayout = (SwipeRevealLayout) convertView
					.findViewById(R.id.fav_swipe_layout);
			holder.favItemLayout = (RelativeLayout) convertView
					.findViewById(R.id.fav_layout_item);

			// Sub items on swipe reveal:
			holder.downloadBTN = (ImageView) convertView
					.findViewById(R.id.img_download);
			holder.albumBTN = (ImageView) convertView
					.findViewById(R.id.img_album);
			// A focusable child inside a ListView row takes focus from the row and stops the row's
			// own click from firing.
			holder.albumBTN.setFocusable(false);

			holder.deleteBTN = (ImageView) convertView
					.findViewById(R.id.img_delete);
			// Checked only when the row is first inflated. A later login or reconnect does not
			// bring the delete button back on existing rows.
			if ((!AppController.session.isLoggedIn() || !AppController
					.isDataConnectionAvailable(context))
					&& holder.deleteBTN != null) {
				holder.deleteBTN.setVisibility(View.GONE);
			}

			holder.songListPDBar = (ProgressBar) convertView
					.findViewById(R.id.progress_bar);

			// Set Tag and Click Listeners
			if (holder.swipeRevealLayout != null) {
				// Swipe state is keyed by song id, so an open or closed row follows the song, not
				// the recycled view. Two rows with the same id share one state.
				viewBinderHelper.bind(holder.swipeRevealLayout,
						String.valueOf(song_fav.getId()));
				holder.favItemLayout.setOnClickListener(this);
				holder.favItemLayout.setTag(Integer.valueOf(position));

				holder.downloadBTN.setOnClickListener(this);
				holder.downloadBTN.setTag(Integer.valueOf(position));

				holder.albumBTN.setOnClickListener(this);
				holder.albumBTN.setTag(Integer.valueOf(position));

				holder.deleteBTN.setOnClickListener(this);
				holder.deleteBTN.setTag(Integer.valueOf(position));

				holder.favouriteImg.setTag(Integer.valueOf(position));
				holder.songListPDBar.setTag(Integer.valueOf(position));

			}

			finalConvertView = convertView;
			// This listener takes over the layout's clicks from the adapter-level onClick set
			// above.
			holder.favItemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer taggedPosition = (Integer) v.getTag();
					// Swaps the heart for the progress bar while the file size is fetched. The
					// next getView resets both visibilities.
					holder.favouriteImg.setVisibility(View.GONE);
					holder.songListPDBar.setVisibility(View.VISIBLE);

					if (AppController.session.isLoggedIn()) {
						AudioLink = AppController.BaseURLForSongs
								+ favAdapterArrayList.get(taggedPosition)
										.getFilename();
						// avoid URI strings as replace spaces with %20 etc
						AudioLink = AudioLink.replaceAll("\\s", "%20");

						// Get track specific details to pass with dialog
						Track_ID = favAdapterArrayList.get(taggedPosition)
								.getId();
						Track_Name = favAdapterArrayList.get(taggedPosition)
								.getName();
						a_Artist = favAdapterArrayList.get(taggedPosition)
								.getArtist_name();
						album_Name = favAdapterArrayList.get(taggedPosition)
								.getAlbum_name();
						a_Image = favAdapterArrayList.get(taggedPosition)
								.getAlbum_image();

						AppController.getFileSize(context, Track_Name,
								a_Artist, album_Name, a_Image, finalConvertView,
								AudioLink, taggedPosition, FAV_LIST_ADAPTER_TAG,
								Track_ID, 0, 0, favAdapterArrayList, 0, 0);
					} else {

						// The logged-out path reloads the stored favourites, which a long press may
						// have changed since the rows were shown, but reads the song from the
						// adapter list, as the row shows it.
						FragmentProfileFavouriteList.profileFavourites = AppController.thePlugSharedPrefs
								.getFavourites(context);
						AudioLink = AppController.BaseURLForSongs
								+ favAdapterArrayList.get(taggedPosition).getFilename();
						// avoid URI strings as replace spaces with %20 etc
						AudioLink = AudioLink.replaceAll("\\s", "%20");

						// Get track specific details to pass with dialog
						Track_ID = favAdapterArrayList.get(taggedPosition)
								.getId();
						Track_Name = favAdapterArrayList.get(taggedPosition)
								.getName();
						a_Artist = favAdapterArrayList.get(taggedPosition)
								.getArtist_name();
						album_Name = favAdapterArrayList.get(taggedPosition)
								.getAlbum_name();
						a_Image = favAdapterArrayList.get(taggedPosition)
								.getAlbum_image();

						AppController.getFileSize(context, Track_Name,
								a_Artist, album_Name, a_Image, finalConvertView,
								AudioLink, taggedPosition,
								LOCAL_PLAYLIST_ADAPTER_TAG, Track_ID, 0, 0,
								favAdapterArrayList, 0, 0);

					}
				}

			});

			holder.favItemLayout
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							// Uses the position captured when the row was inflated rather than the
							// view's tag. This relies on each position keeping its own view type.
							AudioLink = AppController.BaseURLForSongs
									+ favAdapterArrayList.get(position)
											.getFilename();
							// avoid URI strings as replace spaces with %20 etc
							AudioLink = AudioLink.replaceAll("\\s", "%20");

							// Get track specific details to pass with dialog
							Track_ID = favAdapterArrayList.get(position)
									.getId();

							Track_Name = favAdapterArrayList.get(position)
									.getName();
							a_Artist = favAdapterArrayList.get(position)
									.getArtist_name();
							album_Name = favAdapterArrayList.get(position)
									.getAlbum_name();

							a_Image = favAdapterArrayList.get(position)
									.getAlbum_image();

							ImageView button = (ImageView) finalConvertView
									.findViewById(R.id.imgbtn_favourite);
							// The heart's tag always holds either fav_tag_red or fav_tag_grey,
							// because getView sets it on every bind before the row can be
							// long-pressed.
							String tag = button.getTag().toString();
							// online and logged in: choose a playlist,
							// otherwise toggle the local favourite
							if (AppController
									.isDataConnectionAvailable(context)
									&& AppController.session.isLoggedIn()) {

								PopupPlaylistDialogFragment dialogFragment = new PopupPlaylistDialogFragment();
								// The context must be a FragmentActivity, or this cast throws
								// ClassCastException.
								FragmentActivity activity = (FragmentActivity) context;
								FragmentManager fragMgr = activity
										.getSupportFragmentManager();

								Bundle args = new Bundle();
								args.putInt(context.getString(R.string.id),
										Track_ID);
								args.putString(context.getString(R.string.name),
										favAdapterArrayList.get(position)
												.getName());
								args.putInt(context.getString(R.string.pos),
										position);
								args.putInt(
										context.getString(R.string.playlist_type_id),
										AppController.PlaylistTypeID_SONG);
								args.putString(
										context.getString(R.string.key_value),
										FAV_LIST_ADAPTER_TAG);
								args.putSerializable(
										context.getString(R.string.songList),
										favAdapterArrayList);

								dialogFragment.setArguments(args);

								dialogFragment.show(fragMgr,
										"dialog_fragment_playlist");

							} else {
								// A grey tag means the song is not a local favourite, so it is
								// added; any other tag removes it. Rows marked red because the
								// user owns the playlist also take the remove branch.
								if (tag.equalsIgnoreCase(context
										.getString(R.string.fav_tag_grey))) {
									AppController.thePlugSharedPrefs
											.addFavourite(context,
													favAdapterArrayList
															.get(position));

									AppController
											.showToastShort(
													context,
													Track_Name
															+ context
																	.getString(R.string.blank_space)
															+ context
																	.getResources()
																	.getString(
																			R.string.add_playlist_local));

									button.setTag(context
											.getString(R.string.fav_tag_red));

									button.setImageResource(R.drawable.ic_heart_half_full_grey);
								} else {
									AppController.thePlugSharedPrefs
											.removeFavourite(context,
													favAdapterArrayList
															.get(position));

									button.setTag(context
											.getString(R.string.fav_tag_grey));

									button.setImageResource(R.drawable.ic_heart_outline_grey);

									AppController
											.showToastShort(
													context,
													Track_Name
															+ context
																	.getString(R.string.blank_space)
															+ context
																	.getResources()
																	.getString(
																			R.string.remove_playlist_local));
								}
							}

							return true;
						}
					});
			// store the holder with widget in tag, used later to get widgets
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A filter, shuffle or new list may have put another song at this position, so the
			// swipe state is bound again to the song the row shows now.
			if (holder.swipeRevealLayout != null) {
				viewBinderHelper.bind(holder.swipeRevealLayout, String.valueOf(song_fav.getId()));
			}
		}

		// set image and text for widgets

		holder.playlistNameTxt.setText(song_fav.getPlaylist_name());
		holder.artistNameTxt.setText(song_fav.getArtist_name());
		holder.songLengthTxt.setText(AppController.getMilliTime(song_fav
				.getLength()));

		int screenDP = context.getResources().getConfiguration().smallestScreenWidthDp;

		holder.songNameTxt.setText(song_fav.getName());

		holder.songLengthTxt.setVisibility(View.VISIBLE);
		// A TextView with marquee ellipsizing only scrolls while it is selected.
		holder.songNameTxt.setSelected(true);

		if (checkFavouriteItem(song_fav)) {
			holder.favouriteImg
					.setImageResource(R.drawable.ic_heart_half_full_grey);
			// The tag, not the image, is what the long-press handler reads to choose between add
			// and remove.
			holder.favouriteImg.setTag(context.getString(R.string.fav_tag_red));
		} else {
			// A song that is not a local favourite still gets a filled heart and a red tag when
			// its playlist user id contains the current user id.
			if (favAdapterArrayList != null && AppController.session.isLoggedIn() && 
		            favAdapterArrayList.get(position).getPlaylist_user_id().contains(AppController.USERID)) {
				holder.favouriteImg.setImageResource(R.drawable.ic_heart_grey);
				holder.favouriteImg.setTag(context
						.getString(R.string.fav_tag_red));
			} else {
				holder.favouriteImg
						.setImageResource(R.drawable.ic_heart_outline_grey);
				holder.favouriteImg.setTag(context
						.getString(R.string.fav_tag_grey));
			}
		}
		// Check playing song saved to local db
		HashMap<String, String> played = AppController.playingSQLiteDatabase
				.getPlayed();
		if (!played.isEmpty()) {
			// A non-empty map must hold a numeric song_id, or parseInt throws
			// NumberFormatException.
			AppController.SONG_ID = Integer.parseInt(played.get("song_id"));
		}

		// Check if music is active
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// user music to check playing
		if (am != null && am.isMusicActive()) {

			// While audio is active, the highlighted row follows playingSongID.
			if (song_fav.getId() == AppController.playingSongID) {
				holder.spectrumImg.setVisibility(View.VISIBLE);
				holder.favouriteImg.setVisibility(View.VISIBLE);
				holder.songListPDBar.setVisibility(View.GONE);

				holder.favItemLayout
						.setBackgroundResource(R.color.hint_light_grey);
			} else {
				holder.favouriteImg.setVisibility(View.VISIBLE);
				holder.spectrumImg.setVisibility(View.GONE);
				holder.songListPDBar.setVisibility(View.GONE);
				holder.favItemLayout.setBackgroundColor(Color.WHITE);
			}
			// Check if music is persistent
		} else {
			// With no audio active, falls back to the id saved in the local database, so the last
			// played song stays marked.
			if (song_fav.getId() == AppController.SONG_ID) {
				holder.spectrumImg.setVisibility(View.VISIBLE);
				holder.favouriteImg.setVisibility(View.VISIBLE);
				holder.songListPDBar.setVisibility(View.GONE);
				holder.favItemLayout
						.setBackgroundResource(R.color.hint_light_grey);
			} else {
				holder.favouriteImg.setVisibility(View.VISIBLE);
				holder.spectrumImg.setVisibility(View.GONE);
				holder.songListPDBar.setVisibility(View.GONE);
				holder.favItemLayout.setBackgroundColor(Color.WHITE);
			}
		}

		return convertView;
	}

	/**
	 * Compares with Song.equals against the favourites stored in shared preferences, read again on
	 * every call. A null list counts as not a favourite.
	 */
	private boolean checkFavouriteItem(Song checkSong) {
		boolean check = false;
		List<Song> favourites = AppController.thePlugSharedPrefs
				.getFavourites(context);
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
	 * Override as ArrayList to allow adding
	 */
	@Override
	public void add(Song object) {
		int count = favAdapterArrayList.size();
		super.add(object);
		// ArrayAdapter holds the list it was given: while this field is still that list,
		// super.add has already added the song to it.
		if (favAdapterArrayList.size() == count) {
			favAdapterArrayList.add(object);
		}
		notifyDataSetChanged();
	}

	/**
	 * Override to allow removing
	 */
	@Override
	public void remove(Song object) {

		int count = favAdapterArrayList.size();
		super.remove(object);
		// While this field is still the list ArrayAdapter holds, super.remove has already
		// taken the song out of it, and an equal second entry stays.
		if (favAdapterArrayList.size() == count) {
			favAdapterArrayList.remove(object);
		}
		notifyDataSetChanged();
	}

	/**
	 * Toggles between track-number order and a random order, then plays the item at position 0.
	 * The first call shuffles, because shuffle starts false. The list must not be empty.
	 */
	public void shufflePlay() {
		int selectedPosition = 0;
		// Check for shuffle and change value
		if (shuffle == true) {

			// Get currently selected song ID
			long songID = favAdapterArrayList.get(selectedPosition).getId();

			// sort by track number
			shuffle = false;
			// Ascending by track number; songs with equal numbers keep their relative order, since
			// Collections.sort is stable.
			Collections.sort(favAdapterArrayList, new Comparator<Song>() {
				@Override
				public int compare(Song a, Song b) {
					return Integer.valueOf(a.getNum()).compareTo(
							Integer.valueOf(b.getNum()));
				}
			});

			// Loop through for position of song number
			for (int i = 0; i < favAdapterArrayList.size(); i++) {
				if (songID == favAdapterArrayList.get(i).getId()) {
					break;
				}
			}
		} else

		{
			// Get currently selected song ID
			long songID = favAdapterArrayList.get(selectedPosition).getId();

			shuffle = true;
			// shuffle
			long seed = System.nanoTime();
			Collections.shuffle(favAdapterArrayList, new Random(seed));
			// Loop through for position of song number
			for (int i = 0; i < favAdapterArrayList.size(); i++) {
				if (songID == favAdapterArrayList.get(i).getId()) {
					break;
				}
			}
		}

		// Store shuffle state
		AppController.shuffleTracks = shuffle;
		notifyDataSetChanged();

		// Play first song in queue
		// Fetch songID from adapter position
		AudioLink = AppController.BaseURLForSongs
				+ favAdapterArrayList.get(selectedPosition).getFilename();
		// avoid URI strings as replace spaces with %20 etc
		AudioLink = AudioLink.replaceAll("\\s", "%20");

		Track_ID = favAdapterArrayList.get(selectedPosition).getId();
		Track_Num = favAdapterArrayList.get(selectedPosition).getNum();

		// Track -start from position in adapter/array list
		Track_Name = favAdapterArrayList.get(selectedPosition).getName();
		Track_File = favAdapterArrayList.get(selectedPosition).getFilename();
		Track_Length = favAdapterArrayList.get(selectedPosition).getLength();

		a_Artist = favAdapterArrayList.get(selectedPosition).getArtist_name();
		a_ID = favAdapterArrayList.get(selectedPosition).getAlbum_id();
		album_Name = favAdapterArrayList.get(selectedPosition).getAlbum_name();
		a_Image = favAdapterArrayList.get(selectedPosition).getAlbum_image();
		a_File = favAdapterArrayList.get(selectedPosition).getAlbum_file();
		a_Year = favAdapterArrayList.get(selectedPosition).getYear();
		a_Genre = favAdapterArrayList.get(selectedPosition).getGenre_name();
		a_Length = favAdapterArrayList.get(selectedPosition).getAlbum_length();
		a_Ndisc = favAdapterArrayList.get(selectedPosition).getNdisc();

		AppController.getFileSize(context, Track_Name, a_Artist, album_Name,
				a_Image, null, AudioLink, selectedPosition, FAV_LIST_ADAPTER_TAG,
				Track_ID, 0, 0, favAdapterArrayList, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// The same FragmentActivity requirement applies here. Every view routed to this method
		// must carry an Integer position tag.
		FragmentActivity activity = (FragmentActivity) context;

		Integer taggedPosition = (Integer) v.getTag();
		ThePlugLog.d("Position::-",
				Integer.toString(taggedPosition.intValue()));

		switch (v.getId()) {

		case R.id.img_album: {
			Track_Num = favAdapterArrayList.get(taggedPosition).getNum();
			Track_Name = favAdapterArrayList.get(taggedPosition).getName();
			Track_File = favAdapterArrayList.get(taggedPosition).getFilename();

			a_Artist = favAdapterArrayList.get(taggedPosition).getArtist_name();
			a_ID = favAdapterArrayList.get(taggedPosition).getAlbum_id();
			album_Name = favAdapterArrayList.get(taggedPosition)
					.getAlbum_name();
			a_Image = favAdapterArrayList.get(taggedPosition).getAlbum_image();
			a_File = favAdapterArrayList.get(taggedPosition).getAlbum_file();
			a_Year = favAdapterArrayList.get(taggedPosition).getYear();
			a_Genre = favAdapterArrayList.get(taggedPosition).getGenre_name();
			a_Length = favAdapterArrayList.get(taggedPosition)
					.getAlbum_length();
			a_Ndisc = favAdapterArrayList.get(taggedPosition).getNdisc();

			Track_ID = favAdapterArrayList.get(taggedPosition).getId();

			AppController.viewAlbum(context, a_ID, album_Name, a_Artist,
					a_File, a_Image, a_Year, a_Genre, a_Length, a_Ndisc);

			break;
		}
		case R.id.img_download:
			AudioLink = AppController.BaseURLForSongs
					+ favAdapterArrayList.get(taggedPosition).getFilename();

			// avoid URI strings as replace spaces with %20 etc
			AudioLink = AudioLink.replaceAll("\\s", "%20");
			Track_Num = favAdapterArrayList.get(taggedPosition).getNum();
			Track_Name = favAdapterArrayList.get(taggedPosition).getName();
			Track_File = favAdapterArrayList.get(taggedPosition).getFilename();

			a_Artist = favAdapterArrayList.get(taggedPosition).getArtist_name();
			a_ID = favAdapterArrayList.get(taggedPosition).getAlbum_id();
			album_Name = favAdapterArrayList.get(taggedPosition)
					.getAlbum_name();
			a_Image = favAdapterArrayList.get(taggedPosition).getAlbum_image();
			a_File = favAdapterArrayList.get(taggedPosition).getAlbum_file();
			a_Year = favAdapterArrayList.get(taggedPosition).getYear();
			a_Genre = favAdapterArrayList.get(taggedPosition).getGenre_name();
			a_Length = favAdapterArrayList.get(taggedPosition)
					.getAlbum_length();
			a_Ndisc = favAdapterArrayList.get(taggedPosition).getNdisc();

			Track_ID = favAdapterArrayList.get(taggedPosition).getId();

			AppController.downloadFileCheck(activity, AudioLink, Track_Num,
					Track_Name, album_Name, a_Artist,
					AppController.Type_SONG);
			break;

		case R.id.img_delete:

			Track_Name = favAdapterArrayList.get(taggedPosition).getName();
			Track_ID = favAdapterArrayList.get(taggedPosition).getId();
			playlistID = favAdapterArrayList.get(taggedPosition)
					.getPlaylist_id();
			playlistName = favAdapterArrayList.get(taggedPosition)
					.getPlaylist_name();

			FragmentPlaylists fragmentPlaylists = new FragmentPlaylists();
			fragmentPlaylists.deleteFromPlaylist(activity, Track_Name,
					AppController.USERID, Track_ID, playlistID,
					AppController.PlaylistTypeID_SONG, taggedPosition,
					FAV_LIST_ADAPTER_TAG, playlistName, favAdapterArrayList,
					null);

			break;

		default:
			break;
		}
	}
}
