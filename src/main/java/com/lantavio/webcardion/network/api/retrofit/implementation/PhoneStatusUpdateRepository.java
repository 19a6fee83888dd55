/*
 * Reports the phone's status to the cloud API with a token. The base constructor creates the
 * service, and each report is enqueued so the caller never blocks.
 */
package com.lantavio.webcardion.network.api.retrofit.implementation;

import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.retrofit.mapper.PhoneStatusUpdateMapper;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.PhoneStatus;
import com.lantavio.webcardion.network.api.retrofit.service.PhoneStatusUpdateService;

import retrofit2.Call;
import retrofit2.Callback;

public class PhoneStatusUpdateRepository extends BaseAPIRepository implements PhoneStatusUpdateMapper {

    private PhoneStatusUpdateService apiService;


    @Override
    protected void createService() {
        apiService = restAdapter.create(PhoneStatusUpdateService.class);
    }

    @Override
    public void sendPhoneStatus(String token, PhoneStatus phoneStatus, Callback<Void> callback) {

        // The PhoneStatus body goes through unchanged and the reply body is discarded as Void, so
        // only the HTTP status reaches the callback.
        Call<Void> call =
                apiService.updatePhoneStatus(getHostUrl(), token, phoneStatus);

        call.enqueue(callback);

    }

    @Override
    public String getHostUrl() {
        return APIUtils.getBaseUrl();
    }
}
