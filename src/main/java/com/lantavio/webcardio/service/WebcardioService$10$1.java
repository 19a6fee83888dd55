package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.domain.interactor.DiaryUploadInteractor;
import com.lantavio.webcardio.logger.Log;

import java.util.List;

/**
 * Upload callback for diary entries read in WebcardioService$10. Local rows follow the server's
 * progress.
 */
class WebcardioService$10$1 implements DiaryUploadInteractor.ResponseCallback {
    final WebcardioService$10 this$1;

    WebcardioService$10$1(WebcardioService$10 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void onDiariesUploaded(List<PatientDiary> patientDiaryList) {
        Log.info(WebcardioService.logTag, "onSuccess: " + patientDiaryList);
        // Rows are deleted only after the server accepts them, so a failed upload leaves them to
        // be sent again.
        this$1.dbInteractor.deleteData(this$1.service, patientDiaryList);
        // A status of 4 or higher queues the procedure-complete job once the diaries are flushed.
        if (AppUtils.getPatchStatus(this$1.service) >= 4) {
            JobScheduleUtils.scheduleStartProcedureComplete(this$1.service);
        }
    }

    @Override
    public final void onDiariesFetched(List<PatientDiary> patientDiaryList) {
        Log.info(WebcardioService.logTag, "onSyncStarted: " + patientDiaryList);
        this$1.dbInteractor.updateData(this$1.service, patientDiaryList);
    }

    @Override
    public final void onError(Throwable error) {
        Log.error(WebcardioService.logTag, "onError: " + error.getMessage());
        // 180000 ms is 3 minutes until the next diary upload attempt.
        JobScheduleUtils.schedulePatientDiaryUploadWithDelay(this$1.service, 180000L);
    }
}
