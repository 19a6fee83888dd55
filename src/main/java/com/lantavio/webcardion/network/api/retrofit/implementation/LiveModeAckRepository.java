/*
 * Acknowledges live mode to the cloud API with a token and a LiveModeAckRequest body. The service
 * is bound during base construction, and each acknowledgement is enqueued asynchronously.
 */
package com.lantavio.webcardion.network.api.retrofit.implementation;

import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.retrofit.mapper.LiveModeAckMapper;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.LiveModeAckRequest;
import com.lantavio.webcardion.network.api.retrofit.service.LiveModeAckService;

import retrofit2.Call;
import retrofit2.Callback;

public class LiveModeAckRepository extends BaseAPIRepository implements LiveModeAckMapper {

    private LiveModeAckService apiService;


    @Override
    protected void createService() {
        apiService = restAdapter.create(LiveModeAckService.class);
    }

    @Override
    public void acknowledgeLiveMode(String token, LiveModeAckRequest childmode, Callback<Void> callback) {

        // With a Void reply type, the callback sees only the response status or a failure. The
        // request object is sent as given.
        Call<Void> call =
                apiService.acknowledgeLiveMode(getHostUrl(), token, childmode);

        call.enqueue(callback);

    }

    @Override
    public String getHostUrl() {
        return APIUtils.getBaseUrl();
    }
}
