/*
 * Sends the login request through Retrofit. The base constructor builds the adapter, then
 * createService binds AuthService, then login enqueues the call asynchronously.
 */
package com.lantavio.webcardion.network.api.retrofit.implementation;

import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.model.login.LoginResponse;
import com.lantavio.webcardion.network.api.retrofit.mapper.AuthMapper;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.User;
import com.lantavio.webcardion.network.api.retrofit.service.AuthService;

import retrofit2.Call;
import retrofit2.Callback;

public class AuthRepository extends BaseAPIRepository implements AuthMapper {

    private AuthService apiService;

    @Override
    protected void createService() {
        // Runs from the BaseAPIRepository constructor after restAdapter is built. apiService must
        // stay without an initializer, because field initializers run after the super constructor
        // and would overwrite this value.
        apiService = restAdapter.create(AuthService.class);
    }

    @Override
    public void login(User user, Callback<LoginResponse> callback) {
        // The URL argument is getHostUrl(). enqueue returns at once, and
        // the callback gets the response or the failure.
        Call<LoginResponse> call = apiService.onLogin(getHostUrl(), user);
        call.enqueue(callback);
    }

    @Override
    public String getHostUrl() {
        // The base constructor also uses this as the Retrofit base URL, so it must return a URL
        // that ends with a slash.
        return APIUtils.getBaseUrl();
    }
}
