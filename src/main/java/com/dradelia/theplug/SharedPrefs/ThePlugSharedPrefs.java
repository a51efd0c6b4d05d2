/*
 * Keeps a list of favourite songs and two boolean flags, each in its own private preferences file
 * named after the key it holds. The favourites are stored as one Gson JSON array. Every change
 * reads the whole list, edits it in memory and writes all of it back through saveFavourites. Each
 * flag is set to true, read with false as the default, and removed to reset it.
 */
package com.dradelia.theplug.SharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dradelia.theplug.models.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThePlugSharedPrefs {
    // Shared preference keys

    private SharedPreferences settings;
    /**
     * Like settings, this is overwritten by each method and is only used within that call.
     */
    private SharedPreferences.Editor editor;
    private final String FAVOURITES = "Song_Favourite";
    private String SQLITE_SYNC_SETTING = "SQLite_Sync_Setting";
    private String ALBUM_UPDATED_SETTING = "Album_Updated_Setting";

    public ThePlugSharedPrefs() {

    } // ThePlugSharedPrefs

    /**
     * Replaces the stored list as a whole. An empty list is stored as an empty JSON array rather
     * than removing the key.
     */
    private void saveFavourites(Context context, List<Song> favourites) {
        settings = context.getSharedPreferences(FAVOURITES,
                Context.MODE_PRIVATE);
        editor = settings.edit();
        Gson gson = new Gson();
        String jsonFavourites = gson.toJson(favourites);
        editor.putString(FAVOURITES, jsonFavourites);
        editor.apply();
    } // saveFavourites

    /**
     * A missing list starts a new one. There is no duplicate check, so adding the same song twice
     * stores it twice.
     */
    public void addFavourite(Context context, Song song) {
        ArrayList<Song> favourites = getFavourites(context);
        if (favourites == null)
            favourites = new ArrayList<>();
        favourites.add(song);
        saveFavourites(context, favourites);
    } // addFavourite

    public void removeFavourite(Context context, Song song) {
        ArrayList<Song> favourites = getFavourites(context);
        if (favourites != null) {
            // List.remove drops only the first element that Song.equals matches. When no list is
            // stored at all, nothing is written.
            favourites.remove(song);
            saveFavourites(context, favourites);
        }
    } // removeFavourite

    public ArrayList<Song> getFavourites(Context context) {
        List<Song> favourites;
        settings = context.getSharedPreferences(FAVOURITES,
                Context.MODE_PRIVATE);

        // A key that was never written gives null, while an existing key gives a list, which is
        // empty after the last favourite has been removed.
        if (settings.contains(FAVOURITES)) {
            String jsonFavourites = settings.getString(FAVOURITES, null);
            Gson gson = new Gson();
            Song[] favouriteItems;

            if (jsonFavourites != null) {
                favouriteItems = gson.fromJson(jsonFavourites,
                        Song[].class);
            } else {
                favouriteItems = new Song[0];
            }
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that
            // callers can add to and remove from, as addFavourite does.
            List<Song> favouriteArrayList = Arrays.asList(favouriteItems);
            favourites = new ArrayList<>(favouriteArrayList);
        } else
            return null;

        return (ArrayList<Song>) favourites;
    } // getFavourites

    public void clearFavourites(Context context) {
        settings = context.getSharedPreferences(FAVOURITES,
                Context.MODE_PRIVATE);
        editor = settings.edit();
        // Only the favourites key is removed, so getFavourites returns null afterwards.
        editor.remove(FAVOURITES);
        editor.apply();
    } // clearFavourites

    public void saveJSONToSQLite(Context context) {
        settings = context.getSharedPreferences(SQLITE_SYNC_SETTING,
                Context.MODE_PRIVATE);
        editor = settings.edit();
        // getJSONToSQLite reads false until this runs, and again after removeJSONToSQLite.
        editor.putBoolean(SQLITE_SYNC_SETTING, true);
        editor.apply();
    } // saveJSONToSQLite

    public boolean getJSONToSQLite(Context context) {
        settings = context.getSharedPreferences(SQLITE_SYNC_SETTING,
                Context.MODE_PRIVATE);
        return settings.getBoolean(SQLITE_SYNC_SETTING, false);
    } // getJSONToSQLite

    public void removeJSONToSQLite(Context context) {
        settings = context.getSharedPreferences(SQLITE_SYNC_SETTING,
                Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.remove(SQLITE_SYNC_SETTING);
        editor.apply();
    } // removeJSONToSQLite

    public void albumUpdatePref(Context context) {
        settings = context.getSharedPreferences(ALBUM_UPDATED_SETTING,
                Context.MODE_PRIVATE);
        editor = settings.edit();
        // Follows the same set, read and remove pattern as the sync flag, in its own file.
        editor.putBoolean(ALBUM_UPDATED_SETTING, true);
        editor.apply();
    } // albumUpdatePref

    public boolean getAlbumUpdatePref(Context context) {
        settings = context.getSharedPreferences(ALBUM_UPDATED_SETTING,
                Context.MODE_PRIVATE);
        return settings.getBoolean(ALBUM_UPDATED_SETTING, false);
    } // getAlbumUpdatePref

    public void removeAlbumUpdatePref(Context context) {
        settings = context.getSharedPreferences(ALBUM_UPDATED_SETTING,
                Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.remove(ALBUM_UPDATED_SETTING);
        editor.apply();
    } // removeAlbumUpdatePref

    public void clearPref(Context context) {
        settings = context.getSharedPreferences(FAVOURITES,
                Context.MODE_PRIVATE);
        editor = settings.edit();
        // Clears only the favourites file; the sync and album flags live in other files and are
        // left unchanged.
        editor.clear();
        editor.apply();
    } // clearPref
}
