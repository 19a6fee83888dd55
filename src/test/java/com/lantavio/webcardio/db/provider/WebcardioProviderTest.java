/*
 * Runs WebcardioProvider through Robolectric's ContentResolver on a fresh database for each test.
 * It checks that the manifest declares the provider under its authority, that each table URI
 * inserts, queries and deletes, which tables drop or replace a row whose unique key repeats, and
 * that writes notify observers of the table URI. The helpers build ContentValues from key and
 * value pairs and read row counts and single columns back through queries.
 */
package com.lantavio.webcardio.db.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WebcardioProviderTest {

    private ContentResolver resolver;

    @Before
    public void freshDatabase() {
        // DBHelper keeps one instance per process and the manifest's provider is made before this
        // runs: both are renewed so that each test has its own database file.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        // Registers a new provider under the authority, so the queries below reach a DBHelper made
        // after the reset above.
        Robolectric.setupContentProvider(WebcardioProvider.class, "com.wizmobi.lantavio.provider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Pairs alternate key and value; a Long or byte[] value is put as such and anything else is
     * cast to String, so another value type or an odd-length list throws.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Long) values.put((String) pairs[i], (Long) pairs[i + 1]);
            else if (pairs[i + 1] instanceof byte[]) values.put((String) pairs[i], (byte[]) pairs[i + 1]);
            else values.put((String) pairs[i], (String) pairs[i + 1]);
        }
        return values;
    }

    private int count(Uri uri) {
        // try-with-resources closes the cursor once it is counted.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Reads the column from the first row only; callers use it where exactly one row exists.
     */
    private long longAt(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex(column));
        }
    }

    @Test
    public void declaredProviderInsertsQueriesAndDeletesOnEachTable() {
        // resolveContentProvider looks the authority up in the manifest, so this checks the
        // declaration and not just the setup call.
        assertEquals(WebcardioProvider.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.wizmobi.lantavio.provider", 0).name);
        // One row per table, each with columns from that table.
        Object[][] rows = {
                {WebcardioProvider.rawUri, values("time", 1000L, "ch_0_count", 2L, "ch_0_data", new byte[4])},
                {WebcardioProvider.rawCompressedUri, values("ch_0_sample_index", 1L, "ch_0_count", 2L)},
                {WebcardioProvider.sessionsUri, values("session_id", 7L, "connect_time", 1L, "disconnected_time", 2L)},
                {WebcardioProvider.aggregationUri, values("connect_time", 1L, "disconnected_time", 2L)},
                {WebcardioProvider.patientDiaryUri, values("activity_time", "5", "symptom", "s", "activity", "a")},
        };
        for (Object[] row : rows) {
            Uri uri = (Uri) row[0];
            // Each assertion's message is the URI, naming the table that failed.
            assertNotNull(uri.toString(), resolver.insert(uri, (ContentValues) row[1]));
            assertEquals(uri.toString(), 1, count(uri));
            // Delete with no selection removes every row; 1 confirms only the inserted row was
            // there.
            assertEquals(uri.toString(), 1, resolver.delete(uri, null, null));
            assertEquals(uri.toString(), 0, count(uri));
        }
    }

    @Test
    public void uniqueColumnsIgnoreOrReplaceAsTheSchemaDeclares() {
        // table_raw: a repeated time is dropped and the first row kept.
        resolver.insert(WebcardioProvider.rawUri, values("time", 1000L, "ch_0_count", 1L));
        // insert returns null when the row is ignored.
        assertNull(resolver.insert(WebcardioProvider.rawUri, values("time", 1000L, "ch_0_count", 2L)));
        assertEquals(1, count(WebcardioProvider.rawUri));
        assertEquals(1, longAt(WebcardioProvider.rawUri, "ch_0_count"));

        // table_sessions, table_aggregation, diary: a repeated key replaces the row.
        resolver.insert(WebcardioProvider.sessionsUri, values("session_id", 7L, "connect_time", 1L));
        resolver.insert(WebcardioProvider.sessionsUri, values("session_id", 7L, "connect_time", 2L));
        assertEquals(1, count(WebcardioProvider.sessionsUri));
        // The later value 2 is read back, so the old row was replaced rather than the new one
        // dropped.
        assertEquals(2, longAt(WebcardioProvider.sessionsUri, "connect_time"));
        resolver.insert(WebcardioProvider.aggregationUri, values("connect_time", 1L, "disconnected_time", 2L));
        resolver.insert(WebcardioProvider.aggregationUri, values("connect_time", 1L, "disconnected_time", 3L));
        assertEquals(1, count(WebcardioProvider.aggregationUri));
        assertEquals(3, longAt(WebcardioProvider.aggregationUri, "disconnected_time"));
        resolver.insert(WebcardioProvider.patientDiaryUri, values("activity_time", "5", "symptom", "old"));
        resolver.insert(WebcardioProvider.patientDiaryUri, values("activity_time", "5", "symptom", "new"));
        // Only the count is checked for the diary table.
        assertEquals(1, count(WebcardioProvider.patientDiaryUri));

        // table_raw_compressed has no unique column.
        resolver.insert(WebcardioProvider.rawCompressedUri, values("ch_0_sample_index", 1L));
        resolver.insert(WebcardioProvider.rawCompressedUri, values("ch_0_sample_index", 1L));
        // Two identical rows both stay.
        assertEquals(2, count(WebcardioProvider.rawCompressedUri));
    }

    @Test
    public void writesNotifyObserversOfTheTableUri() {
        final List<String> changes = new ArrayList<>();
        // Registered with descendants included; a null handler makes onChange run on the thread
        // that delivers the notification.
        resolver.registerContentObserver(WebcardioProvider.sessionsUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri.getLastPathSegment());
            }
        });
        resolver.insert(WebcardioProvider.sessionsUri, values("session_id", 7L, "connect_time", 1L));
        resolver.update(WebcardioProvider.sessionsUri, values("connect_time", 2L), null, null);
        resolver.delete(WebcardioProvider.sessionsUri, null, null);
        // One notification per write, each naming the table URI's last path segment.
        assertEquals("[table_sessions, table_sessions, table_sessions]", changes.toString());
    }
}
