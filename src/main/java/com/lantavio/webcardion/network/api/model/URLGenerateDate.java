package com.lantavio.webcardion.network.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Server reply to a signed upload URL request: the result and the presigned URL to PUT the file to.
 */
public class URLGenerateDate {

    @Expose
    @SerializedName("uploadURL")
    private String uploadURL;
    @Expose
    @SerializedName("result")
    private String result;
    @Expose
    @SerializedName("url_expiry_in")
    private int expiryTime;

    public String getResult() {
        return result;
    }

    public String getUploadURL() {
        return uploadURL;
    }

    @Override
    public String toString() {
        return "{" +
               "uploadURL='" + uploadURL + '\'' +
               ", expiryTime=" + expiryTime +
               ", result='" + result + '\'' +
               '}';
    }
}
