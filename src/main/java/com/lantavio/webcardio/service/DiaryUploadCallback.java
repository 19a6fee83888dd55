/*
 * Finishes the diary upload started in DiaryReadCallback and reaches the service and database
 * interactor through that callback's fields. Fetched diaries are written back with updateData, and
 * uploaded ones are deleted. Any error retries the upload after three minutes.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.domain.interactor.DiaryUploadInteractor;
import com.lantavio.webcardio.logger.Log;

import java.util.List;

/**
 * Upload callback for diary entries read in DiaryReadCallback. Local rows follow the server's
 * progress.
 */
class DiaryUploadCallback implements DiaryUploadInteractor.ResponseCallback {
    final DiaryReadCallback readCallback;

    DiaryUploadCallback(DiaryReadCallback readCallback) {
        this.readCallback = readCallback;
    }

    @Override
    public final void onDiariesUploaded(List<PatientDiary> patientDiaryList) {
        Log.info(WebcardioService.logTag, "onSuccess: " + patientDiaryList);
        readCallback.dbInteractor.deleteData(readCallback.service, patientDiaryList);
        // Only at patch status 4 or higher does a finished diary upload queue the
        // procedure-complete job. Below 4, the rows are just deleted.
        if (AppUtils.getPatchStatus(readCallback.service) >= 4) {
            JobScheduleUtils.scheduleStartProcedureComplete(readCallback.service);
        }
    }

    @Override
    public final void onDiariesFetched(List<PatientDiary> patientDiaryList) {
        Log.info(WebcardioService.logTag, "onSyncStarted: " + patientDiaryList);
        // The rows are updated, not deleted; only onDiariesUploaded removes rows.
        readCallback.dbInteractor.updateData(readCallback.service, patientDiaryList);
    }

    @Override
    public final void onError(Throwable error) {
        Log.error(WebcardioService.logTag, "onError: " + error.getMessage());
        JobScheduleUtils.schedulePatientDiaryUploadWithDelay(readCallback.service, 180000L);
    }
}
