package com.renvotia.applock100.DataBaseManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The hidden files: a table for the photos (images) and one for the videos (videos), a row
 * (name, path) for each file moved into the vault, path being where the file was before it was
 * hidden. ImageManager and VideoManager each work on their own table.
 */
class HiddenFileManager {

    private final String table;
    private static final String NAME = "name";
    private static final String PATH = "path";

    private static final String DATABASE_NAME = "hidden_files.db";
    private static final int DATABASE_VERSION = 1;

    private final DatabaseHelper helper;
    private SQLiteDatabase db;

    HiddenFileManager(Context context, String table) {
        this.table = table;
        helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();
    }

    long insert(String name, String path) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(PATH, path);
        return db.insert(table, null, values);
    }

    /**
     * The path the file had before it was hidden, or "" when there is no record for the name.
     */
    public String originalPath(String name) {
        String path = "";
        Cursor cursor = db.query(table, new String[]{PATH}, NAME + " = ?", new String[]{name},
                null, null, "_id DESC");
        if (cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        cursor.close();
        return path;
    }

    public int deletePath(String name) {
        return db.delete(table, NAME + " = ?", new String[]{name});
    }

    public void closeDB() {
        helper.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + NAME + " TEXT, " + PATH + " TEXT)");
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + NAME + " TEXT, " + PATH + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
