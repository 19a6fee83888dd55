/*
 * Declares three asynchronous file-related calls. Two ask for upload URLs for a device, one for
 * data and one for logs, and each is answered as URLGenerateDate. The third, uploadFile, sends a
 * local File to a signed URL and returns through a Callback with no body.
 */
package com.lantavio.webcardion.network.api.retrofit.mapper;

import com.lantavio.webcardion.network.api.model.URLGenerateDate;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.LogURLGenerateReq;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.URLGenerateReq;

import java.io.File;

import retrofit2.Callback;

public interface FileUploadMapper extends ResponseMapper {
    void uploadFile(String signedURL, File file, Callback<Void> callback);

    void generateUrl(String deviceId, URLGenerateReq urlGenerateReq, Callback<URLGenerateDate> callback);

    void generateLogUrl(String deviceId, LogURLGenerateReq logURLGenerateReq, Callback<URLGenerateDate> callback);
}
