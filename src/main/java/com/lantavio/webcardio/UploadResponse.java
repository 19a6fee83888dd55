/*
 * Holds the reply of an upload request, mapped by Gson from the uploadURL, result and
 * url_expiry_in fields; expiryTime can be read only through toString.
 */
package com.lantavio.webcardio;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadResponse {
    /**
     * @return return the upload result
     */
    public String getResult() {
        return result;
    }

    /**
     * @return returns the actual upload url
     */
    public String getUploadUrl() {
        return uploadUrl;
    }

    @Expose
    @SerializedName("uploadURL")
    private String uploadUrl;
    @Expose
    @SerializedName("result")
    private String result;
    @Expose
    @SerializedName("url_expiry_in")
    private int expiryTime;

    @Override
    public String toString() {
        return "{" +
               "uploadURL='" + uploadUrl + '\'' +
               ", expiryTime=" + expiryTime +
               ", result='" + result + '\'' +
               '}';
    }
}
