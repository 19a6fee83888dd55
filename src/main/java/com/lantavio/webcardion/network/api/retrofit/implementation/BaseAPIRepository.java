package com.lantavio.webcardion.network.api.retrofit.implementation;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseAPIRepository {

    /**
     * In seconds; the same value is used for the connect, read and write timeouts.
     */
    private static final int TIME_OUT = 60;
    protected Retrofit restAdapter;

    /**
     * init must run first because createService needs restAdapter. Both run before subclass field
     * initializers, so subclasses must not initialize apiService inline or read their own fields
     * in getHostUrl.
     */
    public BaseAPIRepository() {
        init();
        createService();
    }

    /**
     * Creates where service have to be created
     */
    protected abstract void createService();

    /**
     * Initializes the Retrofit adapter
     */
    private void init() {

        // getHostUrl() must end with "/", or Retrofit's builder rejects it.
        restAdapter = new Retrofit.Builder()
                .baseUrl(getHostUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOKOkHttpClient())
                .build();

    }

    /**
     * Returns defined host url
     *
     * @return host  url
     */
    public abstract String getHostUrl();

    /**
     * Implements network OK Http client
     *
     * @return client with read, write and connect timeouts set
     */
    private OkHttpClient getOKOkHttpClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS);
        return httpClientBuilder.build();
    }
}
