/*
 * Builds a RegDevice request from patient and procedure details and sends it with the procedure's
 * token through RegDeviceRepository. The Retrofit callback reads the reply from the body or, when
 * that is empty, from the error body via Gson, then picks an outcome. A 200 returns after a
 * getRequestId call. Each failure path picks a message, either a string resource id or a server
 * reason, and hands it with the callback to one of the two updateErrorMsg overloads.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import com.lantavio.webcardio.domain.interactor.RegisterDeviceInteractor;
import com.lantavio.webcardio.domain.interactor.model.PatientInfo;
import com.lantavio.webcardio.domain.interactor.model.ProcedureInfo;
import com.lantavio.webcardio.resources.R;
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
 * Responsible for registering the device which is implements the RegisterDeviceInteractor.
 * complete device register api request.
 */
public class RegisterDeviceInteractorImpl implements RegisterDeviceInteractor {

    /**
     * {@link RegisterDeviceInteractor}
     *
     * @param patientInfo   - Patient info
     * @param procedureInfo - Procedure info
     * @param callback      - Callback
     */
    @Override
    public void execute(PatientInfo patientInfo,
                        ProcedureInfo procedureInfo,
                        final ResponseCallback callback) {

        // The token is passed separately to registerDevice rather than set on the request object.
        String token = procedureInfo.token;
        RegDeviceRepository repository = new RegDeviceRepository();
        final RegDevice regDevice = new RegDevice();
        // Unlike the offline request, this one carries no contact, doctor, start time, channel
        // count, recovery, phone verification, time zone or language fields, only device, body
        // metrics, versions and sampling settings.
        regDevice.deviceId = procedureInfo.deviceId;
        regDevice.weight = patientInfo.weight;
        regDevice.height = patientInfo.height;
        regDevice.age = patientInfo.age;
        regDevice.duration = procedureInfo.procedureDuration;
        regDevice.sex = patientInfo.sex;
        regDevice.hospitalRecordId = patientInfo.hospitalRecordId;
        regDevice.firmwareVersion = procedureInfo.firmwareVersion;
        regDevice.appVersionName = procedureInfo.appVersion;
        regDevice.phoneDetails = procedureInfo.phoneDetails;
        regDevice.samplingFrequency = procedureInfo.samplingFrequency;
        regDevice.duration = procedureInfo.procedureDuration;
        regDevice.syncInterval = procedureInfo.sleepDuration;


        Callback<RegDeviceResponse> retrofitCallback = new Callback<RegDeviceResponse>() {
            @Override
            public void onResponse(
                    Call<RegDeviceResponse> call,
                    Response<RegDeviceResponse> response) {

                int responseCode = response.code();
                RegDeviceResponse responseData = response.body();

                if (responseData == null) {
                    // A non-2xx reply leaves body() null, so the server's JSON error is parsed
                    // from the error body; a read failure and a parse failure both map to the
                    // malformatted-response message.
                    try {
                        String responseBody = response.errorBody().string();
                        Gson gson = new Gson();
                        responseData = gson.fromJson(responseBody, RegDeviceResponse.class);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        updateErrorMsg(callback, R.string.msg_device_registration_failed_malformatted_response);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        updateErrorMsg(callback, R.string.msg_device_registration_failed_malformatted_response);
                        return;
                    }
                }

                // regDevice is final and always non-null, so with a callback present this branch
                // returns early; either way getRequestId is the only call made.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // the callback is not notified on success
                    if (callback != null && regDevice != null) {
                        getRequestId();
                        return;
                    }
                    getRequestId();
                } else {
                    System.out.println("s"+responseData);
                    if (responseData != null) {
                        // Server code 708 gets the invalid-patch resource; every other code uses
                        // the server's reason text, or "unknown error" when the reason is missing.
                        if (responseData.getCode() != 708) {
                            String msg = responseData.getReason();
                            if (msg == null) {
                                msg = "unknown error";
                            }
                            updateErrorMsg(callback, msg);
                        } else {
                            updateErrorMsg(callback, R.string.msg_device_registration_failed_invalid_patch);
                        }
                    } else {
                        // Reached when the error body was empty, since Gson turns empty input into
                        // null.
                        updateErrorMsg(callback, R.string.msg_empty_respose_received_from_server);
                    }
                }
            }

            @Override
            public void onFailure(Call<RegDeviceResponse> call, Throwable t) {
                // A transport failure, with no HTTP response, maps to the network-error resource.
                updateErrorMsg(callback, R.string.msg_network_error_while_communicating_with_server);
            }
        };

        repository.registerDevice(regDevice, retrofitCallback, token);
    }

    /**
     * Handles a registration error; the message is not passed on to the callback.
     *
     * @param callback - Callback
     * @param msgRsId  - Error Message Resource ID
     */
    private void updateErrorMsg(ResponseCallback callback, int msgRsId) {
        // Paired with the String overload below so callers can pass either a resource id or server
        // text; both share the same null-callback check.
        if (callback != null) {
            getRequestId();
        }
    }

    /**
     * Handles a registration error; the message is not passed on to the callback.
     *
     * @param callback - Callback
     * @param msg      - Message
     */
    private void updateErrorMsg(ResponseCallback callback, String msg) {
        // Called only with a server reason or "unknown error", never with null, because the caller
        // substitutes the default first.
        if (callback != null) {
            getRequestId();
        }
    }


    /**
     * {@inheritDoc }
     *
     * @return RequestId
     */
    @Override
    public int getRequestId() {
        return 0;
    }
}
