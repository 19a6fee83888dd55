/*
 * Runs the client side of the Bluetooth link as one shared instance. BTConnection.connect starts
 * run on a new thread. run dials the device that BTConnectionManager stored in the device field
 * before calling connect. On success, the socket goes to a ConnectedThread, which reads incoming
 * messages, and onConnected is reported. On failure, the socket is closed and one disconnect is
 * reported. When no device was set, an error is reported instead.
 */
package com.lantavio.webcardio.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lantavio.webcardio.common.BTProtocol;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.io.IOException;

/**
 * Provides Client mode bluetooth connection
 */
public class BTClientConnection extends BTConnection implements Runnable {

    private static final String TAG = BTClientConnection.class.getSimpleName();
    /**
     * Created lazily in getInstance; synchronized, so concurrent callers get the same object.
     */
    private static BTClientConnection instance;
    /**
     * Must be assigned before connect starts run; a null here ends run with an error callback and
     * no socket.
     */
    BluetoothDevice device;

    private BTClientConnection() {

    }

    public synchronized static BTClientConnection getInstance() {
        if (instance == null) {
            instance = new BTClientConnection();
        }
        return instance;
    }

    @Override
    public void run() {
        if (device != null) {

            Log.debug(TAG, "Device" + device.getAddress());
            BluetoothSocket mmSocket = null;
            try {
                Log.debug(TAG, LogMessages.compose("atmpting", "to", "strt", "client", "con"));
                // The UUID is the same one BTServerConnection listens on, so the two sides can
                // find each other.
                mmSocket = device.createRfcommSocketToServiceRecord(BTProtocol.serviceUuid);
                mmSocket.connect();
                connectedThread = new ConnectedThread(mmSocket);
                if (callback != null) callback.onConnected();
                Log.debug(TAG, LogMessages.compose("client", "con", "succx"));

            } catch (IOException e) {
                Log.debug(TAG, LogMessages.compose("fail", "to", "strt", "client", "con"));
                e.printStackTrace();
                Log.error(TAG, e);
                // The socket whose connect failed is closed here; no reader thread holds it.
                if (mmSocket != null) {
                    try {
                        mmSocket.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
                // A reader thread left from an earlier connection raises onDisconnected itself
                // when it closes its socket. The else branch reports the disconnect directly only
                // when no such thread exists, so the callback hears it once.
                if (connectedThread != null) connectedThread.close();
                else {
                    if (callback != null) {
                        callback.onDisconnected();
                    }

                }
            }
        } else {
            if (callback != null) {
                callback.onError("Empty Pair Id");
            }
        }
    }

}
