/*
 * Tells the server a procedure has ended, either as a force stop carrying the cloud sessions and
 * log file name or as a normal completion carrying only the log file name. Both requests share one
 * Retrofit callback field. That callback reads the responseCallback field when the reply arrives
 * and maps HTTP 200 to onSuccess and everything else to onError.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import com.lantavio.webcardio.domain.interactor.ProcedureCompleteInteractor;
import com.lantavio.webcardio.domain.interactor.model.ProcedureInfo;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardion.network.api.retrofit.implementation.ProcedureCompleteRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ForceProcedureStopReq;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ProcedureCompleteReq;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Responsible for procedure complete
 */
public class ProcedureCompleteInteractorImpl implements ProcedureCompleteInteractor {

    private static final String TAG = ProcedureCompleteInteractorImpl.class.getSimpleName();

    /**
     * Reads responseCallback at reply time, not at request time, so if execute runs again before
     * an earlier reply arrives, both replies go to the newer callback.
     */
    private Callback<Void> retroFitCallBack = new Callback<Void>() {
        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            int responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (responseCallback != null) {
                    responseCallback.onSuccess();
                }
            } else {
                if (responseCallback != null) {
                    responseCallback.onError();
                }
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            if (responseCallback != null) {
                Log.debug(TAG, t);
                responseCallback.onError();
            }
        }
    };

    private ResponseCallback responseCallback;

    @Override
    public void execute(ProcedureInfo procedureInfo,
                        ResponseCallback responseCallback) {

        // Must be set before either request is sent, since the shared callback reads this field.
        this.responseCallback = responseCallback;

        // isForceStop picks the endpoint; both paths authenticate with procedureInfo.sessionToken.
        if (procedureInfo.isForceStop) {
            ForceProcedureStopReq procedureStopReq = new ForceProcedureStopReq();
            // Only the force-stop request carries the session list.
            procedureStopReq.setSessions(procedureInfo.cloudSessions);
            procedureStopReq.setLogFileName(procedureInfo.logFileName);
            (new ProcedureCompleteRepository())
                    .forceProcedureComplete(procedureInfo.sessionToken, procedureStopReq, retroFitCallBack);
        } else {
            ProcedureCompleteRepository repository = new ProcedureCompleteRepository();
            ProcedureCompleteReq request = new ProcedureCompleteReq();
            request.setLogFileName(procedureInfo.logFileName);
            repository.sendProcedureComplete(procedureInfo.sessionToken, request, retroFitCallBack);
        }
    }


    /**
     * Unique request id to attach the request and response.
     *
     * @return request Id for the request.
     */
    @Override
    public int getRequestId() {
        return -1;
    }
}
