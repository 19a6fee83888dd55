package com.lantavio.webcardio.service;

import android.content.Context;
import android.database.Cursor;

import com.lantavio.webcardio.common.models.CloudSession;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.db.DBManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class handles session information.
 * <p>
 * This class disseminates session info based on following sources
 * <ul>
 * <li>Connection Log table</li>
 * <li>Aggregation Log table</li>
 * </ul>
 */
class SessionHelper {

    private static final String TAG = SessionHelper.class.getSimpleName();

    final Context context;

    SessionHelper(Context context) {
        this.context = context;
    }

    /**
     * Fetch the start time, end time from connection_log affect aggregation log information.
     *
     * @return List of cloud sessions.
     */
    public final List<CloudSession> getCloudSessions() {
        // Aggregation rows are paired with connection rows by position, not by time, so the nth
        // aggregation row updates the nth session.
        List<CloudSession> cloudSessions = new ArrayList<>();

        try (Cursor cursor = DBManager.queryConnectionLog(context)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long startTime = cursor.getLong(cursor.getColumnIndex("connect_time"));
                    long endTime = cursor.getLong(cursor.getColumnIndex("disconnected_time"));

                    // Each session starts with the current time in milliseconds plus its position
                    // as its id, so sessions built in one millisecond differ. A
                    // paired aggregation row replaces that id.
                    CloudSession cloudSession = new CloudSession(String.valueOf(System.currentTimeMillis() + cloudSessions.size()), startTime, endTime);
                    cloudSessions.add(cloudSession);
                    Log.info(TAG, LogMessages.compose("creating", "cloud session"), cloudSession);
                } while (cursor.moveToNext());
            }
        }

        try (Cursor cursor = DBManager.queryAggregationRows(context)) {
            // With no connection sessions the aggregation cursor is not read, and the result is
            // empty.
            if (cloudSessions.size() > 0 && cursor.moveToFirst()) {
                int index = 0;
                do {
                    String processedSessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                    long startTime = cursor.getLong(cursor.getColumnIndex("connect_time"));
                    long endTime = cursor.getLong(cursor.getColumnIndex("disconnected_time"));
                    int isUpdated = cursor.getInt(cursor.getColumnIndex("is_updated"));
                    if (cloudSessions.size() > index) {
                        CloudSession cloudSession = cloudSessions.get(index);
                        cloudSession.id = processedSessionId;
                        // Equal times keep the existing flag unless the row is marked 1, and
                        // differing times clear it.
                        if (startTime == cloudSession.connectTime && endTime == cloudSession.disconnectTime) {
                            if (isUpdated == 1)
                                cloudSession.updated = true;
                        } else {
                            cloudSession.updated = false;
                        }
                        Log.info(TAG, LogMessages.compose("log", "cloud session"), cloudSession);
                    } else {
                        // Aggregation rows beyond the connection count become sessions with times
                        // 0 and 0.
                        CloudSession cloudSession = new CloudSession(processedSessionId, 0, 0);
                        cloudSessions.add(cloudSession);
                        Log.info(TAG, LogMessages.compose("log", "cloud session"), cloudSession);
                    }
                    index++;
                } while (cursor.moveToNext());
            }

            Log.info(TAG, cloudSessions.toString());
        }
        return cloudSessions;
    }

    /**
     * Aggregate all connection session success between patch and device.
     *
     * @param start_time First connection session start time.
     * @param end_time   Last connection session end time.
     * @return true If aggregation successful, false otherwise.
     */
    final boolean aggregateSessions(long start_time, long end_time) {
        //See if entries with same time range exists
        boolean isEntryUpdated = false;
        Log.debug(TAG, LogMessages.compose("atmpting", "to", "add", "aggregation", "log"), "strt", start_time, "end", end_time);

        Log.info("JULY12TH", "Aggregation Start Time :" + start_time);
        Log.info("JULY12TH", "Aggregation End Time :" + end_time);

        //Find entries around the start_time
        try (Cursor dbCursor = DBManager.getConnectionLogsByStartTime(context, start_time - PatchConfig.SESSION_MERGE_MARGIN)) {
            // start_time moves to the connect_time of the first row returned for start_time minus
            // SESSION_MERGE_MARGIN, which widens the range.
            if (null != dbCursor && dbCursor.moveToFirst()) {
                //Found the older entry, Update start time to its value
                start_time = dbCursor.getLong(dbCursor.getColumnIndex("connect_time"));
                Log.info("JULY12TH", "New StartTime :" + start_time);
            }
        }

        // end_time likewise takes the disconnected_time of the first row returned for end_time
        // plus the margin.
        try (Cursor dbCursor = DBManager.getConnectionLogsByEndTime(context, end_time + PatchConfig.SESSION_MERGE_MARGIN)) {
            if (null != dbCursor && dbCursor.moveToFirst()) {
                //Found the older entry, Update end time to newest value
                end_time = dbCursor.getLong(dbCursor.getColumnIndex("disconnected_time"));
                Log.info("JULY12TH", "New End Time :" + end_time);
                isEntryUpdated = true;
            }
        }
        // Logs are deleted only when end_time was replaced, and they are matched by the new
        // end_time. A changed start_time alone deletes nothing.
        if (isEntryUpdated) {
            int noOfEntriesDeleted = DBManager.deleteByDisconnectedTime(context, end_time);
            Log.info("JULY12TH", "Deleted Count :" + noOfEntriesDeleted);
        }

        Log.debug(TAG, LogMessages.compose("add", "to", "aggregation", "log"), "strt", start_time, "end", end_time);
        // The stored row uses the widened range, and its result is returned as the outcome.
        return DBManager.insertConnection(context, start_time, end_time);
    }
}
