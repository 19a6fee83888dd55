/*
 * Base for Retrofit-backed API clients: each subclass supplies a base URL and builds its service
 * from the shared retrofit field. The constructor builds Retrofit first and only then calls
 * initService, so retrofit is already set when the subclass hook runs.
 */
package com.lantavio.webcardio;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

public abstract class ApiClient {

    protected Retrofit retrofit;
    public abstract String getBaseUrl();
    protected abstract void initService();


    /**
     * Both abstract hooks run inside this base constructor, before subclass field initializers, so
     * getBaseUrl and initService must not rely on subclass instance fields.
     */
    public ApiClient(){
        createRetrofit();
        initService();
    }

    private OkHttpClient createHttpClient(){

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY logs headers and full bodies of every request and response.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        httpClient.addInterceptor(logging);
        httpClient.readTimeout(60, TimeUnit.SECONDS);
        httpClient.writeTimeout(60, TimeUnit.SECONDS);
        httpClient.connectTimeout(60, TimeUnit.SECONDS);
        return httpClient.build();
    }

    private void createRetrofit() {
        retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(createHttpClient())
                .build();
    }



}
