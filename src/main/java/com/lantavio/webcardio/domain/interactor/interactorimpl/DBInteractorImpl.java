/*
 * Stores patch packets in a local database and reads or deletes them through DBManager.
 * PatchConfig.isCompressionEnabled chooses between a compressed and an uncompressed row layout.
 * Inserts pick the content URI and columns from that flag, and reads pick the loading path from
 * it. Results reach the caller's ResponseCallback through onDataLoaded. Writing and reading
 * therefore follow the same mode only while the flag keeps its value between them.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.RawData;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.db.DBManager;
import com.lantavio.webcardio.db.provider.WebcardioProvider;
import com.lantavio.webcardio.domain.interactor.DBInteractor;

import java.util.List;

public class DBInteractorImpl implements DBInteractor {
    private ResponseCallback callback;

    public void insertToLocalDB(Context mContext, PacketData mPacketData, ResponseCallback callback) {
        // A null context or packet skips the insert without any report.
        if (mContext != null && mPacketData != null) {
            ContentValues contentValues = new ContentValues();
            if (PatchConfig.isCompressionEnabled) {
                // The compressed layout stores per-channel sample indexes and no time column; the
                // uncompressed layout below stores time instead of indexes.
                contentValues.put("ch_0_sample_index", mPacketData.getCh0SampleIndex());
                contentValues.put("ch_1_sample_index", mPacketData.getCh1SampleIndex());
                contentValues.put("ch_0_count", mPacketData.getCh0Count());
                contentValues.put("ch_1_count", mPacketData.getCh1Count());
                contentValues.put("ch_0_data", mPacketData.getChannel0Data());
                contentValues.put("ch_1_data", mPacketData.getChannel1Data());
                DBManager.insertRow(WebcardioProvider.rawCompressedUri, mContext, contentValues);
            } else {
                contentValues.put("time", mPacketData.getTime());
                contentValues.put("ch_0_count", mPacketData.getCh0Count());
                contentValues.put("ch_1_count", mPacketData.getCh1Count());
                contentValues.put("ch_0_data", mPacketData.getChannel0Data());
                contentValues.put("ch_1_data", mPacketData.getChannel1Data());
                DBManager.insertRow(WebcardioProvider.rawUri, mContext, contentValues);
            }
        }
    }

    public void readFromLocalDB(Context context, long time, ResponseCallback callback) {
        // Branches on the same flag as insertToLocalDB. A failed load is reported as an empty
        // read from time. With a null callback, loaded rows are dropped.
        if (PatchConfig.isCompressionEnabled) {
            // The compressed path builds a DBManager task and starts it with execute(). Results
            // come back through the IDBCallback rather than as a return value.
            new DBManager.GetAggregationSamplesAsyncTask(context, time, new DBManager.IDBCallback() {
                @Override
                public void onSuccess(List<RawData> mRawPacketData, int totalCount, long rowIndex, boolean isPending) {
                    if (callback != null) {
                        callback.onDataLoaded(mRawPacketData, totalCount, rowIndex, isPending);
                    }
                }

                @Override
                public void onError(String errorString) {
                    if (callback != null) {
                        callback.onDataLoaded(null, 0, time, false);
                    }
                }
            }).execute();
        } else {
            // The uncompressed path calls the static loader with the same time and callback shape,
            // so both branches report through onDataLoaded in the same way.
            DBManager.loadAggregationSamples(time, context, new DBManager.IDBCallback() {
                @Override
                public void onSuccess(List<RawData> mRawPacketData, int totalCount, long rowIndex, boolean isPending) {
                    if (callback != null) {
                        callback.onDataLoaded(mRawPacketData, totalCount, rowIndex, isPending);
                    }
                }

                @Override
                public void onError(String errorString) {
                    if (callback != null) {
                        callback.onDataLoaded(null, 0, time, false);
                    }
                }
            });
        }
    }

    @Override
    public void deleteData(Context context, List<RawData> rawDatas) {
        // Removes exactly the rows passed in, whereas the overload below removes by a row-index
        // bound.
        Log.e("Inside", "Delete Set");
        DBManager.deleteRawData(context, rawDatas);
    }

    @Override
    public void deleteData(Context context, long rowIndex) {
        // The bound goes to DBManager.deleteSamplesBefore, which decides whether the row at
        // rowIndex itself is removed.
        Log.e("Delete", "Delete samples less than " + rowIndex);
        DBManager.deleteSamplesBefore(context, rowIndex);
    }

}
