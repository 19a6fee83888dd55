/*
 * Reports the end of a procedure to the cloud API, either as a normal completion or as a forced
 * stop. Both methods use one service method with different body types, so that method's body
 * parameter must accept both ProcedureCompleteReq and ForceProcedureStopReq. Calls are enqueued,
 * and the outcome reaches the callback.
 */
package com.lantavio.webcardion.network.api.retrofit.implementation;

import com.lantavio.webcardion.network.api.APIUtils;
import com.lantavio.webcardion.network.api.retrofit.mapper.ProcedureCompleteMapper;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ForceProcedureStopReq;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ProcedureCompleteReq;
import com.lantavio.webcardion.network.api.retrofit.service.ProcedureCompleteService;

import retrofit2.Call;
import retrofit2.Callback;

public class ProcedureCompleteRepository extends BaseAPIRepository implements ProcedureCompleteMapper {

    private ProcedureCompleteService apiService;

    @Override
    protected void createService() {
        // Runs inside the base constructor once restAdapter exists, so both send methods can rely
        // on apiService.
        apiService = restAdapter.create(ProcedureCompleteService.class);
    }

    @Override
    public void sendProcedureComplete(String token, ProcedureCompleteReq req,Callback<Void> callback) {
        // The reply body is ignored as Void, so the callback learns only the status code or the
        // network failure.
        Call<Void> call =
                apiService.sendProcedureComplete(getHostUrl(),token,req);
        call.enqueue(callback);
    }

    @Override
    public void forceProcedureComplete(String token, ForceProcedureStopReq req, Callback<Void> callback) {
        // This uses the same sendProcedureComplete service method, with a ForceProcedureStopReq
        // body and the same host.
        Call<Void> call =
                apiService.sendProcedureComplete(getHostUrl(),token,req);
        call.enqueue(callback);
    }

    @Override
    public String getHostUrl() {
        return APIUtils.getBaseUrl();
    }

}
