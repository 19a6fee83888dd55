/*
 * Wraps two calls that ask the API for an upload URL, one for data and one for logs, each
 * returning URLGenerateDate. A third call sends a local file as multipart form data. uploadFile
 * posts to whatever URL the caller passes, not to the base URL. Every call is enqueued, so results
 * arrive only through the callbacks.
 */
package com.lantavio.webcardion.network.api.retrofit.implementation;

import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.model.URLGenerateDate;
import com.lantavio.webcardion.network.api.retrofit.mapper.FileUploadMapper;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.LogURLGenerateReq;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.URLGenerateReq;
import com.lantavio.webcardion.network.api.retrofit.service.FileUploadService;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;

public class FileUploadRepository extends BaseAPIRepository implements FileUploadMapper {


    private FileUploadService apiService;

    @Override
    protected void createService() {
        apiService = restAdapter.create(FileUploadService.class);
    }

    @Override
    public void generateUrl(String token, URLGenerateReq urlGenerateReq,Callback<URLGenerateDate> callback) {
        Call<URLGenerateDate> call = apiService.generateURL(getHostUrl(), token, urlGenerateReq);
        call.enqueue(callback);
    }

    @Override
    public void generateLogUrl(String token, LogURLGenerateReq urlGenerateReq, Callback<URLGenerateDate> callback) {
        // Uses the same token and host as generateUrl, but sends a LogURLGenerateReq body to the
        // service's log upload method.
        Call<URLGenerateDate> call = apiService.generateLogUploadURL(getHostUrl(), token, urlGenerateReq);
        call.enqueue(callback);
    }

    @Override
    public void uploadFile(String uploadUrl, File fileToUpload, Callback<Void> callback) {

        // The whole file becomes the part body, typed multipart/form-data. OkHttp reads the file
        // when the request is written, so a file deleted before then fails in onFailure.
        RequestBody requestBody =
                RequestBody.create(MediaType.parse("multipart/form-data"), fileToUpload);
        // The form field name is "d" and the part's filename is the file's own name, for example
        // "rec.bin" for /data/rec.bin.
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("d", fileToUpload.getName(),
                        requestBody);

        // uploadUrl is handed to the service as the request target instead of getHostUrl. The
        // reply body is ignored as Void.
        Call<Void> call =
                apiService.uploadFile(uploadUrl,
                        body);
        call.enqueue(callback);

    }

    @Override
    public String getHostUrl() {
        return APIUtils.getBaseUrl();
    }
}
