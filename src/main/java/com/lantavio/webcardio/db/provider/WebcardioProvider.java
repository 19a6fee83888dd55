/*
 * Exposes the five app tables through a content provider by mapping each table URI to a match code
 * and each code back to a table name. Every operation runs on the database from the shared
 * DBHelper set in onCreate. Insert, update and delete notify the request URI, so cursors
 * registered by query can refresh. Only whole-table paths are registered, so URIs with an appended
 * row id match nothing.
 */
package com.lantavio.webcardio.db.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

public class WebcardioProvider extends ContentProvider {
    private static final String TAG = "WebcardioProvider";
    private static final String AUTHORITY = "com.wizmobi.lantavio.provider";

    /**
     * These public URIs must keep the same path strings that are registered with uriMatcher below,
     * or their requests resolve to no table.
     */
    public static final Uri rawUri = Uri.parse("content://" + AUTHORITY + "/table_raw");
    public static final Uri rawCompressedUri = Uri.parse("content://" + AUTHORITY + "/table_raw_compressed");
    public static final Uri sessionsUri = Uri.parse("content://" + AUTHORITY + "/table_sessions");
    public static final Uri aggregationUri = Uri.parse("content://" + AUTHORITY + "/table_aggregation");
    public static final Uri patientDiaryUri = Uri.parse("content://" + AUTHORITY + "/table_patient_activity_diary");

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Codes 100 to 104 mean something only through tableNameForCode, so a new table needs both
        // an addURI line here and a matching case there.
        uriMatcher.addURI(AUTHORITY, "table_raw", 100);
        uriMatcher.addURI(AUTHORITY, "table_sessions", 101);
        uriMatcher.addURI(AUTHORITY, "table_aggregation", 102);
        uriMatcher.addURI(AUTHORITY, "table_raw_compressed", 103);
        uriMatcher.addURI(AUTHORITY, "table_patient_activity_diary", 104);
    }

    private DBHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = DBHelper.getInstance(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The table comes from the URI's match code; projection, selection, arguments and sort
        // order pass through unchanged, with no grouping or having clause.
        Cursor cursor = dbHelper.getWritableDatabase().query(tableNameForCode(uriMatcher.match(uri)), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the URI lets the cursor be refreshed when insert, update or delete notify a
        // change on that URI.
        if (getContext().getContentResolver() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert returns the new row id, or -1 on failure. On success the id is appended to the
        // request URI, so row 42 on the raw URI gives a URI ending in table_raw/42.
        long ret = dbHelper.getWritableDatabase().insert(tableNameForCode(uriMatcher.match(uri)), null, values);
        if (ret != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, ret);
        } else {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Listeners on the URI are notified even when no row was deleted, because the count is not
        // checked first.
        int count = dbHelper.getWritableDatabase().delete(tableNameForCode(uriMatcher.match(uri)), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; as with delete, the change is notified whatever the
        // count.
        int count = dbHelper.getWritableDatabase().update(tableNameForCode(uriMatcher.match(uri)), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Returns the table name based on the given code.
     */
    private static String tableNameForCode(int code) {
        // Codes with no case, including UriMatcher.NO_MATCH (-1), fall through to a null table
        // name.
        switch (code) {
            case 100:
                return "table_raw";
            case 101:
                return "table_sessions";
            case 102:
                return "table_aggregation";
            case 103:
                return "table_raw_compressed";
            case 104:
                return "table_patient_activity_diary";
        }

        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
