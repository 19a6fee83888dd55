/*
 * Checks SessionHelper's connection log. aggregateSessions merges time ranges with logged ones
 * that lie within PatchConfig.SESSION_MERGE_MARGIN and records the last aggregation time.
 * getCloudSessions then builds CloudSession objects from the log rows, joined with any rows stored
 * under sessionsUri. Each test begins with setUp, which resets the database helper and registers
 * the provider again.
 */
package com.lantavio.webcardio.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lantavio.webcardio.common.models.CloudSession;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.db.DBManager;
import com.lantavio.webcardio.db.provider.DBHelper;
import com.lantavio.webcardio.db.provider.WebcardioProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectionLogTest {

    /**
     * Fixed base time in epoch milliseconds; each range in the tests is an offset from it.
     */
    private static final long T = 1_600_000_000_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private SessionHelper sessions;

    @Before
    public void setUp() {
        // Clears the static helper and registers the provider afresh, so that each test works on
        // its own database.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        Robolectric.setupContentProvider(WebcardioProvider.class, "com.wizmobi.lantavio.provider");
        PatchConfig.isCompressionEnabled = false;
        sessions = new SessionHelper(context);
    }

    /**
     * Reads each log row as start-end from columns 1 and 2, sorted as strings so the row order the
     * query returns does not matter.
     */
    private List<String> log() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = DBManager.queryConnectionLog(context)) {
            while (cursor.moveToNext()) rows.add(cursor.getLong(1) + "-" + cursor.getLong(2));
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void aggregatedRangesAreKeptAndReportedAsCloudSessions() {
        // The second range starts 1000 after the first one ends. The two are expected to merge
        // into one row ending at T + 127000, which also becomes the last aggregation time.
        assertTrue(sessions.aggregateSessions(T, T + 63_000));
        assertTrue(sessions.aggregateSessions(T + 64_000, T + 127_000));
        assertEquals("[" + T + "-" + (T + 127_000) + "]", log().toString());
        assertEquals(T + 127_000, DBManager.getLastAggregationTime(context));

        // After compression the service stores the sessions it sent, as WebcardioService does.
        List<CloudSession> sent = sessions.getCloudSessions();
        ContentValues values = new ContentValues();
        // Stores the sent range under session id 42, marked updated, so getCloudSessions has to
        // join that row back onto the log row.
        values.put("session_id", "42");
        values.put("connect_time", sent.get(0).connectTime);
        values.put("disconnected_time", sent.get(0).disconnectTime);
        values.put("is_updated", true);
        context.getContentResolver().bulkInsert(WebcardioProvider.sessionsUri, new ContentValues[]{values});

        // The rebuilt session takes its id and updated flag from the stored row and its times from
        // the log.
        CloudSession session = sessions.getCloudSessions().get(0);
        assertEquals("42", session.id);
        assertEquals(T, session.connectTime);
        assertEquals(T + 127_000, session.disconnectTime);
        assertTrue(session.updated);
    }

    @Test
    public void rangesMergeOnlyWithLogsWithinTheMargin() {
        // One more than the margin keeps the first two ranges apart.
        long apart = PatchConfig.SESSION_MERGE_MARGIN + 1;
        sessions.aggregateSessions(T, T + 63_000);
        sessions.aggregateSessions(T + 63_000 + apart, T + 127_000);
        assertEquals(2, log().size());

        // A range inside a kept log changes nothing; one just before a log joins it.
        sessions.aggregateSessions(T + 1000, T + 2000);
        // T - 64000 to T - 1000 ends 1000 before the first log and joins it, giving T - 64000 to T
        // + 63000, while the range inside that log left no trace.
        sessions.aggregateSessions(T - 64_000, T - 1000);
        assertEquals("[" + (T - 64_000) + "-" + (T + 63_000) + ", " + (T + 63_000 + apart) + "-" + (T + 127_000) + "]",
                log().toString());
    }

    @Test
    public void sessionsBuiltTogetherGetDistinctIds() {
        // Two logged connections 59000 apart with no stored session rows, so both ids are made
        // during a single getCloudSessions call.
        DBManager.insertConnection(context, T, T + 1000);
        DBManager.insertConnection(context, T + 60_000, T + 61_000);
        List<CloudSession> built = sessions.getCloudSessions();
        // The list itself is the failure message, so a failing run shows both ids.
        assertTrue(built.toString(), !built.get(0).id.equals(built.get(1).id));
    }
}
