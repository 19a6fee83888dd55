/*
 * Contract for a log upload request whose callbacks carry the success or failure call counts.
 */
package com.lantavio.webcardio.domain.interactor;

public interface LogFileUploadInteractor {

    int getRequestId();

    void execute();

    interface ResponseCallback {

        void onSuccess(int successCallCount);

        void onError(int failureCallCount, String error);
    }
}
