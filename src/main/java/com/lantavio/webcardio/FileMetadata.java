package com.lantavio.webcardio;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Upload request body describing one file. Gson writes the fields as "file_name" and "file_type".
 */
public class FileMetadata {
    @Expose
    @SerializedName("file_name")
    private String fileName;

    @Expose
    @SerializedName("file_type")
    private int fileType;

    /**
     * @param fileName file name to be uploaded
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;

    }

    /**
     * @param fileType file type
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
