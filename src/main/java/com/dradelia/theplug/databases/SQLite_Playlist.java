/*
 * Caches Playlist objects in a local SQLite table and reads them back. Each static method creates
 * its own helper on the application context, opens a database, does one insert or query, and
 * closes it, so callers need no instance or setup. The helper's onCreate builds the table the
 * first time the file is opened. Single inserts map fields through playlistToContentValues, and
 * reads map them back through cursorToPlaylist. The batch insert repeats the same mapping inline.
 * Reads come back ordered newest first by created_at.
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
import com.dradelia.theplug.models.Playlist;

import java.util.ArrayList;

public class SQLite_Playlist extends SQLiteOpenHelper
{

	//TODO, make a base class and inherit this to the others
	private static final String TAG = SQLite_Playlist.class.getSimpleName();

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
	 * discards every cached playlist.
	 */
	private static final int PLAYLIST_DATABASE_VERSION = 1;
	private static final String PLAYLIST_DATABASE_NAME = "playlists.db";
	private static final String PLAYLIST_TABLE_NAME = "playlist";


	private static final String COLUMN_Playlist_ID = "id";
	private static final String COLUMN_Playlist_Name = "playlist_name";
	private static final String COLUMN_Playlist_UserID = "user_id";
	private static final String COLUMN_Playlist_TypeID = "playlist_type_id";
	private static final String COLUMN_Playlist_TypeName = "playlist_type_name";
	private static final String COLUMN_Playlist_ItemCount = "item_count";
	private static final String COLUMN_Playlist_CreatedAt = "created_at";
	private static final String COLUMN_Playlist_UpdateAt = "updated_at";

	public SQLite_Playlist(Context context)
	{
		super(context, PLAYLIST_DATABASE_NAME, null, PLAYLIST_DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.i(TAG, "Creating database [" + PLAYLIST_DATABASE_NAME + " v." + PLAYLIST_DATABASE_VERSION + "]...");
		// Column order here does not matter to reads, because cursorToPlaylist looks up each
		// column by name. Because id is INTEGER PRIMARY KEY, inserting a Playlist whose id is
		// already stored makes insert return -1 and that row is not added.
		String CREATE_PLAYLIST_TABLE = "CREATE TABLE IF NOT EXISTS " + PLAYLIST_TABLE_NAME + " ("
				+ COLUMN_Playlist_ID + " INTEGER PRIMARY KEY, "
				+ COLUMN_Playlist_Name + " TEXT, "
				+ COLUMN_Playlist_TypeID + " INTEGER, "
				+ COLUMN_Playlist_UserID + " TEXT, "
				+ COLUMN_Playlist_ItemCount + " INTEGER, "
				+ COLUMN_Playlist_CreatedAt + " TEXT, "
				+ COLUMN_Playlist_UpdateAt + " TEXT, "
				+ COLUMN_Playlist_TypeName + " TEXT)";
		db.execSQL(CREATE_PLAYLIST_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Upgrades drop and rebuild the table rather than migrating it, so the cache starts empty
		// after any version change.
		Log.i(TAG, "Upgrading database [" + PLAYLIST_DATABASE_NAME + " v." + oldVersion + "] to [" + PLAYLIST_DATABASE_NAME + " v." + newVersion + "]...");
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + PLAYLIST_TABLE_NAME);
		// Create tables again
		onCreate(db);
	}


	/**
	 * Removes the whole playlists.db file, not just the table. The next getWritableDatabase or
	 * getReadableDatabase recreates it through onCreate.
	 */
	public void DeletePlaylistDatabase()
	{
		Context context = AppController.getAppContext();
		context.deleteDatabase(PLAYLIST_DATABASE_NAME);
		ThePlugLog.d(TAG, "Deleted playlist database");

	}

	//=========== Playlist Table================================
	// Adding new playlist
	public static void insertPlaylist(Playlist playlist) {
		// A fresh helper per call means no open connection is shared between calls, and the close
		// below ends this one.
		SQLite_Playlist SQLiteHandlerPlaylist = new SQLite_Playlist(AppController.getAppContext());
		// Get writable database as we want to write data
		SQLiteDatabase database = SQLiteHandlerPlaylist.getWritableDatabase();

		ContentValues values = playlistToContentValues(playlist);
		// Inserting Row
		database.insert(PLAYLIST_TABLE_NAME, "null", values);
		// Logs every column value of the row, built from the ContentValues, not a
		// database-assigned id.
		ThePlugLog.i(TAG, "Inserted new Playlist with ID: " + values);
		// Closing database connection
		database.close();
	}
	private static ContentValues playlistToContentValues(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_Playlist_ID, playlist.getId());
		values.put(COLUMN_Playlist_Name, playlist.getPlaylist_name());
		values.put(COLUMN_Playlist_TypeID, playlist.getPlaylist_type_id());
		values.put(COLUMN_Playlist_UserID, playlist.getUser_id());
		values.put(COLUMN_Playlist_ItemCount, playlist.getItem_count());
		values.put(COLUMN_Playlist_CreatedAt, playlist.getCreated_at());
		values.put(COLUMN_Playlist_UpdateAt, playlist.getUpdated_at());
		values.put(COLUMN_Playlist_TypeName, playlist.getPlaylist_type_name());

		return values;
	}
	/**
	 * Inserts all array elements over one open connection and closes it once after the loop. Each
	 * row is a separate insert with no enclosing transaction, so a rejected row, such as one with
	 * a duplicate id, is skipped while the rest are still written. An empty array just opens and
	 * closes the database.
	 */
	public static void insertPlaylistGSON(Playlist[] playlist) {
		SQLite_Playlist SQLiteHandlerPlaylist = new SQLite_Playlist(AppController.getAppContext());
		// Get writable database as we want to write data
		SQLiteDatabase database = SQLiteHandlerPlaylist.getWritableDatabase();

		for (Playlist aPlaylist: playlist){
			ContentValues values = new ContentValues();
			values.put(COLUMN_Playlist_ID, aPlaylist.getId());
			values.put(COLUMN_Playlist_Name, aPlaylist.getPlaylist_name());
			values.put(COLUMN_Playlist_TypeID, aPlaylist.getPlaylist_type_id());
			values.put(COLUMN_Playlist_UserID, aPlaylist.getUser_id());
			values.put(COLUMN_Playlist_ItemCount, aPlaylist.getItem_count());
			values.put(COLUMN_Playlist_CreatedAt, aPlaylist.getCreated_at());
			values.put(COLUMN_Playlist_UpdateAt, aPlaylist.getUpdated_at());
			values.put(COLUMN_Playlist_TypeName, aPlaylist.getPlaylist_type_name());

			// Inserting Row
			database.insert(PLAYLIST_TABLE_NAME, null, values);
			ThePlugLog.i(TAG, "Inserted new Playlist: " + values);

		}
		database.close();
	}
	// Get playlists
	public static ArrayList<Playlist> getPlaylists() {
		SQLite_Playlist SQLiteHandlerPlaylist = new SQLite_Playlist(AppController.getAppContext());
		SQLiteDatabase database = SQLiteHandlerPlaylist.getReadableDatabase();

		// datetime() parses the created_at text. Values SQLite cannot parse become NULL, and NULL
		// sorts after every other value in a DESC order, so such rows come last.
		String query = "SELECT * FROM " + PLAYLIST_TABLE_NAME + " ORDER BY datetime(" + COLUMN_Playlist_CreatedAt + ") DESC"; // newest first
		Cursor cursor = database.rawQuery(query, null);
		ThePlugLog.i(TAG, "Loaded " + cursor.getCount() + " Playlists...");
		ArrayList<Playlist> playList = new ArrayList<Playlist>();
		// An empty table yields an empty list, never null.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Loop through all Rows and add to list
			while (!cursor.isAfterLast()) {
				Playlist playlist = cursorToPlaylist(cursor);
				playList.add(playlist);
				cursor.moveToNext();
			}
			ThePlugLog.i(TAG, "Playlists loaded successfully.");
		}
		cursor.close();
		database.close();
		return playList;
	}
	/**
	 * Columns are resolved by name, so the SELECT * column order and any columns added later do
	 * not affect this mapping.
	 */
	private static Playlist cursorToPlaylist(Cursor cursor) {
		Playlist playlist = new Playlist();
		playlist.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_Playlist_ID)));
		playlist.setPlaylist_name(cursor.getString(cursor.getColumnIndex(COLUMN_Playlist_Name)));
		playlist.setPlaylist_type_id(cursor.getInt(cursor.getColumnIndex(COLUMN_Playlist_TypeID)));
		playlist.setUser_id(cursor.getString(cursor.getColumnIndex(COLUMN_Playlist_UserID)));
		playlist.setItem_count(cursor.getInt(cursor.getColumnIndex(COLUMN_Playlist_ItemCount)));
		playlist.setPlaylist_type_name(cursor.getString(cursor.getColumnIndex(COLUMN_Playlist_TypeName)));
		playlist.setCreated_at(cursor.getString(cursor.getColumnIndex(COLUMN_Playlist_CreatedAt)));
		playlist.setUpdated_at(cursor.getString(cursor.getColumnIndex(COLUMN_Playlist_UpdateAt)));
		return playlist;
	}


}
