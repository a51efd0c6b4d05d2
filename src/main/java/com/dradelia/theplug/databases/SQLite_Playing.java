/*
 * Stores the state of the track that is playing as one row of text columns in a local SQLite file,
 * so it can be read back later. addPlaying writes the fields given to it as a new row, and
 * getPlayed reads a single row into a map keyed by the public KEY_ constants. deletePlaying
 * removes the whole file, and the next use of the helper recreates an empty table. Each method
 * opens its own database, through this helper or a new one, and closes it before returning.
 */
package com.dradelia.theplug.databases;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;

import java.util.HashMap;

public class SQLite_Playing extends SQLiteOpenHelper {

    /**
     * Tag passed to ThePlugLog for every message from this class.
     */
    private static final String TAG = SQLite_Playing.class.getSimpleName();

    //Database Version Number
    private static final int DATABASE_VERSION = 1;

    //Database Name
    public static final String PLAYING_DATABASE_NAME = "now_playing.db";

    /**
     * The public KEY_ constants name the columns and also serve as the keys of the map that
     * getPlayed returns, so callers read values back using the same names.
     */
    public static final String TABLE_PLAYING = "playing";


    public static final String KEY_ID = "id";
    public static final String KEY_BUFFERING_LEVEL = "buffering_level"; //buffering level of track
    public static final String KEY_COUNTER = "counter";
    public static final String KEY_MEDIAMAX = "mediamax";
    public static final String KEY_NAME = "name"; //name of song
    public static final String KEY_SONG_LENGTH = "song_length";
    public static final String KEY_ARTIST_NAME = "artist_name";
    public static final String KEY_ALBUM_NAME = "album_name";
    public static final String KEY_SONG_ID = "song_id";
    public static final String KEY_PLAYLIST_ID = "playlist_id";
    public static final String KEY_ADAPTER = "adapter";
    public static final String KEY_ITEM_COUNT = "item_count";
    public static final String KEY_AUDIOLINK = "audioLink";
    public static final String KEY_ALBUM_IMAGE = "image";
    public static final String KEY_PPOSITION = "position";
    public static final String KEY_ALBUM_ID = "album_id";


    /**
     * Takes its context from AppController rather than from the caller, so it can be built
     * anywhere once that application context exists.
     */
    public SQLite_Playing() {
        super(AppController.getAppContext(), PLAYING_DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except id is TEXT, so numeric values such as counter, position and
        // song_length are stored and returned as Strings, and callers parse them.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PLAYING + " ("
                + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_BUFFERING_LEVEL + " TEXT, "
                + KEY_COUNTER + " TEXT, "
                + KEY_MEDIAMAX + " TEXT, "
                + KEY_NAME + " TEXT, "
                + KEY_SONG_LENGTH + " TEXT, "
                + KEY_ARTIST_NAME + " TEXT, "
                + KEY_ALBUM_NAME + " TEXT, "
                + KEY_SONG_ID + " TEXT, "
                + KEY_PLAYLIST_ID + " TEXT, "
                + KEY_ADAPTER + " TEXT, "
                + KEY_ITEM_COUNT + " TEXT, "
                + KEY_AUDIOLINK + " TEXT, "
                + KEY_ALBUM_IMAGE + " TEXT, "
                + KEY_PPOSITION + " TEXT, "
                + KEY_ALBUM_ID + " TEXT)";

        // A failure here is only printed, not rethrown; if creation fails, the table does not
        // exist and later queries on it fail.
        try {
            db.execSQL(CREATE_TABLE);
            ThePlugLog.d(TAG, "Database tables created");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ThePlugLog.w(TAG,
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYING);

        // Create tables again
        onCreate(db);
    }

    // Inserting new playing status
    public void addPlaying(String buffering_level, String counter, String mediamax, String name,
                           String song_length, String artist_name, String album_name, String song_id,
                           String playlist_id, String adapter, String item_count, String audioLink,
                           String image, String position, String album_id) {
        // No id is put into the values, so SQLite assigns the next rowid and each call adds a new
        // row rather than replacing an old one.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_BUFFERING_LEVEL, buffering_level);
        values.put(KEY_COUNTER, counter);
        values.put(KEY_MEDIAMAX, mediamax);
        values.put(KEY_NAME, name);
        values.put(KEY_SONG_LENGTH, song_length);
        values.put(KEY_ARTIST_NAME, artist_name);
        values.put(KEY_ALBUM_NAME, album_name);
        values.put(KEY_SONG_ID, song_id);
        values.put(KEY_PLAYLIST_ID, playlist_id);
        values.put(KEY_ADAPTER, adapter);
        values.put(KEY_ITEM_COUNT, item_count);
        values.put(KEY_AUDIOLINK, audioLink);
        values.put(KEY_ALBUM_IMAGE, image);
        values.put(KEY_PPOSITION, position);
        values.put(KEY_ALBUM_ID, album_id);
        // Inserting Row
        long id = db.insert(TABLE_PLAYING, null, values);
        db.close(); // Closing database connection
        ThePlugLog.d(TAG, "Now inserting into sqlite: " + id);
    }

    /**
     * Get the stored playing status
     */
    public HashMap<String, String> getPlayed() {
        // The map stays empty when the table has no row; otherwise it holds all fifteen keys, with
        // null for any column stored as NULL.
        HashMap<String, String> played = new HashMap<>();
        SQLite_Playing db = new SQLite_Playing();
        // There is no ORDER BY, so when several rows exist the one returned is whichever SQLite's
        // scan reaches first.
        String selectQuery = "SELECT *" + " FROM " + TABLE_PLAYING + " LIMIT 1";

        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            played.put(KEY_BUFFERING_LEVEL, cursor.getString(cursor.getColumnIndex(KEY_BUFFERING_LEVEL)));
            played.put(KEY_COUNTER, cursor.getString(cursor.getColumnIndex(KEY_COUNTER)));
            played.put(KEY_MEDIAMAX, cursor.getString(cursor.getColumnIndex(KEY_MEDIAMAX)));
            played.put(KEY_NAME, cursor.getString(cursor.getColumnIndex(KEY_NAME)));
            played.put(KEY_SONG_LENGTH, cursor.getString(cursor.getColumnIndex(KEY_SONG_LENGTH)));
            played.put(KEY_ARTIST_NAME, cursor.getString(cursor.getColumnIndex(KEY_ARTIST_NAME)));
            played.put(KEY_ALBUM_NAME, cursor.getString(cursor.getColumnIndex(KEY_ALBUM_NAME)));
            played.put(KEY_SONG_ID, cursor.getString(cursor.getColumnIndex(KEY_SONG_ID)));
            played.put(KEY_PLAYLIST_ID, cursor.getString(cursor.getColumnIndex(KEY_PLAYLIST_ID)));
            played.put(KEY_ADAPTER, cursor.getString(cursor.getColumnIndex(KEY_ADAPTER)));
            played.put(KEY_ITEM_COUNT, cursor.getString(cursor.getColumnIndex(KEY_ITEM_COUNT)));
            played.put(KEY_AUDIOLINK, cursor.getString(cursor.getColumnIndex(KEY_AUDIOLINK)));
            played.put(KEY_ALBUM_IMAGE, cursor.getString(cursor.getColumnIndex(KEY_ALBUM_IMAGE)));
            played.put(KEY_PPOSITION, cursor.getString(cursor.getColumnIndex(KEY_PPOSITION)));
            played.put(KEY_ALBUM_ID, cursor.getString(cursor.getColumnIndex(KEY_ALBUM_ID)));
        }
        cursor.close();
        database.close();
        ThePlugLog.d(TAG, "Fetching played from Sqlite: " + played.toString());
        return played;
    }

    /**
     * Removing nowPlaying details.
     */
    public void deletePlaying() {
        // Deletes the whole now_playing.db file rather than its rows, so the next open runs
        // onCreate and starts with an empty table.
        AppController.getAppContext().deleteDatabase(PLAYING_DATABASE_NAME);
        ThePlugLog.d(TAG, "Deleted playing database");
    }
}
