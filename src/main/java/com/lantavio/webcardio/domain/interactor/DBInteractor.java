/*
 * Contract for deleting raw data by list or by row index, with a callback that receives raw data
 * plus a sampling rate, an uncompressed time and a last-chunk flag.
 */
package com.lantavio.webcardio.domain.interactor;

import android.content.Context;

import com.lantavio.webcardio.common.models.RawData;

import java.util.List;

public interface DBInteractor {

    interface ResponseCallback {
        void onDataLoaded(List<RawData> rawDataList, int samplingRate, long unCompressedTime, boolean isLast);
    }

    void deleteData(Context context, List<RawData> rawDatas);

    void deleteData(Context context, long rowIndex);
}
