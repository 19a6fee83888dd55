package com.lantavio.webcardio;

/**
 * This interface represents a listener to handle upload progress and errors.
 */
public interface UploadListener {
    /**
     * Upload completed successfully.
     * @param errorCode error code.
     */
    void onUploadComplete(int errorCode);

    /**
     * Failed to upload.
     * @param errorCode specific error encountered.
     * @param message message describing the failure.
     */
    void onUploadFailed(int errorCode, String message);
}
