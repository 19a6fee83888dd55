/*
 * Retrofit POSTs that register a device. Both send RegDevice as JSON to a URL given on each call
 * and parse the reply as RegDeviceResponse.
 */
package com.lantavio.webcardion.network.api.retrofit.service;

import com.lantavio.webcardion.network.api.model.RegDeviceResponse;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.RegDevice;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface RegDeviceService {

    /**
     * Takes the token as its third argument, after the body, and sends operation regDevice.
     */
    @POST
    @Headers({"Content-Type: application/json",
            "Accept: application/json",
            "cache-control: no-cache",
            "content-type: application/json",
            "operation: regDevice"})
    Call<RegDeviceResponse> onRegisterDevice(@Url String url, @Body RegDevice regDevice, @Header("token") String token);

    /**
     * Has no token parameter: the token header is the fixed text null, and the operation is
     * regDeviceWithId.
     */
    @POST
    @Headers({"Content-Type: application/json",
            "Accept: application/json",
            "cache-control: no-cache",
            "content-type: application/json",
            "operation: regDeviceWithId",
            "token: null"})
    Call<RegDeviceResponse> onRegisterDeviceOffline(@Url String url, @Body RegDevice regDevice);
}
