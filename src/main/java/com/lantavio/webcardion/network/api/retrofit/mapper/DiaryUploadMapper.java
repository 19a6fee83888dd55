/*
 * Declares uploading a PatientDiaryReq for a device id. The Void Callback reports only success or
 * failure, with no body.
 */
package com.lantavio.webcardion.network.api.retrofit.mapper;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.PatientDiaryReq;

import retrofit2.Callback;

public interface DiaryUploadMapper {
    void uploadPatientDiaries(String deviceId, PatientDiaryReq patientDiaryReq, Callback<Void> callback);
}
