/*
 * Stores known devices in a SQLite table keyed by uid and serves them through a content provider
 * with query, insert, update and delete. Each call turns its uri, and where given its selection
 * and arguments, into a QueryParams and runs the matching SQLiteDatabase operation on the table
 * that object names. Insert acts as an upsert: a constraint conflict falls back to an update by
 * uid, after which the row's rowid is looked up so the returned uri still ends in a row id. Writes
 * that change rows notify the uri unless its notify parameter says otherwise, and the nested
 * helper builds the schema and migrates older versions by adding columns.
 */
package com.qihoo.safe.connect.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.qihoo.safe.connect.util.Logger;

public class DevicesProvider extends ContentProvider {

    /**
     * Assigned in onCreate; every data method reaches the database through it.
     */
    private DevicesDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DevicesDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Selection and arguments pass through QueryParams before reaching SQL, so the WHERE
        // clause used is the one that object holds, not necessarily the caller's; grouping and
        // having are never applied.
        final QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(queryParams.table);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Cursor cursor = queryBuilder.query(db, projection, queryParams.selection, queryParams.selectionArgs, null, null, sortOrder);
        // The cursor watches the request uri, so notifications from insert, update or delete on
        // that uri can prompt its holders to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the uri feeds QueryParams here; an empty resulting selection reports a directory
        // type, otherwise an item type, both suffixed with the table name.
        final QueryParams queryParams = new QueryParams(uri, null, null);
        return TextUtils.isEmpty(queryParams.selection) ?
                "vnd.android.cursor.dir/" + queryParams.table
                : "vnd.android.cursor.item/" + queryParams.table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedItemUri = null;
        QueryParams queryParams = new QueryParams(uri);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long lastInsertedItemId;
        try {
            // Succeeds for a new uid and returns its rowid; an insert with a uid already stored
            // violates the PRIMARY KEY and throws.
            lastInsertedItemId = db.insertOrThrow(queryParams.table, null, values);
        } catch(SQLiteConstraintException exception) {
            // The fallback reuses update, so the uid filter and the notify rule apply; values
            // still holds uid, which just writes the same key back.
            int updatedRows = update(uri, values, DevicesColumns.UID + "=?",
                    new String[] {values.getAsString(DevicesColumns.UID)});
            // update returns a count, not an id, so the rowid is fetched by uid; e.g. an existing
            // uid whose row has rowid 12 yields the uri ending in /12. If no row changed the id
            // stays 0 and insert returns null.
            lastInsertedItemId = updatedRows > 0 ? DatabaseUtils.longForQuery(db,
                    "SELECT rowid FROM " + queryParams.table + " WHERE " + DevicesColumns.UID + "=?",
                    new String[] {values.getAsString(DevicesColumns.UID)}) : 0;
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

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Whatever selection QueryParams ends up with is passed to delete; a null one there
        // removes every row in the table.
        final QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns how many rows went; notification follows only when at least one did.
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
        // The table, selection and arguments come from QueryParams; insert's conflict fallback
        // also arrives here, passing a uid filter.
        final QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A count of zero means nothing matched, and no notification is sent.
        int affectedRows = db.update(queryParams.table, values, queryParams.selection,
                queryParams.selectionArgs);

        // Verify if we need to notify the changes.
        if (affectedRows > 0) {
            notifyUriChanged(uri);
        }

        return affectedRows;
    }

    private void notifyUriChanged(Uri uri) {
        // Notification is skipped only when the uri carries a notify parameter other than exactly
        // "true"; with no parameter, observers are always told.
        String notifyParam = uri.getQueryParameter("notify");
        if (notifyParam == null || "true".equals(notifyParam)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Names shared by clients and by the helper's CREATE and ALTER statements; renaming a constant
     * changes the column name in new databases but not in files already created, where queries
     * would then fail.
     */
    public static final class DevicesColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://com.qihoo.safe.connect.devices/"
                + "devices");
        // Columns
        public static final String UID = "uid";
        public static final String NAME = "name";
        public static final String DEVICE_TYPE = "device_type";
        public static final String STATUS = "status";
        public static final String PRODUCT = "product";
        public static final String DISK = "disk";
        public static final String PROTECTION_STATUS = "protection_status";
        public static final String PAIRED = "paired";

        public static final String BOOT_TIME = "boot_time";
        public static final String OS_NAME = "os_name";
        public static final String PROCESSOR_NAME = "processor";
        public static final String MEMORY = "memory";
        public static final String STORAGE = "storage";

        public static final String MANAGED = "managed";
        public static final String ACCOUNT = "account";

        public static final String PROTECTION_DAYS = "protection_days";
        public static final String RECOMMEND_PRODUCT_VERSION = "product_version";

        public static final String GROUP_ID = "group_id";
        public static final String SECURITY_STATUS = "security_status";
        public static final String TSPRODUCT_VERSION = "ts_production_version";
        public static final String LAST_UPDATE = "last_update";
    }

    private static class DevicesDbHelper extends SQLiteOpenHelper {

        /**
         * Version 5 is the schema createTable builds; onUpgrade brings versions 1 to 4 up to it by
         * adding columns.
         */
        private static final int DATABASE_VERSION = 5;
        private static final String DATABASE_NAME = "connect_dev.db";
        private static final String TAG = "Connect.ConnectProvider";

        private final Context context;

        DevicesDbHelper(Context context) {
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

            // Steps are cumulative and run in order, each guarded by the old version: from 3 both
            // blocks run, adding product_version and then the four later columns; from 4 only the
            // second block runs. A new version needs a higher DATABASE_VERSION, a new guarded
            // block here and the same column in createTable.
            Logger.info(TAG, "onUpgrade triggered oldVersion: " + oldVersion + ", newVersion: "
                    + newVersion);

            // Clamps anything below 1 to 1 before the threshold checks.
            if (oldVersion < 1) {
                oldVersion = 1;
            }

            // Databases at versions 1 to 3 lack product_version.
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE devices ADD COLUMN "
                        + DevicesColumns.RECOMMEND_PRODUCT_VERSION + " INTEGER DEFAULT 0");
            }

            // Databases below version 5 lack the group, security status, production version and
            // last-update columns, added together here.
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE devices ADD COLUMN "
                        + DevicesColumns.GROUP_ID + " TEXT");
                db.execSQL("ALTER TABLE devices ADD COLUMN "
                        + DevicesColumns.SECURITY_STATUS + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE devices ADD COLUMN "
                        + DevicesColumns.TSPRODUCT_VERSION + " TEXT");
                db.execSQL("ALTER TABLE devices ADD COLUMN "
                        + DevicesColumns.LAST_UPDATE + " TEXT");
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Reached when the file is newer than this code; dropping and recreating discards
            // every stored device.
            dropTable(db);
            onCreate(db);
        }

        private void createTable(SQLiteDatabase db) {

            // Declares every column up to version 5 directly, so a fresh install never passes
            // through onUpgrade; uid as PRIMARY KEY is the constraint whose conflicts drive
            // insert's update fallback.
            db.execSQL("CREATE TABLE IF NOT EXISTS devices (" +
                    DevicesColumns.UID + " TEXT PRIMARY KEY," +
                    DevicesColumns.NAME + " TEXT," +
                    DevicesColumns.DEVICE_TYPE + " INTEGER," +
                    DevicesColumns.STATUS + " INTEGER," +
                    DevicesColumns.PRODUCT + " INTEGER," +
                    DevicesColumns.DISK + " TEXT," +
                    DevicesColumns.PROTECTION_STATUS + " INTEGER DEFAULT 0," +
                    DevicesColumns.PAIRED + " INTEGER," +
                    DevicesColumns.BOOT_TIME + " TEXT," +
                    DevicesColumns.OS_NAME + " TEXT," +
                    DevicesColumns.PROCESSOR_NAME + " TEXT," +
                    DevicesColumns.MEMORY + " TEXT," +
                    DevicesColumns.STORAGE + " TEXT," +
                    DevicesColumns.MANAGED + " INTEGER, " +
                    DevicesColumns.ACCOUNT + " TEXT," +
                    DevicesColumns.PROTECTION_DAYS + " INTEGER, " +
                    DevicesColumns.RECOMMEND_PRODUCT_VERSION + " TEXT DEFAULT 1, " +
                    DevicesColumns.GROUP_ID + " TEXT," +
                    DevicesColumns.SECURITY_STATUS + " INTEGER DEFAULT 0, " +
                    DevicesColumns.TSPRODUCT_VERSION + " TEXT , " +
                    DevicesColumns.LAST_UPDATE + " TEXT" +
                    ");");
        }

        private void dropTable(SQLiteDatabase db) {
            Logger.warn(TAG, "Destroying all old data.");
            // IF EXISTS keeps this from failing when the table is already gone.
            db.execSQL("DROP TABLE IF EXISTS devices");
        }
    }
}
