/*
 * Keeps notification messages in a SQLite table whose _id is an INTEGER PRIMARY KEY and exposes
 * them through a content provider. Every operation wraps its uri in a QueryParams and acts on the
 * table and selection that object holds. Insert treats a conflict on a caller-supplied _id as an
 * update of that row and returns a uri ending in that _id. Changed rows trigger a content
 * notification unless the uri's notify parameter is set to something other than true.
 */
package com.qihoo.safe.connect.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.safe.connect.util.Logger;

public class MessageProvider extends ContentProvider {

    private MessageDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new MessageDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Selection and arguments are taken back from QueryParams rather than used as passed.
        final QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(queryParams.table);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Cursor cursor = queryBuilder.query(db, projection, queryParams.selection, queryParams.selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request uri so later notifications on it reach whoever holds the
        // cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // With no selection passed, the type depends only on what QueryParams takes from the uri:
        // empty selection means directory, otherwise item.
        final QueryParams queryParams = new QueryParams(uri, null, null);
        return TextUtils.isEmpty(queryParams.selection) ?
                "vnd.android.cursor.dir/" + queryParams.table
                : "vnd.android.cursor.item/" + queryParams.table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null unless a row id above zero comes out of the insert or the fallback.
        Uri insertedItemUri = null;
        QueryParams queryParams = new QueryParams(uri);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long lastInsertedItemId;
        try {
            // Without an _id in values SQLite assigns the next rowid and this returns it; with an
            // _id already in the table the insert throws.
            lastInsertedItemId = db.insertOrThrow(queryParams.table, null, values);
        } catch(SQLiteConstraintException exception) {
            // Logs the full stack trace at warn level before falling back, using the same tag as
            // the helper.
            Logger.warn("Connect.NotificationProvider", Log.getStackTraceString(exception));
            // The update matches on _id; if it changes a row the caller's own _id becomes the
            // result, e.g. _id 42 gives a uri ending in /42, otherwise -1 and no uri is returned.
            lastInsertedItemId = update(uri, values, MessageColumns._ID + "=?",
                    new String[] {String.valueOf(values.getAsInteger(MessageColumns._ID))}) > 0
                    ? values.getAsLong(MessageColumns._ID) : -1;
        }

        // Verify if the last inserted item id is greater than 0
        if(lastInsertedItemId > 0) {
            // We build the uri of the inserted item specifying the item id.
            insertedItemUri = ContentUris.withAppendedId(uri, lastInsertedItemId);

            // Verify if we need to notify the changes.
            notifyUriChanged(insertedItemUri);
        }

        return insertedItemUri;
    }

    private void notifyUriChanged(Uri uri) {
        // Observers are notified unless a notify parameter is present with a value other than
        // "true".
        String notifyParam = uri.getQueryParameter("notify");
        if (notifyParam == null || "true".equals(notifyParam)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rows removed are those matching the selection QueryParams returns; a null selection
        // there clears the table.
        int affectedRows = db.delete(queryParams.table, queryParams.selection,
                queryParams.selectionArgs);

        // Verify if we need to notify the changes.
        if (affectedRows > 0) {
            notifyUriChanged(uri);
        }

        return affectedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        final QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Notification follows only a positive count, so an update matching nothing stays silent.
        int affectedRows = db.update(queryParams.table, values, queryParams.selection,
                queryParams.selectionArgs);

        // Verify if we need to notify the changes.
        if (affectedRows > 0) {
            notifyUriChanged(uri);
        }

        return affectedRows;
    }

    /**
     * The uri's authority and path are what clients use; enable appears both in createTable and in
     * the version 2 upgrade, with the same default.
     */
    public static final class MessageColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://com.qihoo.safe" +
                ".connect.notification/" + "notification");

        // Columns
        public static final String _ID = "_id";
        public static final String UID = "uid";
        public static final String CONTENT = "content";
        public static final String DATE = "date";
        public static final String TYPE = "type";
        public static final String STATUS = "status";
        public static final String ENABLE = "enable";
    }

    private static class MessageDbHelper extends SQLiteOpenHelper {
        /**
         * Version 2 added enable; onUpgrade adds it to version 1 files.
         */
        private static final int DATABASE_VERSION = 2;
        private static final String DATABASE_NAME = "connect_not.db";
        private static final String TAG = "Connect.NotificationProvider";

        private final Context context;

        MessageDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.info(TAG, "creating new connect database");
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Version 1 files lack enable; adding it with DEFAULT 1 gives existing rows the value
            // new rows get from createTable.
            Logger.info(TAG, "onUpgrade triggered oldVersion: " + oldVersion + ", newVersion: " + newVersion);

            if (oldVersion < 1) {
                oldVersion = 1;
            }

            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE notification ADD COLUMN " + MessageColumns.ENABLE + " INTEGER DEFAULT 1");
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A file newer than this code is wiped and rebuilt, so stored notifications are lost.
            dropTable(db);
            onCreate(db);
        }

        private void createTable(SQLiteDatabase db) {

            // _id as INTEGER PRIMARY KEY aliases the rowid, so an insert without _id gets a new
            // id; the LONG type on date gives that column SQLite's numeric affinity.
            db.execSQL("CREATE TABLE IF NOT EXISTS notification (" +
                            MessageColumns._ID + " INTEGER PRIMARY KEY," +
                            MessageColumns.UID + " TEXT," +
                            MessageColumns.CONTENT + " TEXT, " +
                            MessageColumns.DATE + " LONG, " +
                            MessageColumns.TYPE + " INTEGER, " +
                            MessageColumns.STATUS + " INTEGER DEFAULT 0, " +
                            MessageColumns.ENABLE + " INTEGER DEFAULT 1" +
                            ");");
        }

        private void dropTable(SQLiteDatabase db) {
            Logger.warn(TAG, "Destroying all old data.");
            // Safe to run when the table does not exist, because of IF EXISTS.
            db.execSQL("DROP TABLE IF EXISTS notification");
        }
    }
}
