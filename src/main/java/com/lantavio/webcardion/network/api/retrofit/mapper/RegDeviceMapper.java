/*
 * Declares device registration in two forms, both answered with RegDeviceResponse.
 */
package com.lantavio.webcardion.network.api.retrofit.mapper;

import com.lantavio.webcardion.network.api.model.RegDeviceResponse;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.RegDevice;

import retrofit2.Callback;

public interface RegDeviceMapper extends ResponseMapper {
    /**
     * Needs a hospital token, unlike the offline form, and takes it last, after the Callback.
     */
    void registerDevice(RegDevice regDevice, Callback<RegDeviceResponse> callback, String hospitalToken);
    /**
     * Takes no token at all.
     */
    void registerDeviceOffline(RegDevice regDevice, Callback<RegDeviceResponse> callback);
}
