/*
 * Holds user profile rows (name, icon blob, token, login time, device count, phone number, email)
 * in a SQLite table and exposes them through a content provider. Each operation builds a
 * QueryParams from the uri, plus selection and arguments where given, and runs on the table it
 * names. Insert falls back on a constraint conflict to updating rows with the same phone number,
 * then reads back the _id of the first such row to build the returned uri. The helper creates the
 * version 2 schema directly and migrates version 1 by rebuilding the table through a copy.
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

public class ProfileProvider extends ContentProvider {

    /**
     * Set in onCreate and used by every data method to open the database.
     */
    private ProfileDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new ProfileDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // QueryParams supplies the table along with the selection and arguments actually run.
        final QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(queryParams.table);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final Cursor cursor = queryBuilder.query(db, projection, queryParams.selection,
                queryParams.selectionArgs, null, null, sortOrder);
        // The cursor observes the request uri, so writes that notify it let holders reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the uri alone: an empty selection from QueryParams gives a directory
        // type, otherwise an item type.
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
            // Returns the new _id when the insert succeeds; a constraint conflict, such as an _id
            // already in use, throws instead.
            lastInsertedItemId = db.insertOrThrow(queryParams.table, null, values);
        } catch(SQLiteConstraintException exception) {
            // Phone number serves as the match key for both the update and the lookup; -1 remains
            // the result if no row is updated or none is read back.
            final String[] phoneArgs = new String[] {values.getAsString(ProfileColumns.PHONE_NUMBER)};
            lastInsertedItemId = -1;
            if (update(uri, values, ProfileColumns.PHONE_NUMBER + "=?", phoneArgs) > 0) {
                // update returns a count, so the _id is queried separately; when several rows
                // share the number only the first one returned is used.
                final Cursor cursor = db.query(queryParams.table, new String[] {ProfileColumns._ID},
                        ProfileColumns.PHONE_NUMBER + "=?", phoneArgs, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        lastInsertedItemId = cursor.getLong(0);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading it throws.
                    cursor.close();
                }
            }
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
        final QueryParams queryParams = new QueryParams(uri, selection, selectionArgs);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes what the QueryParams selection matches, all rows if that selection is null, and
        // returns the count.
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
        // Also reached from insert's conflict fallback with a phone-number filter; observers are
        // notified only if rows changed.
        int affectedRows = db.update(queryParams.table, values, queryParams.selection,
                queryParams.selectionArgs);

        // Verify if we need to notify the changes.
        if (affectedRows > 0) {
            notifyUriChanged(uri);
        }

        return affectedRows;
    }

    private void notifyUriChanged(Uri uri) {
        // A notify parameter other than "true" suppresses the change notification; without one it
        // is always sent.
        String notifyParam = uri.getQueryParameter("notify");
        if (notifyParam == null || "true".equals(notifyParam)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Clients address profiles through this uri; EMAIL and the _id column exist only from version
     * 2 on.
     */
    public static final class ProfileColumns implements BaseColumns {
        public static final Uri contentUri = Uri.parse("content://com.qihoo.safe.connect.settings/" + "profile");

        // Columns
        public static final String NAME = "name";
        public static final String ICON = "icon";
        public static final String TOKEN = "token";
        public static final String LAST_LOGIN = "last_login";
        public static final String DEVICES = "devices";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String EMAIL = "email";
    }

    private static class ProfileDbHelper extends SQLiteOpenHelper {
        /**
         * Version 2 is the schema createTable builds; version 1 files are rebuilt by onUpgrade.
         */
        private static final int DATABASE_VERSION = 2;
        private static final String DATABASE_NAME = "connect_settings.db";
        private static final String TAG = "Connect.ProfileProvider";

        private final Context context;

        ProfileDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.info(TAG, "creating new connect database");
            createTable(db, "profile");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Version 1 is rebuilt rather than altered: a profile_copy table with the current
            // schema is created, the six shared columns are copied, the old table is dropped and
            // the copy is renamed to profile. Copied rows get a null email and an _id assigned by
            // SQLite.
            Logger.info(TAG, "onUpgrade triggered oldVersion: " + oldVersion + ", newVersion: " + newVersion);

            if (oldVersion < 1) {
                oldVersion = 1;
            }

            if (oldVersion == 1) {
                String ver2 = "profile" + "_copy";
                createTable(db, ver2);
                db.execSQL("INSERT INTO " + ver2 + " (" +
                        ProfileColumns.NAME + ", " +
                        ProfileColumns.ICON + ", " +
                        ProfileColumns.TOKEN + ", " +
                        ProfileColumns.LAST_LOGIN + ", " +
                        ProfileColumns.DEVICES + ", " +
                        ProfileColumns.PHONE_NUMBER + ") " +
                        "SELECT " +
                        ProfileColumns.NAME + ", " +
                        ProfileColumns.ICON + ", " +
                        ProfileColumns.TOKEN + ", " +
                        ProfileColumns.LAST_LOGIN + ", " +
                        ProfileColumns.DEVICES + ", " +
                        ProfileColumns.PHONE_NUMBER +
                        " FROM " + "profile");
                // The drop must come before the rename, since SQLite refuses to rename onto an
                // existing table name.
                db.execSQL("DROP TABLE " + "profile");
                db.execSQL("ALTER TABLE " + ver2 + " RENAME TO " + "profile");
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A file newer than this code is wiped and recreated, losing the stored profile.
            dropTable(db);
            onCreate(db);
        }

        /**
         * Takes the table name so one schema serves both the real table and the temporary copy
         * built by onUpgrade.
         */
        private void createTable(SQLiteDatabase db, String name) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (" +
                            ProfileColumns.NAME + " TEXT," +
                            ProfileColumns.ICON + " BLOB," +
                            ProfileColumns.TOKEN + " TEXT," +
                            ProfileColumns.LAST_LOGIN + " INTEGER DEFAULT 0," +
                            ProfileColumns.DEVICES + " INTEGER DEFAULT 0," +
                            ProfileColumns.PHONE_NUMBER + " TEXT," +
                            ProfileColumns._ID + " INTEGER PRIMARY KEY," +
                            ProfileColumns.EMAIL + " TEXT" +
                            ");");
        }

        private void dropTable(SQLiteDatabase db) {
            Logger.warn(TAG, "Destroying all old data.");
            // IF EXISTS lets this run even when no profile table exists.
            db.execSQL("DROP TABLE IF EXISTS profile");
        }
    }
}
