package com.lantavio.webcardion.network.api.model;

import com.lantavio.webcardio.UploadResponse;

/**
 * Server reply to a signed upload URL request: the same reply as UploadResponse, read under this
 * getter name.
 */
public class URLGenerateDate extends UploadResponse {

    public String getUploadURL() {
        return getUploadUrl();
    }
}
