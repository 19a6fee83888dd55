/*
 * Retrofit POSTs that report the end of a procedure. Each takes a per-call URL and a token header,
 * and expects no response body.
 */
package com.lantavio.webcardion.network.api.retrofit.service;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.ForceProcedureStopReq;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ProcedureCompleteReq;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ProcedureCompleteService {

    /**
     * Normal completion, tagged with operation procedureCompleted.
     */
    @POST
    @Headers({"Content-Type: application/json",
            "Accept: application/json",
            "cache-control: no-cache",
            "content-type: application/json",
            "operation: procedureCompleted"})
    Call<Void> sendProcedureComplete(@Url String url, @Header("token") String token, @Body ProcedureCompleteReq procedureCompleteReq);

    /**
     * Overloads the same method name: Java picks this one when the body is a
     * ForceProcedureStopReq, and it sends operation procedureCompletedManually instead.
     */
    @POST
    @Headers({"Content-Type: application/json",
            "Accept: application/json",
            "cache-control: no-cache",
            "content-type: application/json",
            "operation: procedureCompletedManually"})
    Call<Void> sendProcedureComplete(@Url String url, @Header("token") String token, @Body ForceProcedureStopReq procedureCompleteReq);
}
