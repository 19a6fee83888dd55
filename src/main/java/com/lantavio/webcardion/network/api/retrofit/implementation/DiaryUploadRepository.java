/*
 * Uploads a batch of patient diary entries with a token. The base constructor creates the service,
 * and each upload is enqueued without blocking the caller.
 */
package com.lantavio.webcardion.network.api.retrofit.implementation;

import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.retrofit.mapper.DiaryUploadMapper;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.PatientDiaryReq;
import com.lantavio.webcardion.network.api.retrofit.service.DiaryUploadService;

import retrofit2.Call;
import retrofit2.Callback;

public class DiaryUploadRepository extends BaseAPIRepository implements DiaryUploadMapper {

    private DiaryUploadService apiService;


    @Override
    protected void createService() {
        // Must complete before uploadPatientDiaries runs, which the base constructor guarantees by
        // calling it during construction.
        apiService = restAdapter.create(DiaryUploadService.class);
    }

    @Override
    public void uploadPatientDiaries(String token, PatientDiaryReq patientDiaryReq, Callback<Void> callback) {

        // With Callback<Void>, any reply body is discarded, so success or failure shows only
        // through the Response status or onFailure.
        Call<Void> call =
                apiService.uploadPatientDiaries(getHostUrl(), token, patientDiaryReq);

        call.enqueue(callback);

    }

    @Override
    public String getHostUrl() {
        return APIUtils.getBaseUrl();
    }
}
