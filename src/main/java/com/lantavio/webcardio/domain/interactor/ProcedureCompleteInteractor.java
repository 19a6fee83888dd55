package com.lantavio.webcardio.domain.interactor;

public interface ProcedureCompleteInteractor {

    /**
     * Neither outcome carries data.
     */
    interface ResponseCallback {

        void onSuccess();

        void onError();
    }
}
