/*
 * Declares the single Retrofit call that posts file metadata as a JSON body and returns an
 * UploadResponse.
 */
package com.lantavio.webcardio;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Retrofit service for upload requests
 */
public interface UploadApi {



    /**
     * The full target comes from url, replacing the base URL, and token and operation are sent as
     * request headers.
     */
    @POST
    @Headers(
            {"Content-Type: application/json",
                    "Accept: application/json",
                    "cache-control: no-cache",
                    "content-type: application/json"})
    Call<UploadResponse> upload(
            @Url String url, @Header("token") String token,
            @Body FileMetadata fileMetadata, @Header("operation") String operation
    );
}
