/*
 * Retrofit POST that saves the push token to a URL given on each call, with the token header and
 * an FcmTokenUpdate body.
 */
package com.lantavio.webcardion.network.api.retrofit.service;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.FcmTokenUpdate;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface FcmTokenUpdateService {

    /**
     * Unlike the diary upload, the reply is parsed back into FcmTokenUpdate, whose result field
     * carries the server's answer.
     */
    @POST
    @Headers({"Content-Type: application/json",
            "Accept: application/json",
            "cache-control: no-cache",
            "content-type: application/json",
            "operation:saveFcmRegId"})
    Call<FcmTokenUpdate> updateFcmToken(@Url String url, @Header("token") String token, @Body FcmTokenUpdate fcmTokenUpdate);
}
