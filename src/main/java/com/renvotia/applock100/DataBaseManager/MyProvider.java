/*
 * Exposes two SQLite tables of ThemeAppInfo.db to other apps through content URIs under the
 * authority PROVIDER_NAME, one URI per table. onCreate opens the database once and keeps it in db,
 * which query, insert, delete and update then share. Each of these methods maps its URI to a table
 * name through getTable, which throws IllegalArgumentException for any other URI. When the
 * database is first created, the lock table is seeded with one row.
 */
package com.renvotia.applock100.DataBaseManager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

/**
 * Shared with the theme apps: TblThemeAppInfo holds the rows (type, datas, status) this app
 * writes (package, pattern, lock state), TblThemeAppInfoLock holds the one lock flag
 * (0 = unlocked, 1 = the lock screen is up or the app was unlocked).
 */
public class MyProvider extends ContentProvider {

    private String TAG = "MyProvider";

    static final String PROVIDER_NAME = "com.renvotia.applock100.ThemeAppInfo";
    static final String TABLE_NAME = "TblThemeAppInfo";
    static final String LOCK_TABLE_NAME = "TblThemeAppInfoLock";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/" + TABLE_NAME);

    static final int THEME_APP_INFO = 1;
    static final int THEME_APP_INFO_LOCK = 2;

    /**
     * Matches only the two exact paths, the main table and the lock table. A URI with an id
     * appended, such as the one insert returns, gives NO_MATCH and so throws in getTable.
     */
    static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, TABLE_NAME, THEME_APP_INFO);
        uriMatcher.addURI(PROVIDER_NAME, LOCK_TABLE_NAME, THEME_APP_INFO_LOCK);
    }

    static final String DATABASE_NAME = "ThemeAppInfo.db";
    static final int DATABASE_VERSION = 1;

    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type TEXT, datas TEXT, status INTEGER)");
            db.execSQL("CREATE TABLE " + LOCK_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lock INTEGER)");
            // Seeds the lock table with its one row, lock 0, so clients can update it rather than
            // insert. In the fresh table this row gets _id 1.
            ContentValues values = new ContentValues();
            values.put("lock", 0);
            db.insert(LOCK_TABLE_NAME, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        DatabaseHelper helper = new DatabaseHelper(getContext());
        // Opening here, when the provider is created, means the database file and both tables
        // exist before the first client call.
        db = helper.getWritableDatabase();
        return db != null;
    }

    private String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case THEME_APP_INFO:
                return TABLE_NAME;
            case THEME_APP_INFO_LOCK:
                return LOCK_TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null or empty sortOrder falls back to ascending _id. For example, a query on the lock
        // table with no order returns the seeded row first.
        return db.query(getTable(uri), projection, selection, selectionArgs, null, null,
                sortOrder == null || sortOrder.length() == 0 ? "_id" : sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for either URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns -1 on failure, so only a positive row id yields a URI. For example,
        // row 7 on the main table URI gives that URI with /7 appended.
        long rowID = db.insert(getTable(uri), null, values);
        Log.e(TAG, "Inserted row==>" + rowID);
        if (rowID > 0) {
            return ContentUris.withAppendedId(uri, rowID);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // selection and selectionArgs go straight to SQLite. A null selection deletes every row of
        // the table, including the lock table's single row.
        return db.delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed. The lock flag is changed here by updating the lock
        // table's existing row.
        return db.update(getTable(uri), values, selection, selectionArgs);
    }
}
