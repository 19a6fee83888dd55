/*
 * Logs a user in by sending the given username and password to the auth repository and turning the
 * asynchronous reply into a single callback call. Success yields a LoginResponseData, and failure
 * yields a string resource id naming the kind of failure. With a null callback the outcome is
 * dropped.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import com.lantavio.webcardio.domain.interactor.LoginInteractor;
import com.lantavio.webcardio.domain.interactor.model.network.login.LoginResponseData;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.resources.R;
import com.lantavio.webcardion.network.api.model.login.LoginResponse;
import com.lantavio.webcardion.network.api.retrofit.implementation.AuthRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.User;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginInteractorImpl implements LoginInteractor {

    private static final String TAG = LoginInteractorImpl.class.getSimpleName();

    @Override
    public void execute(String normalizedUsername,
                           String normalizedPassword,
                           final ResponseCallback callback) {

        AuthRepository authRepository = new AuthRepository();
        // Credentials are sent as given; the method returns at once and the result arrives later
        // in one of the two overrides below.
        authRepository.login(new User(normalizedUsername, normalizedPassword), new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                int responseCode = response.code();
                LoginResponse loginResponse;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    loginResponse = response.body();
                    // Only HTTP 200 with a parsed body counts as success; a 200 with an empty body
                    // is reported as a server error rather than a login failure.
                    if (callback != null && loginResponse != null) {
                        callback.onSuccess(new LoginResponseData(loginResponse));
                    } else if (callback != null) {
                        callback.onError(R.string.msg_login_failed_server_error);
                    }
                } else {
                    // Any other status code, for example 401, maps to the generic login-failed
                    // message without looking at the body.
                    if (callback != null) {
                        callback.onError(R.string.msg_login_failed);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Reached when no HTTP response arrived at all; the throwable is logged only when
                // a callback exists.
                if (callback != null) {
                    Log.debug(TAG, t);
                    callback.onError(R.string.msg_login_failed_unknown_error);
                }
            }
        });
    }

    @Override
    public int getRequestId() {
        return -1;
    }
}
