/*
 * Retrofit POST that confirms an extended duration. The full URL and the token are passed on each
 * call, the body is a ConfirmExtendedDuration, and the reply is parsed into the same type.
 */
package com.lantavio.webcardion.network.api.retrofit.service;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.ConfirmExtendedDuration;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ConfirmExtendedDurationService {

    /**
     * The operation header has no space after its colon, which HTTP header syntax permits.
     */
    @POST
    @Headers({"Content-Type: application/json",
            "Accept: application/json",
            "cache-control: no-cache",
            "content-type: application/json",
            "operation:confirmExtendedDuration"})
    Call<ConfirmExtendedDuration> confirmExtendedDuration(@Url String url, @Header("token") String token, @Body ConfirmExtendedDuration confirmExtendedDuration);
}
