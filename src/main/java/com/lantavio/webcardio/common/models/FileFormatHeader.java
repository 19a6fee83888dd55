package com.lantavio.webcardio.common.models;

import com.google.gson.annotations.SerializedName;

public class FileFormatHeader {

    public String fileVersion;
    /**
     * Gson maps this field to the JSON key patch_id.
     */
    @SerializedName("patch_id")
    public String patchId;

    /**
     * The session token written into each compressed data file as "token".
     */
    public String sessionToken;
}
