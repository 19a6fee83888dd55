/*
 * Sends a phone status report for a device to the server and reduces the outcome to a bare success
 * or error callback with no details. Only HTTP 200 counts as success; any other status and any
 * transport failure both call onError.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import com.lantavio.webcardio.domain.interactor.PhoneStatusUpdateInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardion.network.api.retrofit.implementation.PhoneStatusUpdateRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.PhoneStatus;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Responsible for updating the phone log status to server
 */
public class PhoneStatusUpdateInteractorImpl implements PhoneStatusUpdateInteractor {
    private static final String TAG = PhoneStatusUpdateInteractorImpl.class.getSimpleName();

    /**
     * {@inheritDoc }
     *
     * @param deviceId      - Device Id
     * @param phoneStatus   - Phone Status
     * @param responseCallback - Callback
     */
    @Override
    public void updateStatus(String deviceId,
                             PhoneStatus phoneStatus,
                             final ResponseCallback responseCallback) {

        PhoneStatusUpdateRepository repository = new PhoneStatusUpdateRepository();
        // The Void response type means no body is read; only the status code decides the result.
        repository.sendPhoneStatus(deviceId, phoneStatus, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                int responseCode = response.code();
                Log.debug(TAG, "Response Code: " + responseCode);
                // A different 2xx, for example 204, still goes to onError because the check is for
                // 200 exactly.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (responseCallback != null) {
                        responseCallback.onSuccess();
                    }
                } else {
                    if (responseCallback != null) {
                        responseCallback.onError();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // The throwable is logged only when a callback is present; with a null callback
                // the failure leaves no trace here.
                if (responseCallback != null) {
                    Log.debug(TAG, "Error: " + t);
                    responseCallback.onError();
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
