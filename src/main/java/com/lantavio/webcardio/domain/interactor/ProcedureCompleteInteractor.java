/*
 * Contract for reporting a completed procedure, with a callback that signals only success or
 * error.
 */
package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardio.domain.interactor.model.ProcedureInfo;

public interface ProcedureCompleteInteractor {

    void execute(ProcedureInfo procedureInfo, ResponseCallback responseCallback);

    int getRequestId();

    interface ResponseCallback {

        void onSuccess();

        void onError();
    }
}
