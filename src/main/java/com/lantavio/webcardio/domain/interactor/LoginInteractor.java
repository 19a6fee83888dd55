/*
 * Contract for a login request that takes normalized credentials and reports either the response
 * data or an integer status.
 */
package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardio.domain.interactor.model.network.login.LoginResponseData;

public interface LoginInteractor {

    void execute(String normalizedUsername, String normalizedPassword, ResponseCallback callback);

    int getRequestId();

    interface ResponseCallback {
        void onSuccess(LoginResponseData loginResponse);

        void onError(int status);
    }
}
