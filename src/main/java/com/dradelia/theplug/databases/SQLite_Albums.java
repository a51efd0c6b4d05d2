/*
 * Stores album records in one table of a local SQLite file and converts them to and from Album
 * objects. The two insert methods turn each Album into ContentValues with one entry per column,
 * and the read methods bring rows back through a Cursor, either as full Album objects or as a
 * single value in a map. Each method builds its own helper from the application context, opens the
 * database and closes it before returning, so no connection is kept between calls. The table is
 * created on the first open, and DeleteAlbumDatabase removes the whole file so that the next open
 * creates it again, empty.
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
import com.dradelia.theplug.models.Album;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MAIN ALBUM DATABASE
 * <p/>
 * Holds all album details and information
 */
public class SQLite_Albums extends SQLiteOpenHelper {

    private static final String TAG = SQLite_Albums.class.getSimpleName();

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
     * drops every stored album.
     */
    private static final int ALBUMS_DATABASE_VERSION = 1;
    private static final String ALBUMS_TABLE_NAME = "albums";
    private static final String ALBUMS_DATABASE_NAME = "albums.db";

    //AlbumDB table
    public static final String COLUMN_Album_ID = "id";
    /**
     * Every column name below must match in three places: the CREATE TABLE in onCreate, the
     * ContentValues keys used on insert, and the lookups in cursorToAlbum. getColumnIndex returns
     * -1 for a name the table lacks, and the cursor read at that index then fails.
     */
    private static final String COLUMN_Album_Name = "album_name";
    private static final String COLUMN_Album_ArtistName = "artist_name";
    private static final String COLUMN_Album_ArtistID = "artist_id";
    private static final String COLUMN_Album_Year = "year";
    private static final String COLUMN_Album_Length = "album_length";
    private static final String COLUMN_Album_Image = "image";
    private static final String COLUMN_Album_Ndisc = "ndisc";
    /**
     * Public because getLastAddedAlbum returns its value under this key. The text must be in a
     * form SQLite's datetime() understands, such as YYYY-MM-DD HH:MM:SS, for the newest-first
     * ordering to work.
     */
    public static final String COLUMN_Album_Added = "added";
    private static final String COLUMN_Album_GenreName = "genre_name";
    private static final String COLUMN_Album_File = "album_file";
    private static final String COLUMN_Album_PlaylistUserID = "playlist_user_id";
    private static final String COLUMN_Album_PlaylistAlbumID = "playlist_albums_id";
    private static final String COLUMN_Album_PlaylistID = "playlist_id";
    private static final String COLUMN_Album_CreatedAt = "created_at";
    private static final String COLUMN_Album_PlaylistAlbumUserID = "playlist_album_user_id";
    private static final String COLUMN_Album_PlaylistName = "playlist_name";
    private static final String COLUMN_Album_PlaylistTypeID = "playlist_type_id";
    private static final String COLUMN_Album_PlaylistCreatedAt = "playlist_created_at";
    private static final String COLUMN_Album_PlaylistUpdatedAt = "playlist_updated_at";


    /**
     * Only records the file name and version. Android opens or creates the file on the first
     * getReadableDatabase or getWritableDatabase call, not here.
     */
    public SQLite_Albums(Context context) {
        super(context, ALBUMS_DATABASE_NAME, null, ALBUMS_DATABASE_VERSION);
    }

    /**
     * Runs only when albums.db does not exist yet. The id column is INTEGER PRIMARY KEY, so it is
     * SQLite's rowid, and each album id can appear only once.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "Creating database [" + ALBUMS_DATABASE_NAME + " v." + ALBUMS_DATABASE_VERSION + "]...");
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + ALBUMS_TABLE_NAME + " ("
                + COLUMN_Album_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_Album_Name + " TEXT, "
                + COLUMN_Album_ArtistName + " TEXT, "
                + COLUMN_Album_ArtistID + " INTEGER, "
                + COLUMN_Album_Year + " TEXT, "
                + COLUMN_Album_Length + " INTEGER, "
                + COLUMN_Album_Image + " TEXT, "
                + COLUMN_Album_Ndisc + " INTEGER, "
                + COLUMN_Album_Added + " TEXT, "
                + COLUMN_Album_GenreName + " TEXT, "
                + COLUMN_Album_File + " TEXT, "
                + COLUMN_Album_PlaylistUserID + " TEXT, "
                + COLUMN_Album_PlaylistAlbumID + " INTEGER, "
                + COLUMN_Album_PlaylistID + " INTEGER, "
                + COLUMN_Album_CreatedAt + " TEXT, "
                + COLUMN_Album_PlaylistAlbumUserID + " TEXT, "
                + COLUMN_Album_PlaylistName + " TEXT, "
                + COLUMN_Album_PlaylistTypeID + " INTEGER, "
                + COLUMN_Album_PlaylistCreatedAt + " TEXT, "
                + COLUMN_Album_PlaylistUpdatedAt + " TEXT)";
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    /**
     * Drops all rows and rebuilds an empty table. Any data already cached is lost and has to be
     * loaded again from wherever it came from.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database [" + ALBUMS_DATABASE_NAME + " v." + oldVersion + "]" +
                " to [" + ALBUMS_DATABASE_NAME + " v." + newVersion + "]...");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ALBUMS_TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Deletes the database file itself rather than emptying the table. A later call to any method
     * here recreates albums.db through onCreate.
     */
    public void DeleteAlbumDatabase() {
        AppController.getAppContext().deleteDatabase(ALBUMS_DATABASE_NAME);
        ThePlugLog.d(TAG, "Deleted album database");
    }

    /**
     * Writes one album in its own connection. If a row with the same id already exists,
     * SQLiteDatabase.insert returns -1 instead of throwing, so the old row stays and this one is
     * not stored.
     */
    public static void insertAlbum(Album album) {
        SQLite_Albums SQLiteHandlerAlbum = new SQLite_Albums(AppController.getAppContext());
        SQLiteDatabase database = SQLiteHandlerAlbum.getWritableDatabase();
        ContentValues values = albumToContentValues(album);
        database.insert(ALBUMS_TABLE_NAME, "null", values);
        ThePlugLog.i(TAG, "Inserted new Album: " + values);
        database.close();
    }

    /**
     * Maps every Album getter onto the column of the same meaning. Fields that are null become SQL
     * NULL.
     */
    private static ContentValues albumToContentValues(Album album) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_Album_ID, album.getId());
        values.put(COLUMN_Album_Name, album.getAlbum_name());
        values.put(COLUMN_Album_ArtistName, album.getArtist_name());
        values.put(COLUMN_Album_ArtistID, album.getArtist_id());
        values.put(COLUMN_Album_Year, album.getYear());
        values.put(COLUMN_Album_Length, album.getAlbum_length());
        values.put(COLUMN_Album_Image, album.getImage());
        values.put(COLUMN_Album_Ndisc, album.getNdisc());
        values.put(COLUMN_Album_Added, album.getAdded());
        values.put(COLUMN_Album_GenreName, album.getGenre_name());
        values.put(COLUMN_Album_File, album.getAlbum_file());
        values.put(COLUMN_Album_PlaylistUserID, album.getPlaylist_user_id());
        values.put(COLUMN_Album_PlaylistAlbumID, album.getPlaylist_albums_id());
        values.put(COLUMN_Album_PlaylistID, album.getPlaylist_id());
        values.put(COLUMN_Album_CreatedAt, album.getCreated_at());
        values.put(COLUMN_Album_PlaylistAlbumUserID, album.getPlaylist_album_user_id());
        values.put(COLUMN_Album_PlaylistName, album.getPlaylist_name());
        values.put(COLUMN_Album_PlaylistTypeID, album.getPlaylist_type_id());
        values.put(COLUMN_Album_PlaylistCreatedAt, album.getPlaylist_created_at());
        values.put(COLUMN_Album_PlaylistUpdatedAt, album.getPlaylist_updated_at());
        return values;
    }

    /**
     * Inserts a whole array over one connection. Each insert commits by itself because no
     * transaction wraps the loop, so a failure part-way leaves the earlier rows stored.
     */
    public static void insertAlbumGSON(Album[] album) {
        SQLite_Albums SQLiteHandlerAlbum = new SQLite_Albums(AppController.getAppContext());
        SQLiteDatabase database = SQLiteHandlerAlbum.getWritableDatabase();
        // An empty array inserts nothing, and the database is only opened and closed.
        for (Album anAlbum : album) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_Album_ID, anAlbum.getId());
            values.put(COLUMN_Album_Name, anAlbum.getAlbum_name());
            values.put(COLUMN_Album_ArtistName, anAlbum.getArtist_name());
            values.put(COLUMN_Album_ArtistID, anAlbum.getArtist_id());
            values.put(COLUMN_Album_Year, anAlbum.getYear());
            values.put(COLUMN_Album_Length, anAlbum.getAlbum_length());
            values.put(COLUMN_Album_Image, anAlbum.getImage());
            values.put(COLUMN_Album_Ndisc, anAlbum.getNdisc());
            values.put(COLUMN_Album_Added, anAlbum.getAdded());
            values.put(COLUMN_Album_GenreName, anAlbum.getGenre_name());
            values.put(COLUMN_Album_File, anAlbum.getAlbum_file());
            values.put(COLUMN_Album_PlaylistUserID, anAlbum.getPlaylist_user_id());
            values.put(COLUMN_Album_PlaylistAlbumID, anAlbum.getPlaylist_albums_id());
            values.put(COLUMN_Album_PlaylistID, anAlbum.getPlaylist_id());
            values.put(COLUMN_Album_CreatedAt, anAlbum.getCreated_at());
            values.put(COLUMN_Album_PlaylistAlbumUserID, anAlbum.getPlaylist_album_user_id());
            values.put(COLUMN_Album_PlaylistName, anAlbum.getPlaylist_name());
            values.put(COLUMN_Album_PlaylistTypeID, anAlbum.getPlaylist_type_id());
            values.put(COLUMN_Album_PlaylistCreatedAt, anAlbum.getPlaylist_created_at());
            values.put(COLUMN_Album_PlaylistUpdatedAt, anAlbum.getPlaylist_updated_at());
            // A duplicate id makes this insert return -1 and skip the row, but the loop goes on
            // with the next album.
            database.insert(ALBUMS_TABLE_NAME, null, values);
            ThePlugLog.i(TAG, "Inserted new Album: " + values);
        }
        database.close();
    }

    /**
     * Returns every stored album, newest first. The result is an empty list, never null, when the
     * table has no rows.
     */
    public static ArrayList<Album> getAlbums() {
        SQLite_Albums SQLiteHandlerAlbum = new SQLite_Albums(AppController.getAppContext());
        SQLiteDatabase database = SQLiteHandlerAlbum.getReadableDatabase();

        // datetime(added) yields NULL for text it cannot parse. SQLite places NULLs last in a DESC
        // sort, so albums with a missing or malformed added value end up at the tail of the list.
        Cursor cursor = database.rawQuery("SELECT * FROM " + ALBUMS_TABLE_NAME + " ORDER BY datetime(" + COLUMN_Album_Added + ") DESC", null);
        ThePlugLog.i(TAG, "Loaded " + cursor.getCount() + " Albums...");

        ArrayList<Album> albumList = new ArrayList<>();
        // The explicit count check skips the loop for an empty cursor. moveToFirst, isAfterLast
        // and moveToNext step through each row exactly once.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Album album = cursorToAlbum(cursor);
                albumList.add(album);
                cursor.moveToNext();
            }
            ThePlugLog.i(TAG, "Albums loaded successfully.");
        }
        cursor.close();
        database.close();
        return albumList;
    }

    /**
     * Reads the row the cursor is currently on and does not move it. Text columns that hold NULL
     * come back as null Strings.
     */
    private static Album cursorToAlbum(Cursor cursor) {
        Album album = new Album();
        album.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_Album_ID)));
        album.setAlbum_name(cursor.getString(cursor.getColumnIndex(COLUMN_Album_Name)));
        album.setArtist_name(cursor.getString(cursor.getColumnIndex(COLUMN_Album_ArtistName)));
        album.setArtist_id(cursor.getInt(cursor.getColumnIndex(COLUMN_Album_ArtistID)));
        album.setYear(cursor.getString(cursor.getColumnIndex(COLUMN_Album_Year)));
        album.setAlbum_length(cursor.getInt(cursor.getColumnIndex(COLUMN_Album_Length)));
        album.setImage(cursor.getString(cursor.getColumnIndex(COLUMN_Album_Image)));
        album.setNdisc(cursor.getInt(cursor.getColumnIndex(COLUMN_Album_Ndisc)));
        album.setAdded(cursor.getString(cursor.getColumnIndex(COLUMN_Album_Added)));
        album.setGenre_name(cursor.getString(cursor.getColumnIndex(COLUMN_Album_GenreName)));
        album.setAlbum_file(cursor.getString(cursor.getColumnIndex(COLUMN_Album_File)));
        album.setPlaylist_user_id(cursor.getString(cursor.getColumnIndex(COLUMN_Album_PlaylistUserID)));
        album.setPlaylist_albums_id(cursor.getInt(cursor.getColumnIndex(COLUMN_Album_PlaylistAlbumID)));
        album.setPlaylist_id(cursor.getInt(cursor.getColumnIndex(COLUMN_Album_PlaylistID)));
        album.setCreated_at(cursor.getString(cursor.getColumnIndex(COLUMN_Album_CreatedAt)));
        album.setPlaylist_album_user_id(cursor.getString(cursor.getColumnIndex(COLUMN_Album_PlaylistAlbumUserID)));
        album.setPlaylist_name(cursor.getString(cursor.getColumnIndex(COLUMN_Album_PlaylistName)));
        album.setPlaylist_type_id(cursor.getInt(cursor.getColumnIndex(COLUMN_Album_PlaylistTypeID)));
        album.setPlaylist_created_at(cursor.getString(cursor.getColumnIndex(COLUMN_Album_PlaylistCreatedAt)));
        album.setPlaylist_updated_at(cursor.getString(cursor.getColumnIndex(COLUMN_Album_PlaylistUpdatedAt)));
        return album;
    }

    /**
     * Get the most recent addition date
     * @return most recent added data in HashMap
     */
    public HashMap<String, String> getLastAddedAlbum() {
        // Returns a map holding at most one entry, under the key "added": the added value of the
        // newest album. For an empty table the map is empty.
        HashMap<String, String> added = new HashMap<>();
        SQLite_Albums SQLiteHandlerAlbum = new SQLite_Albums(AppController.getAppContext());
        SQLiteDatabase database = SQLiteHandlerAlbum.getReadableDatabase();
        // This uses the same datetime ordering as getAlbums, so LIMIT 1 gives the same album as
        // the first element of that list.
        String selectQuery = "SELECT * " + "FROM " + ALBUMS_TABLE_NAME
                + " ORDER BY datetime(" + COLUMN_Album_Added + ") DESC"
                + " LIMIT 1";
        Cursor cursor = database.rawQuery(selectQuery, null);
        // On an empty result moveToFirst simply returns false, and the count check below keeps
        // getString from running on it.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            added.put(COLUMN_Album_Added, cursor.getString(cursor.getColumnIndex(COLUMN_Album_Added)));
        }
        cursor.close();
        database.close();
        ThePlugLog.d(TAG, "Fetching added date from Sqlite: " + added.toString());
        return added;
    }

    /**
     * Get the id of the first album
     *
     * @return id of first album
     */
    public HashMap<String, String> getFirstAlbumID() {
        // Returns a map with the key "id" holding one album id as text, for example 42 becomes
        // "42". For an empty table the map is empty.
        HashMap<String, String> first_id = new HashMap<>();
        SQLite_Albums SQLiteHandlerAlbum = new SQLite_Albums(AppController.getAppContext());
        SQLiteDatabase database = SQLiteHandlerAlbum.getReadableDatabase();
        // There is no ORDER BY, so the row returned is whichever one SQLite's scan reaches first.
        String selectQuery = "SELECT * " + "FROM " + ALBUMS_TABLE_NAME + " LIMIT 1";
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            first_id.put(COLUMN_Album_ID, cursor.getString(cursor.getColumnIndex(COLUMN_Album_ID)));
        }
        cursor.close();
        database.close();
        return first_id;
    }
}
