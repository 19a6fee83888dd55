/*
 * Turns the diary list into a request map, sends it through DiaryUploadRepository, and reports the
 * outcome asynchronously through the Retrofit callback. The caller's callback must not be null: it
 * is used at once, with no check.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.domain.interactor.DiaryUploadInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardion.network.api.retrofit.implementation.DiaryUploadRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.PatientDiaryReq;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads patient diary entries as symptoms keyed by their activity time, each with its symptom
 * and activity.
 */
public class DiaryUploadInteractorImpl implements DiaryUploadInteractor {
    private static final String TAG = DiaryUploadInteractorImpl.class.getSimpleName();

    public void uploadPatientDiaries(String token, final List<PatientDiary> patientDiaries, final ResponseCallback responseCallback) {
        // This runs before the request is built, with the same list instance that is later handed
        // to onDiariesUploaded.
        responseCallback.onDiariesFetched(patientDiaries);
        HashMap<String, String[]> symptoms = new HashMap<>();
        for (PatientDiary diary : patientDiaries) {
            // The map is keyed by activityTime, so entries sharing a time collapse to the last
            // one. onDiariesUploaded still receives the full list.
            symptoms.put(diary.activityTime, new String[]{diary.symptom, diary.activity});
        }
        new DiaryUploadRepository().uploadPatientDiaries(token, new PatientDiaryReq(symptoms), new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                int code = response.code();
                Log.info(TAG, "Response Code: " + code);
                // Only 200 counts as uploaded. Any other code, 201 or 204 included, goes to
                // onError as an IOException.
                if (code == HttpURLConnection.HTTP_OK) {
                    responseCallback.onDiariesUploaded(patientDiaries);
                } else {
                    responseCallback.onError(new IOException("Diary upload failed. Response Code :" + code));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Network and conversion failures pass the Throwable through unchanged.
                responseCallback.onError(t);
            }
        });
    }
}
