/*
 * Wraps content-provider access to the app's database: connection-log rows with connect and
 * disconnected times, raw packets keyed by time, compressed sample rows keyed by sample index, and
 * patient diary rows. Most members are static helpers that build selections, insert, delete or
 * return a Cursor the caller must close. Two background loaders gather one aggregation window and
 * report it through IDBCallback on the main thread. loadAggregationSamples collects 64 raw packets
 * spaced PatchConfig.timeDiff apart, and GetAggregationSamplesAsyncTask collects 15625 contiguous
 * samples from compressed rows. Both read shared static settings in PatchConfig, so those must be
 * set before either runs.
 */
package com.lantavio.webcardio.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.common.models.RawData;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.db.provider.DBHelper;
import com.lantavio.webcardio.db.provider.WebcardioProvider;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class DBManager
{
    public static void resetDatabase(Context context)
    {
        // A null context does nothing. Rows are first deleted through the resolver, and then the
        // tables are dropped and rebuilt directly on the helper's database.
        if (context != null)
        {
            context.getContentResolver().delete(WebcardioProvider.aggregationUri, null, null);
            context.getContentResolver().delete(WebcardioProvider.sessionsUri, null, null);
            context.getContentResolver().delete(WebcardioProvider.aggregationUri, null, null);
            context.getContentResolver().delete(WebcardioProvider.rawUri, null, null);
            context.getContentResolver().delete(WebcardioProvider.rawCompressedUri, null, null);
            context.getContentResolver().delete(WebcardioProvider.patientDiaryUri, null, null);

            DBHelper dbHelper = DBHelper.getInstance(context);
            try
            {
                SQLiteDatabase dbObj = dbHelper.getWritableDatabase();
                // The drop must come before onCreate, which rebuilds the schema on the same
                // handle; without the drop, onCreate would run against tables that already exist.
                DBHelper.dropAllTables(dbObj);
                dbHelper.onCreate(dbObj);
                dbObj.close();
            } catch (Exception e)
            {
                // A failure here is only logged and not rethrown. The resolver deletes above have
                // already taken effect by this point.
                Log.error("DB", "DB_DROP_FAILED....." + e.getMessage());
            }
        }
    }

    static final String logTag = "DBManager";
    /**
     * Returns the resolver's result unchanged; insertConnection treats a null result as a failed
     * insert.
     */
    public static Uri insertRow(Uri uri, Context context, ContentValues values)
    {
        ContentResolver resolver = context.getContentResolver();

        return resolver.insert(uri, values);
    }

    public static Cursor queryAggregationRows(Context context)
    {
        ContentResolver resolver = context.getContentResolver();

        // Reads the sessions URI with no selection and no sort order, so every row comes back in
        // whatever order the provider yields.
        return resolver.query(WebcardioProvider.sessionsUri, null, null, null, null);
    }

    public static Cursor queryConnectionLog(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        // Reads every connection-log row with no sort order passed; getLastAggregationTime relies
        // on the provider's default order when it takes the last row.
        return resolver.query(WebcardioProvider.aggregationUri, null, null, null, null);
    }

    /**
     * Returns -1 when the cursor is null or has no rows. Otherwise it returns the last row's
     * disconnected_time, turned into a sample index when compression is enabled.
     */
    public static long getLastAggregationTime(Context context)
    {

        long lastConnected = -1;
        Cursor cursor = queryConnectionLog(context);
        try
        {
            if (cursor != null && cursor.moveToLast())
            {
                lastConnected = cursor.getLong(cursor.getColumnIndex("disconnected_time"));
            if(PatchConfig.isCompressionEnabled){

                // Shifts the time by timeDiff, measures it from referenceEpoch, divides by the
                // sample duration and adds 1. For example, a time of 1500 with timeDiff 100, epoch
                // 1000 and duration 4 gives (1600 - 1000) / 4 + 1 = 151.
                lastConnected = (long) (((lastConnected + PatchConfig.timeDiff) - PatchConfig.referenceEpoch)/ PatchUtils.sampleDuration())+1;
            }

            }
        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        Log.info(logTag, "Last Aggregation Info: " + lastConnected);
        return lastConnected;
    }


    /**
     * Copies the database file into Webcardio/Log on external storage, named
     * contactName_connectionTime.sqlite. It returns false only when that directory cannot be
     * created. An unwritable storage root and any copy failure both still return true.
     */
    public static boolean exportDatabase(Context context, String contactName, String connectionTime)
    {
        File dbFile = context.getDatabasePath("gadgeontest.db");
        if (dbFile == null)
        {
            throw new IllegalArgumentException("couldn't file a data base with name gadgeontest.db");
        }
        FileChannel source = null;
        FileChannel destination = null;
        try
        {
            String directoryPath = (Environment.getExternalStorageDirectory() + "/Webcardio/Log");
            File exportDir = new File(directoryPath);
            if (!exportDir.exists())
            {
                Log.info(logTag, directoryPath + " doesn't exist exporting, creating...");

                // The directory is created before the writability check below, so it can exist
                // even when no file is written.
                boolean created = exportDir.mkdirs();
                if (!created)
                {
                    Log.info(logTag, "failed to create " + directoryPath);
                    Log.info(logTag, "export db request rejected");
                    return false;
                }
                else
                {
                    Log.info(logTag, "created " + directoryPath + " successfully");
                }
            }

            String outFileName;
            File file;

            if (Environment.getExternalStorageDirectory().canWrite())
            {
                outFileName = directoryPath + "/" + contactName + "_" + connectionTime + ".sqlite";
                file = new File(outFileName);
            }
            else
            {
                // Skips the copy entirely yet reports success to the caller.
                return true;
            }


            if (dbFile.exists())
            {
                source = new FileInputStream(dbFile).getChannel();
                destination = new FileOutputStream(file).getChannel();
                // A single transferFrom call from position 0 copies up to source.size() bytes from
                // the start of the database file.
                destination.transferFrom(source, 0, source.size());
                Log.info(logTag, " successfully exported db to " + outFileName);
            }
            else
            {
                Log.info(logTag, "db gadgeontest.db doesn't exist");
                // This exception is caught just below and only logged, so a missing database file
                // still ends in a true result.
                throw new IOException("db gadgeontest.db doesn't exist");
            }

        } catch (Exception e)
        {

            Log.info(logTag, " failed to export db" + e.toString());
        }
        finally
        {
            Utils.closeQuietly(source);
            // Both channels are released here on every path; either one may still be null if the
            // copy was never reached.
            Utils.closeQuietly(destination);
        }
        return true;
    }

    public static Cursor queryByDisconnectedTime(Context context, long disconnectTime)
    {
        ContentResolver resolver = context.getContentResolver();
        // The selection is built by string concatenation of the long value, with no selection
        // arguments.
        return resolver.query(WebcardioProvider.aggregationUri, null,
                "disconnected_time=" + disconnectTime, null, null);
    }

    public static int deleteByDisconnectedTime(Context context, long disconnectTime)
    {
        ContentResolver resolver = context.getContentResolver();
        // Returns the number of rows the provider reports as deleted; 0 means no row had that
        // disconnected_time.
        return resolver.delete(WebcardioProvider.aggregationUri,
                "disconnected_time=" + disconnectTime, null);
    }

    public static Cursor queryByConnectTime(Context context, long connected_time)
    {
        ContentResolver resolver = context.getContentResolver();
        return resolver.query(WebcardioProvider.aggregationUri, null,
                "connect_time=" + connected_time, null, null);
    }

    /**
     * Connection log rows that reach into the merge margin before a new range's start, earliest
     * start first. startTime is that start minus PatchConfig.SESSION_MERGE_MARGIN.
     */
    public static Cursor getConnectionLogsByStartTime(Context context, long startTime)
    {
        // A row matches when its interval overlaps [startTime, startTime + margin]. With margin 10
        // and a new range starting at 100, startTime is 90: a row spanning 80–95 matches, while
        // one spanning 101–120 does not.
        ContentResolver resolver = context.getContentResolver();
        return resolver.query(WebcardioProvider.aggregationUri, null,
                "disconnected_time>=? AND connect_time<=?",
                new String[]{String.valueOf(startTime), String.valueOf(startTime + PatchConfig.SESSION_MERGE_MARGIN)},
                "connect_time ASC");
    }

    /**
     * Connection log rows that reach into the merge margin after a new range's end, latest end
     * first. endTime is that end plus PatchConfig.SESSION_MERGE_MARGIN.
     */
    public static Cursor getConnectionLogsByEndTime(Context context, long endTime)
    {
        ContentResolver resolver = context.getContentResolver();
        // A row matches when its interval overlaps [endTime - margin, endTime]. With margin 10 and
        // a new range ending at 200, endTime is 210: a row spanning 205–250 matches, while one
        // spanning 150–199 does not.
        return resolver.query(WebcardioProvider.aggregationUri, null,
                "connect_time<=? AND disconnected_time>=?",
                new String[]{String.valueOf(endTime), String.valueOf(endTime - PatchConfig.SESSION_MERGE_MARGIN)},
                "disconnected_time DESC");
    }

    public static boolean insertConnection(Context context, long connectTime, long disconnectTime)
    {
        ContentValues values = new ContentValues();
        values.put("connect_time", connectTime);
        values.put("disconnected_time", disconnectTime);
        Uri insertedUri = insertRow(WebcardioProvider.aggregationUri, context, values);
        return insertedUri != null;
    }

    /**
     * ORs one time clause per packet, so times 5 and 6 become "time=5 OR time=6". The selection
     * grows with the list, and duplicate times simply repeat a clause.
     */
    public static void deleteRawData(Context context, List<RawData> data)
    {
        String selectionCriteria = null;
        for (RawData rawData : data)
        {
            if (selectionCriteria != null)
            {
                selectionCriteria += " OR time=" + rawData.time;
            }
            else
            {
                selectionCriteria = "time=" + rawData.time;
            }
        }

        // An empty list leaves the selection null, and nothing is deleted.
        if (selectionCriteria != null)
        {
            context.getContentResolver().delete(WebcardioProvider.rawUri, selectionCriteria, null);
        }
    }

    /**
     * Collects up to 64 packets whose times step by exactly PatchConfig.timeDiff and are later
     * than start. A start of -1 accepts whatever packet comes first. On a gap, the method discards
     * what it has gathered and jumps one full 64-packet window ahead.
     */
    public static void loadAggregationSamples(final long start, final Context context, final IDBCallback idbCallback)
    {
        final int PACKETS_TO_AGGREGATE = 64;
        // One-element arrays let the anonymous task write values that onPostExecute later reads.
        final boolean[] missingPktFound = {false};
        // While running, this holds the time of the last accepted packet. That is the value
        // onSuccess receives as start, not the time of the first packet.
        final long[] startTime = {-1};
        new AsyncTask<Void, Void, ArrayList<RawData>>()
        {
            @Override
            protected final ArrayList<RawData> doInBackground(Void... params)
            {
                ArrayList<RawData> pktLst = new ArrayList<>();
                long pktTime = start;
                long nextPktTime = pktTime;
                startTime[0] = pktTime;

                cycloop:
                while (pktLst.size() < PACKETS_TO_AGGREGATE)
                {
                    Log.debug(logTag," List size -> "+pktLst.size()+" First time -> "+startTime[0]);

                    // Reads at most 10 rows past the last examined time per query. The outer loop
                    // re-queries until 64 packets are held or no rows remain.
                    Cursor cursor = context.getContentResolver().query(WebcardioProvider.rawUri,
                            null, "time>" + pktTime, null,
                            "time ASC Limit 10");
                    try
                    {
                        if (cursor != null && cursor.moveToFirst())
                        {
                            do
                            {
                                if (pktLst.size() == PACKETS_TO_AGGREGATE)
                                {
                                    Log.info(logTag, PACKETS_TO_AGGREGATE + " consec pkts fnd");
                                    break cycloop;
                                }
                                RawData rawData = new RawData();
                                pktTime = cursor.getLong(cursor.getColumnIndex("time"));

                                // This only happens when start was -1, so the first row is
                                // accepted unconditionally.
                                if (startTime[0] == -1)
                                {
                                    startTime[0] = pktTime;
                                    rawData.time = pktTime;
                                    rawData.ch0Count = cursor.getShort(cursor.getColumnIndex("ch_0_count"));
                                    rawData.ch1Count = cursor.getShort(cursor.getColumnIndex("ch_1_count"));
                                    rawData.channel1Data = cursor.getBlob(cursor.getColumnIndex("ch_0_data"));
                                    rawData.channel0Data = cursor.getBlob(cursor.getColumnIndex("ch_1_data"));

                                    pktLst.add(rawData);
                                }
                                else if (startTime[0] + PatchConfig.timeDiff == pktTime)
                                {
                                    // The packet is exactly one timeDiff after the previous one,
                                    // so it extends the run.
                                    startTime[0] = pktTime;
                                    rawData.time = pktTime;
                                    rawData.ch0Count = cursor.getShort(cursor.getColumnIndex("ch_0_count"));
                                    rawData.ch1Count = cursor.getShort(cursor.getColumnIndex("ch_1_count"));
                                    rawData.channel1Data = cursor.getBlob(cursor.getColumnIndex("ch_0_data"));
                                    rawData.channel0Data = cursor.getBlob(cursor.getColumnIndex("ch_1_data"));
                                    pktLst.add(rawData);
                                }
                                else
                                {
                                    missingPktFound[0] = true;

                                    // Packet times are not consecutive: restart one full aggregation window later.
                                    Log.info(logTag, LogMessages.compose("fnd", "miss", "aggregation", "pkt"), pktTime);
                                    Log.info(logTag, "Aggr list->" + pktLst);
                                    pktLst.clear();
                                    // With start 1000 and timeDiff 10, a row at 1030 instead of
                                    // 1010 sets startTime to 1000 + 64 * 10 = 1640. The next query
                                    // then wants 1650 first. When nextPktTime is -1, the window is
                                    // based instead on this row's time minus timeDiff.
                                    nextPktTime = (nextPktTime == -1) ? cursor.getLong(cursor.getColumnIndex("time")) - PatchConfig.timeDiff : nextPktTime;

                                    startTime[0] = nextPktTime + PACKETS_TO_AGGREGATE * PatchConfig.timeDiff;
                                    pktTime = startTime[0];
                                    // Moving to the last row makes moveToNext fail, so the outer
                                    // loop re-queries from the new pktTime.
                                    cursor.moveToLast();

                                    Log.info(logTag, "jumping to next start" + pktTime);
                                    nextPktTime = pktTime;
                                }

                            } while (cursor.moveToNext());
                        }
                        else
                        {
                            // When no rows are left, the result is an empty list, not null.
                            // onPostExecute then calls onSuccess with count 0 and the original
                            // start.
                            pktLst.clear();
                            startTime[0] = start;
                            Log.info(logTag, PACKETS_TO_AGGREGATE + " consec pkts not found");
                            break cycloop;
                        }
                    } finally
                    {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                return pktLst;
            }

            @Override
            protected final void onPostExecute(final ArrayList<RawData> result)
            {
                super.onPostExecute(result);

                if (idbCallback != null)
                {
                    if (result != null)
                    {
                        Log.info(logTag, "Aggr List->" + result);
                        // The count passed here is the number of packets in the list.
                        idbCallback.onSuccess(result, result.size(), startTime[0], missingPktFound[0]);
                    }
                    else
                    {
                        Log.info(logTag, "List null error");
                        idbCallback.onError("Error");
                    }
                }

            }
        }.execute();
    }

    /**
     * Delivers a loader's result on the main thread; each loader decides what count and start
     * mean.
     */
    public interface IDBCallback
    {
        /**
         * For GetAggregationSamplesAsyncTask, count is the number of samples copied and start is
         * the index right after the last one copied.
         */
        void onSuccess(List<RawData> data, int count, long start, boolean missing);

        void onError(String msg);
    }

    /**
     * Gathers 15625 contiguous samples from compressed rows, starting at the sample index given as
     * pointer. A pointer of -1 aligns to the first block start at or after the stored data, where
     * block starts are 1, 15626, 31251 and so on. After a gap, it restarts at the next block
     * start.
     */
    public static class GetAggregationSamplesAsyncTask extends AsyncTask<Void, Void, ArrayList<RawData>>
    {
        private IDBCallback callback;
        /**
         * Only a weak reference is held, so the task does not keep the context alive. Once the
         * context has been collected, collectSamples returns null and onError is called.
         */
        private WeakReference<Context> contextRef;
        private long startIndex;
        private boolean missingDetected;
        /**
         * The running total of samples copied. It is read by onPostExecute after doInBackground
         * finishes.
         */
        private long sampleCount;
        /**
         * The index of the next sample to read. It is also passed to onSuccess as start.
         */
        private long nextPointer;


        public GetAggregationSamplesAsyncTask(Context context, long pointer, IDBCallback callback)
        {
            this.contextRef = new WeakReference<>(context);
            this.startIndex = pointer;
            this.callback = callback;
            sampleCount = 0;
        }

        @Override
        protected ArrayList<RawData> doInBackground(Void... params)
        {
            return collectSamples();
        }

        private ArrayList<RawData> collectSamples()
        {
            nextPointer = startIndex;
            sampleCount = 0;
            // The start of the block currently being filled; gaps advance it in steps of 15625.
            long nextAggregationPointer = startIndex;
            ArrayList<RawData> rawDataList = new ArrayList<>();
            boolean gapIdentified = false;

            Log.info("CH_FREQ", PatchConfig.channelFrequency);
            Log.info("REF_EPOCH", PatchConfig.referenceEpoch);
            Log.info("SAMPLE_DUR", PatchUtils.sampleDuration());

            while (sampleCount < 15625)
            {
                Context context = contextRef.get();
                // A missing context or an unset referenceEpoch (0) ends the task with a null list,
                // which leads to onError.
                if (context == null || PatchConfig.referenceEpoch == 0)
                {
                    Log.error(logTag, "Context: " + context + " Ref Epoch:" + PatchConfig.referenceEpoch);
                    return null;
                }
                // Fetches up to 10 rows, ordered by index, that still hold samples at or after
                // nextPointer, meaning rows whose end index+count lies past it.
                Cursor cursor = context.getContentResolver().query(WebcardioProvider.rawCompressedUri, null, "ch_0_sample_index+ch_0_count>" + nextPointer, null, "ch_0_sample_index ASC Limit 10");
                try
                {
                    if (cursor != null)
                    {
                        if (cursor.getCount() <= 0)
                        {
                            // Once no rows remain, a partial block is thrown away. The pointer
                            // returns to startIndex and the result is an empty list with count 0.
                            Log.info(logTag, "Exiting--->>Sample count: " + sampleCount);
                            //Aggregation can begin again from the start.
                            nextPointer = startIndex;
                            rawDataList.clear();
                            sampleCount = 0;
                            break;
                        }

                        cursor.moveToFirst();
                        if (nextPointer == -1)
                        {
                            // No start given: align the pointer to the first aggregation block of the stored data.
                            nextPointer = cursor.getLong(cursor.getColumnIndex("ch_0_sample_index"));
                            // If the first stored index is 20000, the do-while steps 1, 15626,
                            // 31251 and stops at 31251. An index of 15626 already satisfies the
                            // modulo test and is kept. The do-while always steps at least once, so
                            // an index of 0 maps to 15626.
                            if (nextPointer % 15625 != 1)
                            {
                                nextAggregationPointer = 1;
                                do
                                    nextAggregationPointer += 15625;
                                while (nextAggregationPointer < nextPointer);
                                nextPointer = nextAggregationPointer;
                                Log.info(logTag, "nextAggregationPointer : " + "WithIteration:" + nextAggregationPointer);
                                // Re-queries, so that the batch starts at the aligned pointer.
                                continue;
                            }
                            else
                            {
                                nextAggregationPointer = nextPointer;
                                Log.info(logTag, "nextAggregationPointer : " + "WithoutIteration:" + nextAggregationPointer);
                            }
                        }

                        // After a gap, the rows are checked to find one that reaches the new block
                        // start before collection resumes.
                        if (gapIdentified)
                        {
                            while (true)
                            {
                                long presentPointer = cursor.getLong(cursor.getColumnIndex("ch_0_sample_index"));
                                long presentSampleCount = cursor.getLong(cursor.getColumnIndex("ch_0_count"));

                                Log.info(logTag, "sampleIndex: " + presentPointer + ", channelCount: " + presentSampleCount);
                                // A row ending at or past the block start is enough to resume.
                                // Rows that actually start after it are then caught as a fresh gap
                                // in the loop below.
                                if (presentPointer == nextAggregationPointer || presentPointer + presentSampleCount >= nextAggregationPointer)
                                {
                                    nextPointer = nextAggregationPointer;
                                    gapIdentified = false;
                                    Log.info(logTag, "Next start identified ");
                                }
                                else // The block ends before the pointer, so look for the next start.
                                {
                                    // Pushes the block start in steps of 15625 until it is at or
                                    // past this row's first index.
                                    while (nextAggregationPointer < presentPointer)
                                        nextAggregationPointer += 15625;
                                    Log.info(logTag, "Another Missing...Jumping to:" + nextAggregationPointer);
                                    nextPointer = nextAggregationPointer;
                                    cursor.moveToLast(); // skip the rest of this batch
                                }

                                if (gapIdentified && cursor.moveToNext())
                                {
                                    continue;
                                }
                                break;
                            }
                            // If no row in this batch reached the block start, the next query
                            // starts from the advanced pointer.
                            if (gapIdentified)
                            {
                                Log.info(logTag, "Skip and continue");
                                continue;
                            }
                        }

                        do
                        {
                            // This local holds the row's own sample count and shadows the field;
                            // the running total is this.sampleCount.
                            long sampleCount = cursor.getLong(cursor.getColumnIndex("ch_0_count"));
                            long sampleIndex = cursor.getLong(cursor.getColumnIndex("ch_0_sample_index"));

                            Log.info(logTag, "Sample Details : [" + sampleIndex + "," + sampleCount + "]");

                            // The row starts past the next needed index, so samples are missing.
                            // If collection of block 1 stopped at 5001 and the next row starts at
                            // 6000, the block start moves to 15626 and the list and total are
                            // reset.
                            if (sampleIndex > nextPointer)
                            {
                                // Samples are missing: drop what was collected and restart at the next block after the gap.
                                missingDetected = true;
                                rawDataList.clear();
                                while (nextAggregationPointer < sampleIndex)
                                    nextAggregationPointer += 15625;

                                nextPointer = nextAggregationPointer;
                                Log.info(logTag, "Missing: Next Sample Index: " + nextAggregationPointer);
                                gapIdentified = true;
                                this.sampleCount = 0;
                                cursor.moveToLast(); // skip the rest of this batch
                            }
                            else if (sampleIndex == nextPointer || sampleIndex + sampleCount > nextPointer)//calculate which samples to aggregate.
                            {
                                // With nextPointer 15626 and a row at index 15600 holding 100
                                // samples, startOffset is 26. That gives leftOver 74, so 74
                                // samples are taken and nextPointer becomes 15700. Rows ending at
                                // or before nextPointer fail the condition and are skipped.
                                int startOffset = (int) (nextPointer - sampleIndex);
                                long start = sampleIndex + startOffset;
                                long leftOver = sampleCount - startOffset;
                                int fetchCount = 0;
                                // The take is capped so the total stops at exactly 15625. With
                                // 15600 already held and 100 left in the row, only 25 are taken.
                                if (this.sampleCount + leftOver >= 15625)
                                    fetchCount = 15625 - (int) this.sampleCount;
                                else
                                    fetchCount = (int) leftOver;

                                // Only the samples copied are added, so the total ends at 15625
                                // at most. That total is what onSuccess receives as count.
                                this.sampleCount += fetchCount;

                                nextPointer = start + fetchCount;
                                Log.info(logTag, new Object[]{(startOffset > 0 ? "Overlap" : "Continuous") + " [ SC:->" + this.sampleCount + ",NSI:->" + nextPointer + "]"});
                                byte[] ch0Data, ch1Data;
                                ch0Data = cursor.getBlob(cursor.getColumnIndex("ch_0_data"));
                                ch1Data = cursor.getBlob(cursor.getColumnIndex("ch_1_data"));

                                long epoch;
                                // The chunk that completes the block is stamped 63 timeDiff steps
                                // after the first chunk. That is the same span that 64 packets
                                // spaced timeDiff apart cover in loadAggregationSamples. Earlier
                                // chunks are timed from referenceEpoch plus their first index
                                // times the sample duration.
                                if (this.sampleCount >= 15625)
                                    epoch = rawDataList.get(0).time + 63 * PatchConfig.timeDiff;
                                else
                                    epoch = (long) (PatchConfig.referenceEpoch + start * PatchUtils.sampleDuration());

                                epoch = PatchUtils.toPatchTime(epoch);

                                RawData rawData = new RawData();
                                // Each sample takes 2 bytes, so offsets and lengths in the blobs
                                // are doubled.
                                byte[] ch0 = new byte[fetchCount * 2];
                                byte[] ch1 = new byte[fetchCount * 2];
                                System.arraycopy(ch0Data, 2 * startOffset, ch0, 0, fetchCount * 2);
                                // When channel 1 has no data, its array stays zero-filled at the
                                // same length.
                                if (ch1Data != null && ch1Data.length > 0)
                                {
                                    System.arraycopy(ch1Data, 2 * startOffset, ch1, 0, fetchCount * 2);


                                }
                                rawData.time = epoch;
                                rawData.ch0Count = (short) fetchCount;
                                rawData.ch1Count = (short) fetchCount;
                                rawData.channel1Data = ch0;
                                rawData.channel0Data = ch1;
                                rawDataList.add(rawData);

                            }

                            // Once the block is full, leaving the do-while also ends the outer
                            // loop, because the total is no longer below 15625.
                            if (this.sampleCount >= 15625)
                            {
                                Log.info(logTag, "Count reached:" + this.sampleCount);
                                break;
                            }
                        } while (cursor.moveToNext());
                    }
                } finally
                {
                    if (cursor != null)
                        cursor.close();
                }
            }
            return rawDataList;
        }

        @Override
        protected void onPostExecute(final ArrayList<RawData> result)
        {
            super.onPostExecute(result);

            if (callback != null)
            {
                if (result != null)
                {
                    Log.info(logTag, "Aggr List->" + result);
                    // A completed block starting at 1 reports count 15625 and start 15626, the
                    // index where the next block begins.
                    callback.onSuccess(result, (int) sampleCount, nextPointer, missingDetected);
                }
                else
                {
                    Log.info(logTag, "List null error");
                    callback.onError("Error");
                }
            }

        }
    }

    public static void deleteSamplesBefore(Context context, long rawDataIndex)
    {
        // Deletes only rows that end before rawDataIndex. With 15626, a row at 15500 holding 100
        // samples (end 15600) is deleted. A row at 15526 holding 100 samples ends exactly at 15626
        // and is kept.
        String selection = "ch_0_sample_index+ch_0_count<" + rawDataIndex;
        context.getContentResolver().delete(WebcardioProvider.rawCompressedUri, selection, null);
    }

    public static boolean insertDiary(Context context, PatientDiary activity)
    {
        // A null diary skips the insert and returns false.
        Uri uri = activity != null
                ? insertRow(WebcardioProvider.patientDiaryUri, context, diaryToValues(activity)) : null;
        return uri != null;
    }

    private static ContentValues diaryToValues(@NonNull PatientDiary activity)
    {
        ContentValues values = new ContentValues();
        values.put("activity_time", activity.activityTime);
        values.put("symptom", activity.symptom);
        values.put("activity", activity.activity);
        // The boolean is stored as 1 or 0; loadDiaries reads it back by comparing with 1.
        values.put("is_synced", activity.synced ? 1 : 0);
        return values;
    }

    /**
     * Deletes each diary matched by its activity time and sync flag together, so a row whose flag
     * has changed since loading is left in place.
     */
    public static boolean deleteDiaries(Context context, @NonNull List<PatientDiary> diaries)
    {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder;
        for (PatientDiary diary : diaries)
        {
            builder = ContentProviderOperation
                    .newDelete(WebcardioProvider.patientDiaryUri)
                    .withSelection("activity_time=? AND is_synced=?",
                            new String[]{String.valueOf(diary.activityTime),
                                    String.valueOf(diary.synced ? 1 : 0)});
            operations.add(builder.build());
        }
        // An empty list sends nothing to the provider and returns false.
        if (!operations.isEmpty())
        {
            Log.info(logTag,"Deleting diaries: " + diaries);
            try {
                // All deletes go to the provider in one applyBatch call under its authority
                // string. Either exception returns false.
                context.getContentResolver().applyBatch("com.wizmobi.lantavio.provider", operations);
                return true;
            } catch (RemoteException | OperationApplicationException e) {
                Log.error(logTag,"Batch Delete Failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
        Log.info(logTag,"Diary Deletion failed : " + operations.size());
        return false;
    }

    public static boolean hasNoUnsyncedDiaries(Context context)
    {
        try (Cursor cursor = context.getContentResolver()
                .query(WebcardioProvider.patientDiaryUri, null,
                        "is_synced=0",
                        null, "activity_time ASC "))
        {
            // A null cursor or no unsynced row both count as having nothing left to sync. The
            // cursor is closed by try-with-resources.
            return cursor == null || !cursor.moveToFirst();
        }
    }

    /**
     * Returns every diary row ordered by activity time, or an empty list when there are none.
     */
    public static List<PatientDiary> loadDiaries(Context context)
    {
        List<PatientDiary> diaries = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver()
                .query(WebcardioProvider.patientDiaryUri, null,
                        null, null, "activity_time ASC "))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    String activityTime = cursor.getString(cursor.getColumnIndex("activity_time"));
                    String activity = cursor.getString(cursor.getColumnIndex("activity"));
                    String symptom = cursor.getString(cursor.getColumnIndex("symptom"));
                    int synced = cursor.getInt(cursor.getColumnIndex("is_synced"));
                    PatientDiary diary = new PatientDiary(activityTime, symptom, activity);
                    // Only the value 1 counts as synced; any other stored value reads as unsynced.
                    diary.synced = synced == 1;
                    diaries.add(diary);
                } while (cursor.moveToNext());
            }
        }
        return diaries;
    }

    /**
     * Rewrites all four columns of each row matched by activity time alone, so rows that share a
     * time all receive the same values.
     */
    public static boolean updateDiaries(Context context, @NonNull List<PatientDiary> diaries)
    {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder;
        for (PatientDiary diary : diaries)
        {
            builder = ContentProviderOperation
                    .newUpdate(WebcardioProvider.patientDiaryUri)
                    .withValues(diaryToValues(diary))
                    .withSelection("activity_time=?",
                            new String[]{String.valueOf(diary.activityTime)});
            operations.add(builder.build());
        }
        try
        {
            // Unlike deleteDiaries, there is no emptiness check, so an empty list is still passed
            // to applyBatch.
            context.getContentResolver().applyBatch("com.wizmobi.lantavio.provider", operations);
            return true;
        } catch (RemoteException | OperationApplicationException e)
        {
            Log.error(logTag, "Batch Update Failed: " + e.getMessage() + ",List: " + diaries);
            e.printStackTrace();
        }
        return false;
    }
}
