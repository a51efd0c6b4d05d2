/*
 * Saves the current play queue and the position within it in one private preferences file, reached
 * through the application context, so playback state can be restored later. The queue is stored as
 * one Gson JSON string and read back as a list of Song. The position is a plain int stored beside
 * it. Each method reopens the file itself, so the methods need no set-up and can be called in any
 * order.
 */
package com.dradelia.theplug.SharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.models.Song;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NowPlayingPrefs {
    /**
     * Every method reassigns this before using it, so it carries no state from one call to the
     * next.
     */
    private SharedPreferences theplug_audiolist_preferences;
    private final String NOW_PLAYING = "com.dradelia.theplug.NOW_PLAYING";

    public void storeAudio(ArrayList<Song> arrayList) {
        theplug_audiolist_preferences = AppController.getAppContext().getSharedPreferences(NOW_PLAYING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = theplug_audiolist_preferences.edit();
        Gson gson = new Gson();
        // The whole list is serialized at once, replacing any earlier queue, and apply() writes it
        // to disk asynchronously.
        String json = gson.toJson(arrayList);
        editor.putString("audioArrayList", json);
        editor.apply();
    } // storeAudio

    public ArrayList<Song> loadAudio() {
        theplug_audiolist_preferences = AppController.getAppContext().getSharedPreferences(NOW_PLAYING, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // When no queue has been stored this is null, and Gson turns null into a null result, so
        // callers must check the returned list.
        String json = theplug_audiolist_preferences.getString("audioArrayList", null);
        // The anonymous TypeToken subclass keeps the generic element type, so JSON entries become
        // Song objects rather than untyped maps.
        Type type = new TypeToken<ArrayList<Song>>() {
        }.getType();
        return gson.fromJson(json, type);
    } // loadAudio

    public void storeAudioIndex(int index) {
        theplug_audiolist_preferences = AppController.getAppContext().getSharedPreferences(NOW_PLAYING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = theplug_audiolist_preferences.edit();
        editor.putInt("audioIndex", index);
        editor.apply();
    } // storeAudioIndex

    public int loadAudioIndex() {
        theplug_audiolist_preferences = AppController.getAppContext().getSharedPreferences(NOW_PLAYING, Context.MODE_PRIVATE);
        return theplug_audiolist_preferences.getInt("audioIndex", -1);//return -1 if no data found
    } // loadAudioIndex

    public void removeAudioIndex() {
        theplug_audiolist_preferences = AppController.getAppContext().getSharedPreferences(NOW_PLAYING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = theplug_audiolist_preferences.edit();
        // Only the index is removed and the stored queue is kept, so loadAudioIndex falls back to
        // -1 afterwards.
        editor.remove("audioIndex");
        editor.apply();
    } // removeAudioIndex

    public void clearCachedAudioPlaylist() {
        theplug_audiolist_preferences = AppController.getAppContext().getSharedPreferences(NOW_PLAYING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = theplug_audiolist_preferences.edit();
        // Empties the whole file, dropping both the queue and the index.
        editor.clear();
        editor.apply();
    } // clearCachedAudioPlaylist
}
