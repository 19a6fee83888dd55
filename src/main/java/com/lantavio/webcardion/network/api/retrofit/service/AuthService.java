/*
 * Retrofit definition of the login request: a POST to a URL supplied at call time, with the User
 * as the JSON body and a LoginResponse expected back.
 */
package com.lantavio.webcardion.network.api.retrofit.service;

import com.lantavio.webcardion.network.api.model.login.LoginResponse;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface AuthService {

    /**
     * All headers here are fixed. The token header is the literal text null rather than a real
     * token, and the operation header names login.
     */
    @POST
    @Headers({"Content-Type: application/json",
            "Accept: application/json",
            "cache-control: no-cache",
            "content-type: application/json",
            "operation: login",
            "postman-token: ca241099-f770-ef5d-3191-a8aef0f90746",
            "token: null"})
    Call<LoginResponse> onLogin(@Url String url, @Body User user);


}
