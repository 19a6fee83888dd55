package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the signed upload URL request for a log file: type 0 is the compressed log, 1 the database.
 */
public class LogURLGenerateReq {

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("file_type")
    private int fileType;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
