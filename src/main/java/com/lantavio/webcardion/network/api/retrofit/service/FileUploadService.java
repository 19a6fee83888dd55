/*
 * Retrofit calls for file transfer. Two POSTs, each with a token and a JSON body, request upload
 * URLs, one for data and one for logs. A PUT then sends the file itself as a multipart part.
 */
package com.lantavio.webcardion.network.api.retrofit.service;

import com.lantavio.webcardion.network.api.model.URLGenerateDate;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.LogURLGenerateReq;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.URLGenerateReq;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface FileUploadService {

    @PUT
    @Headers({"cache-control: no-cache"})
    @Multipart
    Call<Void> uploadFile(@Url String signedURL,@Part MultipartBody.Part file);

    /**
     * Sends operation getSignedUploadURL, and the answer is parsed into URLGenerateDate.
     */
    @POST
    @Headers({"Content-Type: application/json",
            "Accept: application/json",
            "cache-control: no-cache",
            "content-type: application/json",
            "operation: getSignedUploadURL"})
    Call<URLGenerateDate>generateURL(@Url String url, @Header("token") String token, @Body URLGenerateReq urlGenerateReq);

    /**
     * Same shape as generateURL, but with operation getSignedLogUploadURL and a LogURLGenerateReq
     * body.
     */
    @POST
    @Headers({"Content-Type: application/json",
            "Accept: application/json",
            "cache-control: no-cache",
            "content-type: application/json",
            "operation: getSignedLogUploadURL"})
    Call<URLGenerateDate>generateLogUploadURL(@Url String url, @Header("token") String token, @Body LogURLGenerateReq logURLGenerateReq);
}
