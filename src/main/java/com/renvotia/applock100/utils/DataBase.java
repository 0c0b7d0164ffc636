/*
 * Opens the app's single SQLite file, applock.db, through a private SQLiteOpenHelper and passes
 * insert, delete and query calls straight through on a named table. open must be called before any
 * of them, because db stays null until then, and close releases the helper afterwards. The first
 * open creates getapppackage with an autoincrement _id and the two text columns named by the
 * public constants.
 */
package com.renvotia.applock100.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The locked apps: table getapppackage, a row (packagename, flag 1) for each locked package.
 */
public class DataBase {

    /**
     * These column names are shared with callers that build ContentValues or where clauses for
     * getapppackage.
     */
    public static final String packagename = "packagename";
    public static final String flag = "flag";

    private static final String DATABASE_NAME = "applock.db";
    private static final int DATABASE_VERSION = 1;

    private final DatabaseHelper helper;
    private SQLiteDatabase db;

    public DataBase(Context context) {
        helper = new DatabaseHelper(context);
    }

    public DataBase open() {
        // The first getWritableDatabase runs onCreate, so the table exists before any insert or
        // query.
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public int delete(String table, String where) {
        // The where text goes in as raw SQL with no bound arguments, and a null where deletes
        // every row.
        return db.delete(table, where, null);
    }

    public Cursor fetch(String table, String where) {
        return db.query(table, null, where, null, null, null, null);
    }

    public Cursor fetchAll(String table) {
        return db.query(table, null, null, null, null, null, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE getapppackage (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + packagename + " TEXT, " + flag + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
