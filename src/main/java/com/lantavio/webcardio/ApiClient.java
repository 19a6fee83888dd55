package com.lantavio.webcardio;

import i.c0;

import java.util.concurrent.TimeUnit;

public abstract class ApiClient {

    protected l.u retrofit;
    public abstract String getBaseUrl();
    /**
     * Runs after the retrofit field is built, so implementations can use it.
     */
    protected abstract void initService();


    /**
     * getBaseUrl runs here, before subclass fields are initialised, so it must not depend on them.
     */
    public ApiClient(){
        createRetrofit();
        initService();
    }

    private c0 createHttpClient(){

        c0.a_2 httpClient = new c0.a_2();
        i.n0.a_2 logging = new i.n0.a_2();
        logging.e(i.n0.a_2.a_3.BODY);
        httpClient.a(logging);
        httpClient.M(60, TimeUnit.SECONDS);
        httpClient.V(60, TimeUnit.SECONDS);
        httpClient.e(60, TimeUnit.SECONDS);
        return httpClient.c();
    }

    private void createRetrofit() {
        retrofit = new l.u.b_2()
                .b(getBaseUrl())
                .a(l.z.a.a_2.f())
                .f(createHttpClient())
                .d();
    }



}
