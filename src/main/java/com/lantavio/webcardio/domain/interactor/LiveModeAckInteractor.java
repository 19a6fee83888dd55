/*
 * Callback contract reporting either plain success or an acknowledgement with its timestamp.
 */
package com.lantavio.webcardio.domain.interactor;

public interface LiveModeAckInteractor {
    interface ResponseCallback {

        void onSuccess();

        void onAck(long timeStamp);
    }
}
