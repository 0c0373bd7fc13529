/*
 * Exposes one SQLite table of device groups (gid, name, icon path, auto-repair flag, schedule-scan
 * value) through a content provider. Each entry point wraps its uri, and for query and update its
 * selection and arguments, in a QueryParams and runs the matching SQLiteDatabase call on the table
 * that object names. Insert falls back to an update matched on gid when the insert hits a
 * constraint conflict. Writes that produce a positive result notify the uri unless its notify
 * parameter says otherwise.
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

import com.qihoo.safe.connect.util.Logger;

public class DeviceGroupProvider extends ContentProvider {

    /**
     * Built in onCreate; the database file is only opened when a query, insert or update first
     * asks for a writable handle.
     */
    private DeviceGroupDbHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        // Null selection and arguments leave the uri as the only input, so whatever selection
        // QueryParams takes from it decides the type: empty gives a directory type, anything else
        // gives vnd.android.cursor.item/ followed by the table name.
        final QueryParams queryParams = new QueryParams(uri, null, null);
        return TextUtils.isEmpty(queryParams.selection) ?
                "vnd.android.cursor.dir/" + queryParams.table
                : "vnd.android.cursor.item/" + queryParams.table;
    }

    /**
     * Plain insert first; on SQLiteConstraintException the same values are applied as an update to
     * rows whose gid equals the gid in values.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedItemUri = null;
        QueryParams queryParams = new QueryParams(uri);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long lastInsertedItemId;

        try {
            // insertOrThrow rather than insert, so a conflict arrives as an exception the catch
            // can turn into an update instead of a silent -1.
            lastInsertedItemId = db.insertOrThrow(queryParams.table, null, values);
        } catch(SQLiteConstraintException exception) {
            // Going through update keeps the notify rule in one place; the gid is read as an
            // Integer and turned back into a string for the selection argument.
            lastInsertedItemId = update(uri, values, DeviceGroupColumns.GID + "=?",
                    new String[] {String.valueOf(values.getAsInteger(DeviceGroupColumns.GID))});
        }

        // Verify if the last inserted item id is greater than 0
        if(lastInsertedItemId > 0) {
            // We build the uri of the inserted item specifying the item id.
            insertedItemUri = ContentUris.withAppendedId(uri, lastInsertedItemId);

            // Verify if we need to notify the changes.
            notifyUriChanged(insertedItemUri);
        }

        // Null when neither the insert nor the fallback yields a value above zero.
        return insertedItemUri;
    }

    /**
     * Notification is on by default and skipped only when a notify query parameter is present and
     * not exactly "true", so ?notify=false or ?notify=TRUE both suppress it.
     */
    private void notifyUriChanged(Uri uri) {
        String notifyParam = uri.getQueryParameter("notify");
        if (notifyParam == null || "true".equals(notifyParam)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper, so start-up does no disk work; returning true reports a
        // successful start.
        dbHelper = new DeviceGroupDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(queryParams.table);

        // A writable handle is requested even for reads; on this first call SQLiteOpenHelper
        // creates the database or runs onUpgrade or onDowngrade.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Cursor cursor = queryBuilder.query(db, projection, queryParams.selection,
                queryParams.selectionArgs, null, null, sortOrder);
        // Observers of this cursor hear notifyChange calls on the request uri and on item uris
        // under it, such as those insert builds.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Returns the number of rows changed; observers are notified only when that number is
     * positive, so an update that matches nothing wakes nobody.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        final QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int affectedRows = db.update(queryParams.table, values, queryParams.selection,
                queryParams.selectionArgs);

        // Verify if we need to notify the changes.
        if (affectedRows > 0) {
            notifyUriChanged(uri);
        }

        return affectedRows;
    }

    /**
     * Public uri and column names for clients; the helper's CREATE TABLE spells the same names out
     * literally, so both must change together.
     */
    public static final class DeviceGroupColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://com.qihoo.safe.connect.devicegroup/devicegroup");

        // Columns
        public static final String GID = "gid";
        public static final String NAME = "name";
        public static final String ICON_PATH = "icon_path";
        public static final String AUTO_REPAIR = "auto_repair";
        public static final String SCHEDULE_SCAN = "schedule_scan";
    }

    private static class DeviceGroupDbHelper extends SQLiteOpenHelper {
        /**
         * SQLiteOpenHelper compares this with the version stored in the file and calls onCreate,
         * onUpgrade or onDowngrade accordingly.
         */
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "connect_dev_group.db";
        private static final String TAG = "Connect.DeviceGroupProvider";

        private final Context context;

        DeviceGroupDbHelper(Context context) {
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

            // Versions below 1 are treated as 1 and an old version of 1 keeps the table; any other
            // old version drops and recreates it, losing every row. With DATABASE_VERSION at 1 the
            // helper has no older version to upgrade from.
            Logger.info(TAG, "onUpgrade triggered oldVersion: " + oldVersion + ", newVersion: " + newVersion);

            if (oldVersion < 1) {
                oldVersion = 1;
            }

            if (oldVersion == 1) {
                return;
            }

            // Clear all data and recreate the table.
            dropTable(db);
            onCreate(db);
        }

        /**
         * Runs when the file holds a version above DATABASE_VERSION; the table is dropped and
         * recreated, so all device groups are lost.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropTable(db);
            onCreate(db);
        }

        private void createTable(SQLiteDatabase db) {

            // IF NOT EXISTS lets a repeat call leave an existing table alone; auto_repair becomes
            // 1 when an insert omits it.
            db.execSQL("CREATE TABLE IF NOT EXISTS devicegroup"
                    + " (gid TEXT,name TEXT,icon_path TEXT,auto_repair INTEGER DEFAULT 1," +
                    "schedule_scan TEXT);");
        }

        private void dropTable(SQLiteDatabase db) {
            Logger.warn(TAG, "Destroying all old data.");
            // IF EXISTS lets the drop succeed even if the table was never created.
            db.execSQL("DROP TABLE IF EXISTS devicegroup");
        }
    }
}
