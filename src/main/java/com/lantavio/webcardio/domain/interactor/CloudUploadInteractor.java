/*
 * Contract for an upload request whose callback reports success or an error for each session id.
 */
package com.lantavio.webcardio.domain.interactor;

public interface CloudUploadInteractor {

    int getRequestId();

    interface ResponseCallback {

        void onSuccess(int sessionId);

        void onError(int sessionId, String error);
        
    }
}
