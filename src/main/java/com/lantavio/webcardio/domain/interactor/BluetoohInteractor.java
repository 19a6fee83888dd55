package com.lantavio.webcardio.domain.interactor;

/**
 * Declares no methods of its own, only the nested Mode enum and an empty Callback.
 */
public interface BluetoohInteractor {

    enum Mode {
        CLIENT,
        SERVER
    }

    interface Callback {
    }
}
