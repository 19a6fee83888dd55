package com.lantavio.webcardio.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Provides bluetooth connection
 */
public abstract class BTConnection implements Runnable {

    private static final String TAG = BTConnection.class.getSimpleName();

    protected BTConnectionCallBack callback;
    protected boolean connected = false;
    protected ConnectedThread connectedThread;

    BTConnection() {

    }

    /**
     * The flag lets run() start only once per instance, but the callback is replaced on every
     * call, even while already running.
     */
    public synchronized void connect(BTConnectionCallBack callBack) {
        callback = callBack;
        if (!connected) {
            connected = true;
            new Thread(this).start();
        }
    }

    /**
     * Closing raises onDisconnected when a socket is held; the field is then cleared so send()
     * returns false.
     */
    public void closeConnectedThread() {
        if (null != connectedThread) {
            connectedThread.close();
            connectedThread = null;
        }
    }

    /**
     * Returns false when there is no link thread; a write failure also raises onSendFailed.
     */
    public boolean send(String msg) {
        boolean isSent = false;
        if (null != connectedThread) {
            isSent = connectedThread.write(msg);
        }
        return isSent;
    }

    /**
     * Method to remove bond with the given device
     * @param btdevice - Bluetooth device object
     * @return refelctive excuton result
     * @throws Exception
     */
    public boolean removeBond(BluetoothDevice btdevice)
            throws Exception
    {
        // Looked up by reflection; a missing or denied method throws to the caller, otherwise its
        // boolean result is returned.
        Class btClass = Class.forName("android.bluetooth.BluetoothDevice");
        Method method = btClass.getMethod("removeBond");
        method.setAccessible(true);
        Boolean returnValue = (Boolean) method.invoke(btdevice);
        return returnValue.booleanValue();
    }

    @Override
    public void run() {
    }

    public interface BTConnectionCallBack {
        void onConnected();

        void onDisconnected();

        void onError(String error);

        void onSendFailed(String msg);

        void onMessageReceived(String msg);
    }

    /**
     * Class for background bluetooth connection thread
     */
    protected class ConnectedThread implements Runnable {
        private BluetoothSocket socket;
        private InputStream input;
        private OutputStream output;

        /**
         * Starts its own reader thread; if a stream cannot be obtained, no thread starts and
         * onError receives the exception text.
         */
        protected ConnectedThread(BluetoothSocket socket) {

            try {
                this.socket = socket;
                input = socket.getInputStream();
                output = socket.getOutputStream();
                Log.debug(TAG, LogMessages.compose("bluetooth", "client", "con", "start"));
                new Thread(this).start();
            } catch (IOException e) {
                e.printStackTrace();
                if (null != callback) {
                    callback.onError(e.toString());
                }
                Log.error(TAG, e);
            }
        }

        @Override
        public void run() {
            // if connected to device start while loop to listen message
            while (connected) {
                Log.debug(TAG, "waiting for message");
                try {
                    // Each message comes with its length first (see write), so one longer than a
                    // single read still arrives whole; the end of the stream closes the link.
                    while (true) {
                        // convert Bytes to String
                        String message = new DataInputStream(input).readUTF();
                        Log.debug(TAG, LogMessages.compose("rxed", "msg"), message);
                        // notify newly arrived message
                        if (null != callback) callback.onMessageReceived(message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    close();
                    Log.error(TAG, e);
                }
            }
        }

        /**
         * Method to send message/ write to connected device
         * @param msg - String to be sent
         * @return - Sucess/failure
         */
        public final boolean write(String msg) {
            Log.trace("BT_TEST_15", " send Message :" + msg);
            try {
                Log.debug(TAG, LogMessages.compose("sending", "msg"), msg);
                // Length first, then the text in modified UTF-8, as the reading side expects.
                new DataOutputStream(output).writeUTF(msg);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.debug(TAG, LogMessages.compose("sending", "msg", "fail"));
                if (null != callback) callback.onSendFailed(e.toString());
                Log.error(TAG, e);
            }
            return false;
        }

        public final void close() {
            Log.debug(TAG, LogMessages.compose("discontd"));
            // This flag belongs to the enclosing connection, so clearing it ends both this reader
            // loop and the server accept loop.
            connected = false;
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.error(TAG, e);
                } finally {
                    // In finally so onDisconnected fires even when closing the socket throws.
                    if (null != callback) callback.onDisconnected();

                }
            }
        }
    }
}
