/*
 * An SQLiteOpenHelper for "api.db", whose one table holds server URL settings. addAPI inserts a
 * row, getAPI reads one row into a map keyed by the public column constants, and deleteAPI removes
 * the whole database file. At version 1 there is no migration; onUpgrade drops the table and
 * recreates it, losing stored rows.
 */
package com.dradelia.theplug.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;

import java.util.HashMap;

public class SQLite_API extends SQLiteOpenHelper {
    public static final String API_DATABASE_NAME = "api.db";
    // Logcat tag
    private static final String TAG = SQLite_API.class.getSimpleName();
    // Database Version
    private static final int DATABASE_VERSION = 1;
    // API table name
    private static final String TABLE_API = "api";
    // API table column names
    private static final String KEY_ID = "id";
    /**
     * These public names are both column names and the keys of the map returned by getAPI, so
     * callers look up values with them.
     */
    public static final String KEY_BASE_DOWNLOAD_URL= "base_download_url";
    public static final String KEY_UPDATE_URL= "update_url";
    public static final String KEY_BASE_SONG_URL= "base_songs_url";
    public static final String KEY_BASE_ALBUM_IMAGE_URL= "base_album_image_url";
    public static final String KEY_NO_IMAGE_URL= "no_image_url";
    public static final String KEY_BASE_PROFILE_PIC_URL= "base_profile_pic_url";
    public static final String KEY_SEARCH_SONG_URL= "search_song_url";
    public static final String KEY_VIDEO_DEMO_URL= "video_demo_url";
    public static final String KEY_API_UPDATED_AT = "updated_at";

    public SQLite_API(Context context) {
        super(context, API_DATABASE_NAME, null, DATABASE_VERSION);
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        // addAPI never sets id, so the INTEGER PRIMARY KEY takes the automatically assigned rowid.
        String CREATE_API_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_API + "("
                + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_BASE_DOWNLOAD_URL + " TEXT, "
                + KEY_UPDATE_URL + " TEXT, "
                + KEY_BASE_SONG_URL + " TEXT, "
                + KEY_BASE_ALBUM_IMAGE_URL + " TEXT, "
                + KEY_NO_IMAGE_URL + " TEXT, "
                + KEY_BASE_PROFILE_PIC_URL + " TEXT, "
                + KEY_SEARCH_SONG_URL + " TEXT, "
                + KEY_VIDEO_DEMO_URL + " TEXT, "
                + KEY_API_UPDATED_AT + " TEXT )";
        // SQL errors are printed, not rethrown, so opening the helper does not fail even if the
        // table was not created.
        try {
            db.execSQL(CREATE_API_TABLE);
            ThePlugLog.d(TAG, "Database tables created");
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        ThePlugLog.w(TAG,"Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Every stored URL row is lost here, and onCreate builds an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_API);

        // Create tables again
        onCreate(db);
    }


    /**
     * Storing api details in database
     */
    public void addAPI(String base_download_url, String update_url, String base_songs_url,
                            String base_album_image_url, String no_image_url, String base_profile_pic_url,
                            String search_song_url, String video_demo_url, String  updated_at) {

        // Each call opens the writable database and closes it again after the single insert.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_BASE_DOWNLOAD_URL, base_download_url);
        values.put(KEY_UPDATE_URL, update_url);
        values.put(KEY_BASE_SONG_URL, base_songs_url);
        values.put(KEY_BASE_ALBUM_IMAGE_URL, base_album_image_url);
        values.put(KEY_NO_IMAGE_URL, no_image_url);
        values.put(KEY_BASE_PROFILE_PIC_URL, base_profile_pic_url);
        values.put(KEY_SEARCH_SONG_URL, search_song_url);
        values.put(KEY_VIDEO_DEMO_URL, video_demo_url);
        values.put(KEY_API_UPDATED_AT, updated_at);
        // Inserting Row
        long id = db.insert(TABLE_API, null, values);
        db.close(); // Closing database connection
        ThePlugLog.d(TAG, "Now inserting into sqlite: " + id);
    }

    /**
     * Getting api data from database
     * */
    public HashMap<String, String> getAPI() {
        HashMap<String, String> api = new HashMap<>();
        // Reads through a new helper on the application context instead of this instance; both
        // open the same file.
        SQLite_API dbHandler = new SQLite_API(AppController.getAppContext());
        // There is no ORDER BY, so when several rows exist, SQLite decides which one comes back.
        String selectQuery = "SELECT * FROM " + TABLE_API + " LIMIT 1";

        SQLiteDatabase database = dbHandler.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        // An empty table gives an empty map, never null.
        if(cursor.getCount() > 0){

            api.put(KEY_BASE_DOWNLOAD_URL, cursor.getString(cursor.getColumnIndex(KEY_BASE_DOWNLOAD_URL)));
            api.put(KEY_UPDATE_URL, cursor.getString(cursor.getColumnIndex(KEY_UPDATE_URL)));
            api.put(KEY_BASE_SONG_URL, cursor.getString(cursor.getColumnIndex(KEY_BASE_SONG_URL)));
            api.put(KEY_BASE_ALBUM_IMAGE_URL, cursor.getString(cursor.getColumnIndex(KEY_BASE_ALBUM_IMAGE_URL)));
            api.put(KEY_NO_IMAGE_URL, cursor.getString(cursor.getColumnIndex(KEY_NO_IMAGE_URL)));
            api.put(KEY_BASE_PROFILE_PIC_URL, cursor.getString(cursor.getColumnIndex(KEY_BASE_PROFILE_PIC_URL)));
            api.put(KEY_SEARCH_SONG_URL, cursor.getString(cursor.getColumnIndex(KEY_SEARCH_SONG_URL)));
            api.put(KEY_VIDEO_DEMO_URL, cursor.getString(cursor.getColumnIndex(KEY_VIDEO_DEMO_URL)));
            api.put(KEY_API_UPDATED_AT, cursor.getString(cursor.getColumnIndex(KEY_API_UPDATED_AT)));
        }
        cursor.close();
        database.close();
        // return api
        ThePlugLog.d(TAG, "Fetching api from Sqlite: " + api.toString());
        return api;
    }

    /**
     * Deletes the api database
     * */
    public void deleteAPI() {
        // Deletes the file itself, not just rows; a later open finds no file, creates a new one
        // and runs onCreate again.
        AppController.getAppContext().deleteDatabase(API_DATABASE_NAME);
        ThePlugLog.d(TAG, "Deleted API database");
    }
}
