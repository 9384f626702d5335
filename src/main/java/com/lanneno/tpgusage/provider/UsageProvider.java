/*
 * Exposes the plan and usage tables of a local SQLite database through a content provider, routing
 * each URI to a table and, optionally, to one row by _ID. Each operation matches the URI against
 * four routes, fills a SelectionBuilder with the table and where clauses, and runs it on a
 * database from the nested open helper. Queries register the request URI on the returned cursor,
 * and insert, delete and update call notifyChange on the URI they were given, so cursors watching
 * it are told their data changed. The helper is created in onCreate, which must run before any
 * query or write.
 */
package com.lanneno.tpgusage.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.lanneno.tpgusage.util.SelectionBuilder;

public class UsageProvider extends ContentProvider {
    private static final String AUTHORITY = UsageContract.CONTENT_AUTHORITY;

    // URI routes
    public static final int ROUTE_PLAN = 1;
    /**
     * These are the codes sUriMatcher returns for the collection and single-row URIs of each
     * table; every switch below handles the same four codes and throws for any other.
     */
    public static final int ROUTE_PLAN_ID = 2;
    public static final int ROUTE_USAGE = 3;
    public static final int ROUTE_USAGE_ID = 4;

    private static final String TAG = "UsageProvider";

    /** URI matcher used to recognize URIs sent by applications */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Created in onCreate and null until the framework has called it.
     */
    UsageDatabase mUsageDatabase;

    // URI matcher for content provider
    static {
        // The "*" patterns match any one path segment, not only digits, so "plan/abc" routes to
        // ROUTE_PLAN_ID and then simply matches no row when bound against _ID.
        sUriMatcher.addURI(AUTHORITY, "plan", ROUTE_PLAN);
        sUriMatcher.addURI(AUTHORITY, "plan/*", ROUTE_PLAN_ID);
        sUriMatcher.addURI(AUTHORITY, "usage", ROUTE_USAGE);
        sUriMatcher.addURI(AUTHORITY, "usage/*", ROUTE_USAGE_ID);
    }

    // SQLite Database
    static class UsageDatabase extends SQLiteOpenHelper {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
         * and recreates both tables.
         */
        private static final int DATABASE_VERSION = 5;
        private static final String DATABASE_NAME = "usage.db";

        UsageDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs once, when usage.db does not yet exist. _ID is INTEGER PRIMARY KEY, so it is
         * SQLite's rowid and is the value insertOrThrow returns; cap and balance columns are
         * FLOAT, the rest TEXT.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + UsageContract.PlanTable.TABLE_NAME + " (" +
                    UsageContract.PlanTable._ID + " INTEGER PRIMARY KEY," +
                    UsageContract.PlanTable.COLUMN_NAME_PLAN_ID + " TEXT," +
                    UsageContract.PlanTable.COLUMN_NAME_NUMBER + " TEXT," +
                    UsageContract.PlanTable.COLUMN_NAME_TYPE + " TEXT," +
                    UsageContract.PlanTable.COLUMN_NAME_STATUS + " TEXT" +
                    ");");

            db.execSQL("CREATE TABLE " + UsageContract.UsageTable.TABLE_NAME + " (" +
                    UsageContract.UsageTable._ID + " INTEGER PRIMARY KEY," +
                    UsageContract.UsageTable.COLUMN_NAME_USAGE_ID + " TEXT," +
                    UsageContract.UsageTable.COLUMN_NAME_PLAN_ID + " TEXT," +
                    UsageContract.UsageTable.COLUMN_NAME_START_DATE + " TEXT," +
                    UsageContract.UsageTable.COLUMN_NAME_END_DATE + " TEXT," +
                    UsageContract.UsageTable.COLUMN_NAME_SYNC_DATE + " TEXT," +
                    UsageContract.UsageTable.COLUMN_NAME_ANYNET_CAP + " FLOAT," +
                    UsageContract.UsageTable.COLUMN_NAME_TPG_CAP + " FLOAT," +
                    UsageContract.UsageTable.COLUMN_NAME_DATA_CAP + " FLOAT," +
                    UsageContract.UsageTable.COLUMN_NAME_DEPOSIT_BALANCE + " FLOAT" +
                    ");");
        }

        /**
         * Handles every upgrade the same way: both tables are dropped and rebuilt empty by
         * onCreate, so stored plans and usage rows are lost, not migrated.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " +
                    newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + UsageContract.PlanTable.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + UsageContract.UsageTable.TABLE_NAME);
            onCreate(db);
        }
    }


    /**
     * Only constructs the helper; SQLiteOpenHelper opens or creates the file later, on the first
     * getReadableDatabase or getWritableDatabase call. Returning true reports that the provider
     * loaded.
     */
    @Override
    public boolean onCreate() {
        mUsageDatabase = new UsageDatabase(getContext());

        return true;
    }

    /**
     * Maps each route to its directory or item MIME type from UsageContract; an unmatched URI
     * throws UnsupportedOperationException rather than returning null.
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ROUTE_PLAN:
                return UsageContract.PlanTable.CONTENT_TYPE;

            case ROUTE_PLAN_ID:
                return UsageContract.PlanTable.CONTENT_ITEM_TYPE;

            case ROUTE_USAGE:
                return UsageContract.UsageTable.CONTENT_TYPE;

            case ROUTE_USAGE_ID:
                return UsageContract.UsageTable.CONTENT_ITEM_TYPE;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Picks the table from the route, adds the caller's selection and arguments, and runs the
     * builder's query with the caller's projection and sort order. To read columns by the index
     * constants in UsageContract, the caller must pass the matching PROJECTION array.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = mUsageDatabase.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        Cursor  c = null;

        switch (match) {
            case ROUTE_PLAN:
                builder.table(UsageContract.PlanTable.TABLE_NAME)
                        .where(selection, selectionArgs);
                c = builder.query(db, projection, sortOrder);

                assert getContext() != null;
                // Makes the cursor observe this URI, so a later notifyChange on it from insert,
                // delete or update marks the cursor's data as changed.
                c.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            case ROUTE_USAGE:
                builder.table(UsageContract.UsageTable.TABLE_NAME)
                        .where(selection, selectionArgs);
                c = builder.query(db, projection, sortOrder);

                assert getContext() != null;
                c.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            case ROUTE_PLAN_ID:
                // For a URI ending in "plan/7" this is "7". It is bound as the argument of the _ID
                // clause, which goes to the builder before the caller's selection.
                String planId = uri.getLastPathSegment();
                builder.where(UsageContract.PlanTable._ID + "=?", planId);
                builder.table(UsageContract.PlanTable.TABLE_NAME)
                        .where(selection, selectionArgs);
                c = builder.query(db, projection, sortOrder);

                assert getContext() != null;
                c.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            case ROUTE_USAGE_ID:
                String usageId = uri.getLastPathSegment();
                builder.where(UsageContract.UsageTable._ID + "=?", usageId);
                builder.table(UsageContract.UsageTable.TABLE_NAME)
                        .where(selection, selectionArgs);
                c = builder.query(db, projection, sortOrder);

                assert getContext() != null;
                c.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return c;
    }

    /**
     * Only collection URIs accept inserts; item URIs throw. insertOrThrow raises SQLException when
     * SQLite rejects the row, so a failed insert returns no URI and sends no notification. The
     * returned URI appends the new rowid, which equals _ID: id 7 gives the plan CONTENT_URI
     * followed by "/7", which matches ROUTE_PLAN_ID and reads that row back.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mUsageDatabase.getWritableDatabase();
        assert(db != null);

        final int match = sUriMatcher.match(uri);
        long id = 0;
        Uri result = null;

        switch (match) {
            case ROUTE_PLAN:
                id = db.insertOrThrow(UsageContract.PlanTable.TABLE_NAME, null, values);
                result = Uri.parse(UsageContract.PlanTable.CONTENT_URI + "/" + id);
                break;
            case ROUTE_USAGE:
                id = db.insertOrThrow(UsageContract.UsageTable.TABLE_NAME, null, values);
                result = Uri.parse(UsageContract.UsageTable.CONTENT_URI + "/" + id);
                break;
            case ROUTE_PLAN_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            case ROUTE_USAGE_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        assert getContext() != null;
        // Notifies on the URI the caller used; the third argument, false, requests no network
        // sync.
        getContext().getContentResolver().notifyChange(uri, null, false);

        return result;
    }

    /**
     * Builds the same table and id clauses as query and returns the builder's count of deleted
     * rows. For item routes the _ID clause comes first and the caller's selection is added after
     * it.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder    builder = new SelectionBuilder();
        SQLiteDatabase db = mUsageDatabase.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int count = 0;

        switch (match) {
            case ROUTE_PLAN:
                count = builder.table(UsageContract.PlanTable.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_USAGE:
                count = builder.table(UsageContract.UsageTable.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_PLAN_ID:
                String planId = uri.getLastPathSegment();
                count = builder.table(UsageContract.PlanTable.TABLE_NAME)
                        .where(UsageContract.PlanTable._ID + "=?", planId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case ROUTE_USAGE_ID:
                String usageId = uri.getLastPathSegment();
                count = builder.table(UsageContract.UsageTable.TABLE_NAME)
                        .where(UsageContract.UsageTable._ID + "=?", usageId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        assert getContext() != null;
        // The change is announced even when count is 0, so observers may reload when nothing was
        // deleted.
        getContext().getContentResolver().notifyChange(uri, null, false);

        return count;
    }

    /**
     * Mirrors delete, but writes values into the rows the clauses select and returns how many rows
     * the builder reports as updated.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SelectionBuilder    builder = new SelectionBuilder();
        SQLiteDatabase db = mUsageDatabase.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int count = 0;

        switch (match) {
            case ROUTE_PLAN:
                count = builder.table(UsageContract.PlanTable.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_USAGE:
                count = builder.table(UsageContract.UsageTable.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_PLAN_ID:
                String planId = uri.getLastPathSegment();
                count = builder.table(UsageContract.PlanTable.TABLE_NAME)
                        .where(UsageContract.PlanTable._ID + "=?", planId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            case ROUTE_USAGE_ID:
                String usageId = uri.getLastPathSegment();
                count = builder.table(UsageContract.UsageTable.TABLE_NAME)
                        .where(UsageContract.UsageTable._ID + "=?", usageId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        assert getContext() != null;
        // As in delete, the notification is sent whatever the count.
        getContext().getContentResolver().notifyChange(uri, null, false);

        return count;
    }
}
