/*
 * Sends a push messaging token update with a session token. The base constructor binds the
 * service, and the call is enqueued asynchronously.
 */
package com.lantavio.webcardion.network.api.retrofit.implementation;

import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.retrofit.mapper.FcmTokenUpdateMapper;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.FcmTokenUpdate;
import com.lantavio.webcardion.network.api.retrofit.service.FcmTokenUpdateService;

import retrofit2.Call;
import retrofit2.Callback;

public class FcmTokenUpdateRepository extends BaseAPIRepository implements FcmTokenUpdateMapper {

    private FcmTokenUpdateService apiService;

    @Override
    protected void createService() {
        // Set during base construction, and the field must keep no initializer, or the assignment
        // made here would be overwritten.
        apiService = restAdapter.create(FcmTokenUpdateService.class);
    }


    @Override
    public void sendFcmToken(String sessionToken, FcmTokenUpdate fcmTokenUpdate, Callback<FcmTokenUpdate> callback) {

        // The reply body is parsed back into an FcmTokenUpdate and passed to the callback. A
        // network failure goes to onFailure instead.
        Call<FcmTokenUpdate> call =
                apiService.updateFcmToken(getHostUrl(), sessionToken, fcmTokenUpdate);

        call.enqueue(callback);

    }

    @Override
    public String getHostUrl() {
        return APIUtils.getBaseUrl();
    }

}
