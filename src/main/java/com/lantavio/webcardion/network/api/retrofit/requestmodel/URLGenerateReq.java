package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the signed upload URL request for a data file.
 */
public class URLGenerateReq {

    @SerializedName("file_name")
    private String fileName;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
