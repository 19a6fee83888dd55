/*
 * Posts a confirmation of an extended duration with a token, and hands the reply, parsed into the
 * same ConfirmExtendedDuration type, to the caller's callback asynchronously.
 */
package com.lantavio.webcardion.network.api.retrofit.implementation;

import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.retrofit.mapper.ConfirmExtendedDurationMapper;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ConfirmExtendedDuration;
import com.lantavio.webcardion.network.api.retrofit.service.ConfirmExtendedDurationService;

import retrofit2.Call;
import retrofit2.Callback;

public class ConfirmExtendedDurationRepository extends BaseAPIRepository implements ConfirmExtendedDurationMapper {

    private ConfirmExtendedDurationService apiService;

    @Override
    protected void createService() {
        // Called from the base constructor after the adapter exists, so apiService is ready before
        // any confirm call is made.
        apiService = restAdapter.create(ConfirmExtendedDurationService.class);

    }

    @Override
    public void confirmExtendedDuration(String token, ConfirmExtendedDuration confirmExtendedDurationRequest, Callback<ConfirmExtendedDuration> callback) {

        // The host URL is passed explicitly as the first argument, even though it also serves as
        // the adapter base URL; the token and body go through unchanged.
        Call<ConfirmExtendedDuration> call =
                apiService.confirmExtendedDuration(getHostUrl(), token, confirmExtendedDurationRequest);

        call.enqueue(callback);
    }

    @Override
    public String getHostUrl() {
        return APIUtils.getBaseUrl();
    }
}
