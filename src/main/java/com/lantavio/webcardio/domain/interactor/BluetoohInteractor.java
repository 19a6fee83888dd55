package com.lantavio.webcardio.domain.interactor;

import android.content.Context;

/**
 * Bluetooth adapter access in a client or server Mode; the nested Callback is empty.
 */
public interface BluetoohInteractor {

    void init(Context context, Callback callback, Mode mode);

    void shutDown(Context context);

    boolean pair(String deviceMacAddress);

    boolean unpair(String deviceMacAddress);

    void send(byte[] data);

    enum Mode {
        CLIENT,
        SERVER
    }

    interface Callback {
    }
}
