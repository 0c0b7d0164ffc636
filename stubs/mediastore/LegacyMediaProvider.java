/*
 * Stand-in for the device's media store (the "media" content provider behind
 * android.provider.MediaStore) as it behaves for an app using the legacy, pre scoped storage
 * store: rows in the images and video tables carry the file path in _data, an insert may set
 * _data, and a row is found and deleted by its _data. It keeps the two tables in SQLite, with the
 * columns the app reads: _id, _data, bucket_id, bucket_display_name, datetaken. Like the device,
 * it fills the folder (bucket) columns of a new row from the parent folder of its _data.
 * Register it in a test with Robolectric.setupContentProvider(LegacyMediaProvider.class, "media").
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

public class LegacyMediaProvider extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int IMAGES_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGES_ID);
        MATCHER.addURI("media", "*/video/media", VIDEO);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "legacy_media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : new String[]{"images", "video"}) {
                    db.execSQL("CREATE TABLE " + table + " (" + MediaStore.MediaColumns._ID
                            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + MediaStore.MediaColumns.DATA + " TEXT, "
                            + MediaStore.MediaColumns.BUCKET_ID + " INTEGER, "
                            + MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " TEXT, "
                            + MediaStore.MediaColumns.DATE_TAKEN + " INTEGER)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case IMAGES:
            case IMAGES_ID:
                return "images";
            case VIDEO:
            case VIDEO_ID:
                return "video";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The selection, narrowed to the row named by a .../media/ID URI. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match != IMAGES_ID && match != VIDEO_ID) {
            return selection;
        }
        String byId = MediaStore.MediaColumns._ID + " = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        if (data != null) {
            File parent = new File(data).getParentFile();
            if (parent != null) {
                if (!row.containsKey(MediaStore.MediaColumns.BUCKET_ID)) {
                    row.put(MediaStore.MediaColumns.BUCKET_ID, parent.getPath().toLowerCase().hashCode());
                }
                if (!row.containsKey(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)) {
                    row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent.getName());
                }
            }
        }
        long id = helper.getWritableDatabase().insert(table(uri), null, row);
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case IMAGES:
                return "vnd.android.cursor.dir/image";
            case IMAGES_ID:
                return "vnd.android.cursor.item/image";
            case VIDEO:
                return "vnd.android.cursor.dir/video";
            case VIDEO_ID:
                return "vnd.android.cursor.item/video";
            default:
                return null;
        }
    }
}
