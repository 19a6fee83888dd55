/*
 * Registers a recording device with the server without a session token, building one RegDevice
 * request from patient and procedure details and sending it through RegDeviceRepository. The reply
 * is read from the body or, when that is empty, parsed from the error body with Gson, then routed
 * by HTTP status and by the server's own code. Status 200 goes to onResponse, code 708 to
 * onFailure, code 716 to onSuccess, and other codes are retried. Transport failures, unreadable
 * replies and exhausted retries end in onError with "Network Error".
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lantavio.webcardio.domain.interactor.OfflineRegisterDeviceInteractor;
import com.lantavio.webcardio.domain.interactor.model.PatientInfo;
import com.lantavio.webcardio.domain.interactor.model.ProcedureInfo;
import com.lantavio.webcardion.network.api.model.RegDeviceResponse;
import com.lantavio.webcardion.network.api.retrofit.implementation.RegDeviceRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.RegDevice;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Responsible for offline registration of device which is implements the OfflineRegisterDeviceInteractor.
 * complete offline registration
 */
public class OfflineRegisterDeviceInteractorImpl implements OfflineRegisterDeviceInteractor {
    /**
     * Counts retries across every execute call on this instance, since each callback reads the
     * same field and it is only ever incremented here.
     */
    private int retryCount = 0; // No of retry count if there is any server error

    /**
     * {@inheritDoc }
     *
     * @param patientInfo - Patient info
     * @param procedureInfo -  Procedure info
     * @param callback - Callback
     */
    public void execute(final PatientInfo patientInfo,
                        ProcedureInfo procedureInfo,
                        final ResponseCallback callback) {

        RegDeviceRepository repository = new RegDeviceRepository();
        // create request with patient info and procedure info
        RegDevice regDevice = new RegDevice();
        regDevice.deviceId = procedureInfo.deviceId;
        regDevice.weight = patientInfo.weight;
        regDevice.height = patientInfo.height;
        regDevice.age = patientInfo.age;
        regDevice.duration = procedureInfo.procedureDuration;
        regDevice.sex = patientInfo.sex;
        regDevice.hospitalRecordId = patientInfo.hospitalRecordId;
        // Phone numbers and doctor email are copied only when non-empty, so an empty or null value
        // leaves the request's own default in place.
        if (!TextUtils.isEmpty(patientInfo.patientPhone)) {
            regDevice.patientPhone = patientInfo.patientPhone;
        }
        if (!TextUtils.isEmpty(patientInfo.doctorEmail)) {
            regDevice.doctorEmail = patientInfo.doctorEmail;
        }
        if (!TextUtils.isEmpty(patientInfo.alternatePatientPhone)) {
            regDevice.alternatePatientPhone = patientInfo.alternatePatientPhone;
        }
        regDevice.doctorName = patientInfo.doctorName;
        regDevice.firmwareVersion = procedureInfo.firmwareVersion;
        regDevice.appVersionName = procedureInfo.appVersion;
        regDevice.phoneDetails = procedureInfo.phoneDetails;
        regDevice.samplingFrequency = procedureInfo.samplingFrequency;
        regDevice.duration = procedureInfo.procedureDuration;
        regDevice.syncInterval = procedureInfo.sleepDuration;
        regDevice.procedureStartTime = procedureInfo.procedureStartTime;
        regDevice.channelCount = procedureInfo.channelCount;
        regDevice.isRecoveryMode = procedureInfo.isRecovery;
        regDevice.verifiedPhone = procedureInfo.verifiedPhone;
        regDevice.timeZone = procedureInfo.timeZone;
        regDevice.language = procedureInfo.language;

        //send the request to registerDeviceOffline method
        repository.registerDeviceOffline(regDevice, new Callback<RegDeviceResponse>() {
            @Override
            public void onResponse(@NonNull Call<RegDeviceResponse> call, @NonNull Response<RegDeviceResponse> response) {
                int resCode = response.code();
                RegDeviceResponse resp = response.body();
                // if response body is null try to parse error body from server
                if (resp == null) {
                    // On a non-2xx status Retrofit leaves body() null, so the server's JSON error
                    // is read from the error body to get its code; a read or parse failure ends
                    // the call with "Network Error".
                    try {
                        String responseBody = response.errorBody().string();
                        Gson gson = new Gson();
                        resp = gson.fromJson(responseBody, RegDeviceResponse.class);
                    } catch (JsonParseException | IOException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError("Network Error");
                        }
                        return;
                    }
                }
                // With status 200 the parsed response is passed on as is, whatever its code field
                // holds.
                if (resCode == HttpURLConnection.HTTP_OK) {
                    if (callback != null) {
                        callback.onResponse(resp);
                    }
                } else {
                    // A null here, for example from an empty error body that Gson turns into null,
                    // reports "Network Error".
                    if (resp != null) {
                        // 708 and 716 are decided by the server code, not the HTTP status: 708
                        // reports onFailure and 716 reports onSuccess even though the status was
                        // not 200.
                        switch (resp.getCode()) {
                            case 708:
                                if (callback != null) {
                                    resp.getReason();
                                    callback.onFailure();
                                }
                                break;
                            case 716:
                                if (callback != null) {
                                    resp.getReason();
                                    callback.onSuccess();
                                }
                                break;
                            default:
                                retryCount++;
                                // The counter is incremented before the check, so on a fresh
                                // instance the first three such errors are retried (counts 1, 2,
                                // 3) and the fourth reports "Network Error".
                                if(retryCount <= 3) {
                                    // The clone is enqueued with this same callback, so the
                                    // retry's reply goes through the same checks and counter; the
                                    // original call is then cancelled.
                                    call.clone().enqueue(this);
                                    call.cancel();
                                }else {
                                    if (callback != null) {
                                        callback.onError("Network Error");
                                    }
                                }

                                break;
                        }
                    } else if (callback != null) {
                        callback.onError("Network Error");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<RegDeviceResponse> call, @NonNull Throwable t) {
                // A transport failure is not retried, unlike a server error code.
                call.cancel();
                if (callback != null) {
                    callback.onError("Network Error");
                }
            }
        });
    }


    /**
     * {@inheritDoc }
     */
    @Override
    public int getRequestId() {
        return 0;
    }
}
