/*
 * Callback contract for fetching and uploading patient diaries, with a single error path that
 * takes a Throwable.
 */
package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardio.common.models.PatientDiary;

import java.util.List;

public interface DiaryUploadInteractor {

    interface ResponseCallback {
        void onDiariesFetched(List<PatientDiary> patientDiaries);

        void onDiariesUploaded(List<PatientDiary> patientDiaries);

        void onError(Throwable t);
    }
}
