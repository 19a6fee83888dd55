package com.lantavio.webcardion.network.api.model;

import com.lantavio.webcardio.UploadResponse;

/**
 * Server reply to a signed upload URL request: the same reply as UploadResponse.
 */
public class URLGenerateDate extends UploadResponse {
}
