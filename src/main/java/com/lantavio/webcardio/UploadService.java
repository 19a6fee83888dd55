/*
 * Wraps UploadApi for asynchronous calls: initService builds it from the inherited retrofit, and
 * enqueueUpload needs that to have run first, since api is set nowhere else.
 */
package com.lantavio.webcardio;

import com.lantavio.webcardion.network.api.APIUtils;

import retrofit2.Callback;

public class UploadService extends ApiClient {

    private UploadApi api;

    @Override
    protected void initService() {
        api = retrofit.create(UploadApi.class);
    }
    @Override
    public String getBaseUrl() {
        return APIUtils.getBaseUrl();
    }
    public void enqueueUpload (
            String url, String token,
            FileMetadata fileMetadata, String operation,
            Callback<UploadResponse> callback) {

        api.upload(url, token, fileMetadata, operation).enqueue(callback);

    }
}
