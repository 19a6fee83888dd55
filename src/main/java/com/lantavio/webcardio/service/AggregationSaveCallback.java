/*
 * Continues the aggregation once the aggregated data has been stored. It merges the session
 * records spanning the saved packets and, on success, records progress, deletes the source rows
 * and asks the service to write the session file. The optional caller callback learns the outcome
 * either through saveSessionFile or as failure code 201 from onSuccess or onError. The list,
 * timestamp and callback captured at construction drive every step.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.RawData;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.domain.interactor.CloudSyncInteractor;
import com.lantavio.webcardio.domain.interactor.interactorimpl.DBInteractorImpl;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.util.List;

class AggregationSaveCallback implements CloudSyncInteractor.ResponseCallback {
    final WebcardioService service;
    final List<RawData> list;
    final long time;
    final WebcardioService.ICallBack callback;

    AggregationSaveCallback(WebcardioService service, List<RawData> list, long time, WebcardioService.ICallBack callback) {
        this.service = service;
        this.list = list;
        this.time = time;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        Log.info(WebcardioService.logTag, LogMessages.compose("saving", "aggregation", "to", "file", "complete"), System.currentTimeMillis());
        boolean isDBOperationSuccess = false;
        // With a null or empty list nothing happens, and the callback is never told.
        if (list != null && list.size() > 0) {
            List<RawData> data = list;
            // The session range runs from the first packet's time to the last packet's time, so
            // the list must be in time order for the range to cover it.
            isDBOperationSuccess = service.sessionHelper.aggregateSessions(data.get(0).time, data.get(data.size() - 1).time);
            Log.info(WebcardioService.logTag, "isDBOperationSuccess" + isDBOperationSuccess);
            if (isDBOperationSuccess) {
                // Only after the DB step succeeds is aggregation_start_time advanced to this
                // batch's time and saved_pkt_count bumped by one, for example from 4 to 5.
                PreferencesManager.putLong(service, "aggregation_start_time", time);
                // Increase saved aggregated packet count
                int count = PreferencesManager.getInt(service, "saved_pkt_count", 0);
                PreferencesManager.putInt(service, "saved_pkt_count", count + 1);
                // Compressed mode deletes by timestamp, and otherwise the exact packets in list
                // are deleted.
                if (PatchConfig.isCompressionEnabled) {
                    new DBInteractorImpl().deleteData(service, time);
                } else {
                    new DBInteractorImpl().deleteData(service, list);
                }
            }
            // isAggregationReady runs even when the DB step failed. Either failure reports 201.
            boolean isSaveToFileRequired = service.isAggregationReady();
            if (isSaveToFileRequired && isDBOperationSuccess) {
                // Same gate as in AggregationReadCallback: a waiting caller, or no procedure
                // completion in progress.
                if (callback != null || !WebcardioService.procedureCompleteInProgress)
                    service.saveSessionFile(time, callback);
            } else {
                Log.info(WebcardioService.logTag, LogMessages.compose("err", "saving", "session", "to", "file", "fail"));
                if (callback != null)
                    callback.onFailure(201);
            }
        }
    }

    @Override
    public void onError(String error) {
        // A failed save skips session merging and deletion entirely, so the raw rows stay in the
        // database.
        Log.info(WebcardioService.logTag, LogMessages.compose("err", "saving", "aggregation", "to", "file"), error);
        if (callback != null)
            callback.onFailure(201);
    }
}
