/*
 * Runs the server side of the Bluetooth link as one shared instance. BTConnection.connect starts
 * run on a new thread. run opens a listening RFCOMM socket under the shared service UUID and
 * loops: it waits for a client, hands the accepted socket to a new ConnectedThread, and reports
 * onConnected. A failed accept closes the current reader, clears connected and ends the thread. A
 * failure to open the listener only closes any reader.
 */
package com.lantavio.webcardio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.lantavio.webcardio.common.BTProtocol;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.io.IOException;

/**
 * Provides Server mode bluetooth connection
 */
public class BTServerConnection extends BTConnection implements Runnable {
    private static final String TAG = BTServerConnection.class.getSimpleName();
    private static BTServerConnection instance;
    private BluetoothAdapter adapter;
    private BluetoothServerSocket serverSocket;

    private BTServerConnection(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The adapter matters only on the first call; later calls return the existing instance
     * unchanged.
     */
    public synchronized static BTServerConnection getInstance(BluetoothAdapter adapter) {
        if (null == instance) {
            instance = new BTServerConnection(adapter);
        }
        return instance;
    }

    @Override
    public void run() {

        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord("WBC786", BTProtocol.serviceUuid);
            connected = true;
            // ConnectedThread.close also clears connected, but the loop checks it again only after
            // the blocking accept returns.
            while (connected) {
                try {
                    Log.debug(TAG, LogMessages.compose("server", "waiting", "for", "con"));
                    // Blocks until a client connects or the server socket fails.
                    BluetoothSocket mmSocket = serverSocket.accept();
                    connectedThread = new ConnectedThread(mmSocket);
                    Log.debug(TAG, LogMessages.compose("client", "conntd"));
                    if (callback != null) callback.onConnected();

                } catch (IOException e) {
                    Log.debug(TAG, LogMessages.compose("server", "waiting", "for", "con", "fail"));
                    Log.error(
                            TAG,
                            e
                    );
                    if (null != connectedThread)connectedThread.close();
                    // Clearing connected lets a later connect call start a new listening thread,
                    // since connect starts one only while the flag is false.
                    connected = false;
                    return;
                }
            }

        } catch (IOException e) {
            Log.debug(TAG, LogMessages.compose("server", "con", "fail"));
            if (connectedThread != null) connectedThread.close();
            Log.error(TAG, "Socket's listen() method failed", e);
        }
    }
}
