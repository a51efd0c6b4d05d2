/*
 * Keeps a single row of on/off settings flags in settings.db, addressed by id 1. The helper's
 * onCreate and SettingsSQLiteTableBuild each create the same table; the latter opens the file
 * directly by name. insertDefaultValues has to run before the update methods, because those issue
 * UPDATE ... where id = 1 and change nothing when that row is absent. getSettings returns the
 * first row as strings, keyed by the public column-name constants. Flags are written as 0 or 1.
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

public class SQLite_Settings extends SQLiteOpenHelper
{


	// all static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	//todo add time stamp for database
	// Database Name
	public static final String SETTINGS_DATABASE_NAME = "settings.db";

	// Settings table name
	private static final String TABLE_SETTINGS  = "settings";
	private static final String TAG = SQLite_Settings.class.getSimpleName();

	// Settings Table Columns names
	private static final String KEY_ID = "id";
	/**
	 * These column names are public because getSettings also uses them as map keys, so callers
	 * read flags back with these constants.
	 */
	public static final String KEY_CACHE_ALBUMS = "key_cache_albums";
	public static final String KEY_REMOTE_VIEW = "key_remote_view_notification";
	public static final String KEY_ALBUM_LIST = "key_display_album_as_list";
	public static final String KEY_DISABLE_ADLIB = "key_disable_adlib";

	public SQLite_Settings()
	{
		super(AppController.getAppContext(), SETTINGS_DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		String CREATE_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + " ("
				+ KEY_ID + " INTEGER PRIMARY KEY, "
				+ KEY_CACHE_ALBUMS + " TEXT, "
				+ KEY_REMOTE_VIEW + " TEXT, "
				+ KEY_ALBUM_LIST + " TEXT, "
				+ KEY_DISABLE_ADLIB + " TEXT" + ")";

		// A SQLException from the CREATE is printed and swallowed, so opening the database still
		// completes.
		try {
			db.execSQL(CREATE_SETTINGS_TABLE);
			ThePlugLog.d(TAG, "Database tables created");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		ThePlugLog.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Every stored flag is lost on a version change; the recreated table has no row until
		// insertDefaultValues runs again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
		// Create tables again
		onCreate(db);
	}


	/**
	 * Opens settings.db by literal file name, outside the helper's version tracking, and creates
	 * the table if missing. IF NOT EXISTS makes repeated calls harmless.
	 */
	public static void SettingsSQLiteTableBuild() {

		SQLiteDatabase database = AppController.getAppContext().openOrCreateDatabase("settings.db", Context.MODE_PRIVATE, null);
		// TODO use SQLlite_Settings (class) table holders to eliminate duplicate code
		String CREATE_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SETTINGS + " ("
					+ KEY_ID + " INTEGER PRIMARY KEY, "
					+ KEY_CACHE_ALBUMS + " TEXT, "
					+ KEY_REMOTE_VIEW + " TEXT, "
					+ KEY_ALBUM_LIST + " TEXT, "
					+ KEY_DISABLE_ADLIB + " TEXT" + ")";
		database.execSQL(CREATE_SETTINGS_TABLE);
		database.close();
	}

	// Inserts the default settings row (all flags off)
	public static void insertDefaultValues() {
		SQLite_Settings settingsHandler = new SQLite_Settings();

		SQLiteDatabase db = settingsHandler.getWritableDatabase();

		ContentValues values = new ContentValues();

		// id 1 is the row both update methods target. If a row with id 1 already exists, this
		// insert fails on the primary key and the stored flags are left unchanged. The integer 0
		// goes into TEXT columns, so SQLite stores it as the text "0".
		values.put(KEY_ID, 1);
		values.put(KEY_CACHE_ALBUMS , 0);
		values.put(KEY_REMOTE_VIEW ,0);
		values.put(KEY_ALBUM_LIST ,0);
		values.put(KEY_DISABLE_ADLIB ,0);

		// Inserting Row
		db.insert(TABLE_SETTINGS , null, values);
		db.close(); // Closing database connection

		ThePlugLog.d(TAG, "Inserted remote view flag into sqlite: " + values);
	}

	// This stores a bool in the database for if the remote view is enabled
	public static void updateRemoteViewBool(boolean boolValue) {
		SQLite_Settings settingsHandler = new SQLite_Settings();

		SQLiteDatabase db = settingsHandler.getWritableDatabase();

		// NOTE - 0 is false 1 is True
		int value = boolValue ? 1 : 0;


		// Only the int 0 or 1 is concatenated, so the statement always has this fixed form. For
		// example, true gives "UPDATE settings set key_remote_view_notification = 1 where id = 1".
		// With no id 1 row, zero rows change and no error is raised.
		String query = "UPDATE " + TABLE_SETTINGS + " set " + KEY_REMOTE_VIEW  + " = " + value + " where id = 1";
		db.execSQL(query);
		db.close(); // Closing database connection

		ThePlugLog.d(TAG, query);
	}

	// This stores a bool in the database for if the adlib is disabled
	public static void updateAdLibBool(boolean boolValue) {
		SQLite_Settings settingsHandler = new SQLite_Settings();

		SQLiteDatabase db = settingsHandler.getWritableDatabase();

		// NOTE - 0 is false 1 is True
		int value = boolValue ? 1 : 0;


		// Same pattern as updateRemoteViewBool, but it writes the adlib column.
		String query = "UPDATE " + TABLE_SETTINGS + " set " + KEY_DISABLE_ADLIB  + " = " + value + " where id = 1";
		db.execSQL(query);
		db.close(); // Closing database connection

		ThePlugLog.d(TAG, query);
	}


	/**
	 * Getting settings from database
	 * */
	public HashMap<String, String> getSettings() {

		HashMap<String, String> settings = new HashMap<String, String>();

		SQLite_Settings set = new SQLite_Settings();
		SQLiteDatabase database = set.getWritableDatabase();
		// LIMIT 1 reads only the first row returned. Under the id 1 convention above, that is the
		// settings row.
		String query = "SELECT * FROM " + TABLE_SETTINGS + " LIMIT 1";
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		// An empty table gives an empty map. Otherwise each value is a string, for example "1"
		// after updateRemoteViewBool(true), and callers must parse it.
		if (cursor.getCount() > 0) {
			settings.put(KEY_ID, cursor.getString(cursor.getColumnIndex(KEY_ID)));
			settings.put(KEY_CACHE_ALBUMS, cursor.getString(cursor.getColumnIndex(KEY_CACHE_ALBUMS)));
			settings.put(KEY_REMOTE_VIEW, cursor.getString(cursor.getColumnIndex(KEY_REMOTE_VIEW)));
			settings.put(KEY_ALBUM_LIST, cursor.getString(cursor.getColumnIndex(KEY_ALBUM_LIST)));
			settings.put(KEY_DISABLE_ADLIB, cursor.getString(cursor.getColumnIndex(KEY_DISABLE_ADLIB)));
		}
		cursor.close();

		database.close();
		ThePlugLog.d(TAG, "Fetching settings from Sqlite: " + settings.toString());

		return settings;
	}


	/**
	 * Deletes the whole settings.db file. The next helper open recreates an empty table through
	 * onCreate.
	 */
	public void DeleteSettingsDatabase()
	{
		Context context = AppController.getAppContext();
		context.deleteDatabase(SETTINGS_DATABASE_NAME);
		ThePlugLog.d(TAG, "Deleted album database");

	}


}
