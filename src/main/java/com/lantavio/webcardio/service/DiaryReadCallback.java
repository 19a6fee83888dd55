/*
 * Receives the diary rows read from the local database and passes them to the diary upload with
 * the session token from buildProcedureInfo. DiaryUploadCallback then uses this object's service
 * and dbInteractor to update or delete those same rows.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.domain.interactor.SqLiteInteractor;
import com.lantavio.webcardio.domain.interactor.interactorimpl.DiaryDbInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.DiaryUploadInteractorImpl;
import com.lantavio.webcardio.logger.Log;

import java.util.List;

class DiaryReadCallback implements SqLiteInteractor.CallBack {
    final WebcardioService service;
    final DiaryDbInteractorImpl dbInteractor;

    DiaryReadCallback(WebcardioService service, DiaryDbInteractorImpl dbInteractor) {
        this.service = service;
        this.dbInteractor = dbInteractor;
    }

    @Override
    public final void onSuccess(Object object) {
        // The read result is cast without a check, so the database read must deliver a list of
        // PatientDiary.
        List<PatientDiary> diaryList = (List) object;
        new DiaryUploadInteractorImpl().uploadPatientDiaries(service.buildProcedureInfo().sessionToken, diaryList, new DiaryUploadCallback(this));
    }

    @Override
    public final void onError(Throwable error) {
        Log.error(WebcardioService.logTag, "onFailure: " + error.getMessage());
        // A read failure retries the whole diary upload after three minutes (180000 ms).
        JobScheduleUtils.schedulePatientDiaryUploadWithDelay(service, 180000L);
    }
}
