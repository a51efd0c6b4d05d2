/*
 * Keeps a local list of artist ids and names in its own SQLite file, separate from the album
 * database. Artist objects are turned into rows through ContentValues when inserted, and turned
 * back from a Cursor by getArtists, which returns them sorted by name. Like the album helper, each
 * method opens its own connection from the application context and closes it before returning.
 * DeleteArtistDatabase removes the file, and the table is recreated empty on the next open.
 */
package com.dradelia.theplug.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;
import com.dradelia.theplug.models.Artist;

import java.util.ArrayList;

/**
 * MAIN ARTIST DATABASE
 *
 * Holds all artist ids and names
 */
public class SQLite_Artists extends SQLiteOpenHelper {

    private static final String TAG = SQLite_Artists.class.getSimpleName();

    private static final String ARTISTS_TABLE_NAME = "artists";
    private static final String ARTISTS_DATABASE_NAME = "artists.db";
    /**
     * Raising this number triggers onUpgrade, which discards all stored artists.
     */
    private static final int ARTISTS_DATABASE_VERSION = 1;

    //ArtistDB table
    private static final String COLUMN_Artist_ID = "artist_id";
    /**
     * Column names are used both in the schema and in the cursor lookups; a name that does not
     * match makes getColumnIndex return -1.
     */
    private static final String COLUMN_Artist_Name = "artist_name";

    public SQLite_Artists(Context context) {
        super(context, ARTISTS_DATABASE_NAME, null, ARTISTS_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "Creating database [" + ARTISTS_DATABASE_NAME + " v." + ARTISTS_DATABASE_VERSION + "]...");
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + ARTISTS_TABLE_NAME + " ("
                + COLUMN_Artist_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_Artist_Name + " TEXT)";
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database [" + ARTISTS_DATABASE_NAME + " v." + oldVersion + "]" +
                " to [" + ARTISTS_DATABASE_NAME + " v." + newVersion + "]...");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ARTISTS_TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Removes the file artists.db; any later method call recreates it through onCreate.
     */
    public void DeleteArtistDatabase() {
        AppController.getAppContext().deleteDatabase(ARTISTS_DATABASE_NAME);
        ThePlugLog.d(TAG, "Deleted Artist database");
    }

    /**
     * Opens its own connection, writes a single row and closes the connection again.
     */
    public static void insertArtist(Artist artist) {
        SQLite_Artists SQLiteHandlerArtist = new SQLite_Artists(AppController.getAppContext());
        SQLiteDatabase database = SQLiteHandlerArtist.getWritableDatabase();
        ContentValues values = artistToContentValues(artist);
        database.insert(ARTISTS_TABLE_NAME, "null", values);
        ThePlugLog.i(TAG, "Inserted new Artist: " + values);
        database.close();
    }

    private static ContentValues artistToContentValues(Artist artist) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_Artist_ID, artist.getArtist_id());
        values.put(COLUMN_Artist_Name, artist.getArtist_name());
        return values;
    }

    /**
     * Each insert commits by itself because no transaction wraps the loop, and a duplicate id only
     * skips that artist while the rest are still inserted.
     */
    public static void insertArtistGSON(Artist[] artist) {
        SQLite_Artists SQLiteHandlerArtist = new SQLite_Artists(AppController.getAppContext());
        SQLiteDatabase database = SQLiteHandlerArtist.getWritableDatabase();
        for (Artist anArtist : artist) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_Artist_ID, anArtist.getArtist_id());
            values.put(COLUMN_Artist_Name, anArtist.getArtist_name());
            database.insert(ARTISTS_TABLE_NAME, null, values);
            ThePlugLog.i(TAG, "Inserted new Artist: " + values);
        }
        database.close();
    }

    /**
     * Returns an empty list when there are no rows. The sort uses SQLite's default binary
     * collation, which is case-sensitive, so "Zed" sorts before "abc" because uppercase letters
     * come first.
     */
    public static ArrayList<Artist> getArtists() {
        SQLite_Artists SQLiteHandlerArtist = new SQLite_Artists(AppController.getAppContext());
        SQLiteDatabase database = SQLiteHandlerArtist.getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT * FROM " + ARTISTS_TABLE_NAME + " ORDER BY " + COLUMN_Artist_Name + " ASC", null);
        ThePlugLog.i(TAG, "Loaded " + cursor.getCount() + " Artists...");

        ArrayList<Artist> artistList = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Artist artist = cursorToArtist(cursor);
                artistList.add(artist);
                cursor.moveToNext();
            }
            ThePlugLog.i(TAG, "Artists loaded successfully.");
        }
        cursor.close();
        database.close();
        return artistList;
    }

    /**
     * Reads the current row only. A NULL name comes back as a null String.
     */
    private static Artist cursorToArtist(Cursor cursor) {
        Artist artist = new Artist();
        artist.setArtist_id(cursor.getInt(cursor.getColumnIndex(COLUMN_Artist_ID)));
        artist.setArtist_name(cursor.getString(cursor.getColumnIndex(COLUMN_Artist_Name)));
        return artist;
    }
}
