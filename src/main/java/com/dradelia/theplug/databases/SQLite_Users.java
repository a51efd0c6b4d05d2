/*
 * Stores the logged-in user's details in the user table of users.db. addUser inserts a row,
 * getUserDetails reads the first row back into a map keyed by string resources, and deleteUsers
 * removes the file. onUpgrade drops the table. If the session is logged in, it also logs the user
 * out, clears the cache and shows a toast, so the session is not left pointing at a user row that
 * no longer exists.
 */
package com.dradelia.theplug.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradelia.theplug.R;
import com.dradelia.theplug.app.AppController;
import com.dradelia.theplug.app.ThePlugLog;

import java.util.HashMap;

public class SQLite_Users extends SQLiteOpenHelper
{


    // all static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    public static final String OLD_USERS_DATABASE_NAME = "the_plug_db";
    // Database Name
    private static final String DATABASE_NAME = "users.db";

    // Login table name
    private static final String TABLE_USER = "user";
    private static final String TAG = SQLite_Users.class.getSimpleName();

    // Login Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "uname";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_UID = "uid";
    private static final String KEY_ADFREE = "adfree";
    // TODO look into encrypted db

    public SQLite_Users()
    {
        super(AppController.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Email is UNIQUE, so a second addUser with an email already stored is rejected. id is not
        // set by addUser, so SQLite assigns it as the row id.
        String CREATE_LOGIN_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_USER + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_EMAIL + " TEXT UNIQUE," + KEY_UID + " TEXT,"
                + KEY_ADFREE + " TEXT" + ")";
        try
        {

            db.execSQL(CREATE_LOGIN_TABLE);
            ThePlugLog.d(TAG, "Database tables created");

        } catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drop older table if existed
        ThePlugLog.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        // Create tables again
        onCreate(db);
        if(AppController.session.isLoggedIn())
        {
            // Stored user is gone, so log out and clear the cache
            AppController.session.setLogin(false);
            AppController.deleteCache(AppController.getAppContext());
            // The toast text comes from a string resource read through the application context,
            // since onUpgrade has no Activity available.
            AppController.showToastLong(AppController.getAppContext(), AppController.getAppContext().getString(R.string.database_upgraded_login));
        }

    }

    /**
     * Storing user details in database
     */
    public void addUser(String uname, String email, String uid, String adfree)
    {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, uname); // Name
        values.put(KEY_EMAIL, email); // Email
        values.put(KEY_UID, uid); // uid
        values.put(KEY_ADFREE, adfree); // adfree


        // Inserting Row
        long id = db.insert(TABLE_USER, null, values);
        db.close(); // Closing database connection
        // id is the new row id, or -1 when the insert failed, for example on a duplicate email.
        // The failure is only logged.
        ThePlugLog.d(TAG, "New user inserted into sqlite: " + id);
    }


    /**
     * Getting user data from database
     */
    public HashMap<String, String> getUserDetails()
    {
        HashMap<String, String> user = new HashMap<String, String>();
        String selectQuery = "SELECT  * FROM " + TABLE_USER;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        cursor.moveToFirst();
        // No rows gives an empty map. If several rows exist, only the first is returned.
        if (cursor.getCount() > 0)
        {
            // Values are read by column position, matching the CREATE order: 1 uname, 2 email, 3
            // uid, 4 adfree. Position 0, the id, is skipped. Reordering the columns in onCreate
            // would silently mislabel these values.
            user.put(AppController.getAppContext().getString(R.string.uname), cursor.getString(1));
            user.put(AppController.getAppContext().getString(R.string.email), cursor.getString(2));
            user.put(AppController.getAppContext().getString(R.string.uid), cursor.getString(3));
            user.put(AppController.getAppContext().getString(R.string.adfree), cursor.getString(4));
        }
        cursor.close();
        db.close();
        // return user
        ThePlugLog.d(TAG, "Fetching user from Sqlite: " + user.toString());
        return user;
    }


    /**
     * Deletes the whole user database
     */
    public void deleteUsers()
    {
        Context context = AppController.getAppContext();
        // Deleting the file removes every stored user. The next getWritableDatabase or
        // getReadableDatabase rebuilds an empty table through onCreate.
        context.deleteDatabase(DATABASE_NAME);
        ThePlugLog.d(TAG, "Deleted user database");

    }

}
