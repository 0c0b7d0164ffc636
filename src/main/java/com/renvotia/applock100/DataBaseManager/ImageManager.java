package com.renvotia.applock100.DataBaseManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The hidden photos: table images, a row (name, path) for each file moved into the photo vault,
 * path being where the file was before it was hidden.
 */
public class ImageManager {

    private static final String TABLE = "images";
    private static final String NAME = "name";
    private static final String PATH = "path";

    private static final String DATABASE_NAME = "hidden_images.db";
    private static final int DATABASE_VERSION = 1;

    private final DatabaseHelper helper;
    private SQLiteDatabase db;

    public ImageManager(Context context) {
        helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();
    }

    public long insertImage(String name, String path) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(PATH, path);
        return db.insert(TABLE, null, values);
    }

    /**
     * The path the file had before it was hidden, or "" when there is no record for the name.
     */
    public String originalPath(String name) {
        String path = "";
        Cursor cursor = db.query(TABLE, new String[]{PATH}, NAME + " = ?", new String[]{name},
                null, null, "_id DESC");
        if (cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        cursor.close();
        return path;
    }

    public int deletePath(String name) {
        return db.delete(TABLE, NAME + " = ?", new String[]{name});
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
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + NAME + " TEXT, " + PATH + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
