/*
 * Declares the login call: a User goes in, and the LoginResponse comes back asynchronously through
 * a Retrofit Callback.
 */
package com.lantavio.webcardion.network.api.retrofit.mapper;

import com.lantavio.webcardion.network.api.model.login.LoginResponse;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.User;

import retrofit2.Callback;

public interface AuthMapper extends ResponseMapper {
    void login(User user, Callback<LoginResponse> callback);
}
