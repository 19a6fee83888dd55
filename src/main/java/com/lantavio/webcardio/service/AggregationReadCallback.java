/*
 * Decides, when a database read of raw packets returns, whether to hand them to the service for
 * saving as aggregated data or to report 203 to the caller. The integritCheckCall flag picks
 * between two paths. The normal path saves whenever enough packets arrived. The check path saves
 * only at Patch_status 4 or above, or when the first packet predates the stored check_time. State
 * is shared through preferences (aggregation_start_time, check_time, Patch_status) and the static
 * procedureCompleteInProgress flag.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.RawData;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.domain.interactor.DBInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.util.List;

class AggregationReadCallback implements DBInteractor.ResponseCallback {
    final WebcardioService service;
    final WebcardioService.ICallBack callback;

    AggregationReadCallback(WebcardioService service, WebcardioService.ICallBack callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onDataLoaded(List<RawData> rawDataList, int packetCount, long timeStamp, boolean integritCheckCall) {
        if (!integritCheckCall) {// ( data aggregation condition)
            // A null list or fewer packets than the patch minimum counts as not ready, and the
            // else branch records timeStamp as aggregation_start_time and reports 203.
            if (rawDataList != null && (packetCount >= PatchUtils.getMinRequiredCount())) {
                Log.info(WebcardioService.logTag, LogMessages.compose("aggregation", "complete", "from"), rawDataList.get(0), "to", rawDataList.get(rawDataList.size() - 1));
                // Saving goes ahead when a caller waits for the result or when no procedure
                // completion is running. With no callback during completion, the packets are left
                // unsaved and nothing is reported.
                if (callback != null || !WebcardioService.procedureCompleteInProgress)
                    service.saveAggregatedData(rawDataList, timeStamp, callback);
            } else {
                PreferencesManager.putLong(service, "aggregation_start_time", timeStamp);
                if (callback != null)
                    callback.onSuccess(203);
            }
        } else {// ( start of data aggregation condition check )
            // A check_time of -1 (never set) rules out the after-sync branch, and the -2 default
            // for Patch_status stays below the threshold of 4.
            long checkTime = PreferencesManager.getLong(service, "check_time", -1L);
            int patchState = PreferencesManager.getInt(service, "Patch_status", -2);
            Log.info(WebcardioService.logTag, "Check time->" + checkTime);
            if (rawDataList == null || !(packetCount >= PatchUtils.getMinRequiredCount())) {
                if (callback != null)
                    callback.onSuccess(203);
            } else {
                if (patchState >= 4) {
                    Log.info(WebcardioService.logTag, "Aggregation at procedure end");
                    service.saveAggregatedData(rawDataList, timeStamp, callback);
                } else if (checkTime != -1
                        && rawDataList.get(0).time < checkTime) { //   patch sync for missing pack
                    Log.info(WebcardioService.logTag, "Aggr after sync");
                    service.saveAggregatedData(rawDataList, timeStamp, callback);
                    // For example, with check_time 1000 and a first packet at 900, a timeStamp of
                    // 1200 saves and resets check_time to -1. A timeStamp of 950 saves but keeps
                    // 1000 for the next check.
                    if (timeStamp > checkTime) { // check_time reset condition
                        PreferencesManager.putLong(service, "check_time", -1L);
                    }
                } else {
                    if (callback != null)
                        callback.onSuccess(203);
                }
            }


        }
    }
}
