/*
 * Registers the device with the cloud API, either online with a session token or offline without
 * one. Both paths hand the parsed RegDeviceResponse to the caller's callback asynchronously.
 */
package com.lantavio.webcardion.network.api.retrofit.implementation;

import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.model.RegDeviceResponse;
import com.lantavio.webcardion.network.api.retrofit.mapper.RegDeviceMapper;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.RegDevice;
import com.lantavio.webcardion.network.api.retrofit.service.RegDeviceService;

import retrofit2.Call;
import retrofit2.Callback;

public class RegDeviceRepository extends BaseAPIRepository implements RegDeviceMapper {

    private RegDeviceService apiService;

    @Override
    protected void createService() {
        // Assigned during base construction. The field must keep no initializer, or that
        // initializer would reset it after the super constructor runs.
        apiService = restAdapter.create(RegDeviceService.class);
    }


    @Override
    public void registerDevice(RegDevice regDevice, Callback<RegDeviceResponse> callback, String sessionToken) {
        // The service takes the body before the session token, and in this method's own signature
        // the callback comes before sessionToken, so argument order needs care at call sites.
        Call<RegDeviceResponse> call = apiService.onRegisterDevice(getHostUrl(), regDevice, sessionToken);
        call.enqueue(callback);

    }

    @Override
    public void registerDeviceOffline(RegDevice regDevice, Callback<RegDeviceResponse> callback) {
        // Sends no session token, and the reply still parses as RegDeviceResponse through the same
        // converter.
        Call<RegDeviceResponse> call = apiService.onRegisterDeviceOffline(getHostUrl(), regDevice);
        call.enqueue(callback);
    }

    @Override
    public String getHostUrl() {
        return APIUtils.getBaseUrl();
    }
}
