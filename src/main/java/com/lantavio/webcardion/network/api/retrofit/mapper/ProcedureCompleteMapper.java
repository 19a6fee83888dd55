/*
 * Declares two ways to report that a procedure ended for a device id: a normal completion with
 * ProcedureCompleteReq, and a forced stop with ForceProcedureStopReq. Neither Callback carries a
 * response body.
 */
package com.lantavio.webcardion.network.api.retrofit.mapper;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.ForceProcedureStopReq;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ProcedureCompleteReq;

import retrofit2.Callback;

public interface ProcedureCompleteMapper extends ResponseMapper {
    void sendProcedureComplete(String deviceId, ProcedureCompleteReq procedureCompleteReq, Callback<Void> callback);
    void forceProcedureComplete(String deviceId, ForceProcedureStopReq procedureCompleteReq, Callback<Void> callback);
}
