package com.lantavio.webcardio.domain.interactor;

public interface RegisterDeviceInteractor {

    /**
     * Declares no callback methods.
     */
    interface ResponseCallback {
    }
}
