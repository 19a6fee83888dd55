/*
 * Holds the one active Bluetooth connection, together with its callback, Context and device.
 * startInClientMode or startInServerMode picks the role and starts the connection thread. The
 * callback objects report back through the package-private notify methods, and each of those sends
 * a LocalBroadcastManager intent with the text in a "payload" extra. Handover progress is kept in
 * the "handover_status" preference. A start method must run first, because broadcast and the
 * preference calls use the stored context.
 */
package com.lantavio.webcardio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

/**
 * Singleton class to manage all bluetooth connections events
 */
public class BTConnectionManager {

    public static final String TAG = BTConnectionManager.class.getSimpleName();
    private static final BTConnectionManager INSTANCE = new BTConnectionManager();
    public BTConnection connection;
    public BTConnection.BTConnectionCallBack callback;
    Context context;
    BluetoothDevice device;

    public static BTConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Method to start connection manager in client node
     * @param context - Context of application
     * @param device - Object of Bluetooth Device
     */
    public final synchronized void startInClientMode(Context context, BluetoothDevice device) {
        Log.trace("BT_LOG_TEST", "startInClientMode: ");
        this.context = context;
        // While a connection exists, a repeat call only replaces the context; the device and
        // connection stay as they are.
        if (connection == null) {
            this.device=device;
            connection = BTClientConnection.getInstance();
            BTClientConnection clientConnection = (BTClientConnection) connection;
            Log.trace("BT_TEST_15", "Pairing Device" + device);
            clientConnection.device = device;
            callback = new BTClientConnectionCallbackImpl(this);
            // Status 5 is set before connecting, so a failure before onConnected still moves
            // reportHandoverFailure to status 3.
            PreferencesManager.putInt(context, "handover_status", 5);
            connection.connect(callback);

        }
    }

    public final synchronized void startInServerMode(Context context, BluetoothAdapter bluetoothAdapter) {
        this.context = context;
        // The connected flag is set as soon as connect runs, so a listening server counts as
        // started. Because getInstance returns the existing server, the adapter passed in is used
        // only on the first call.
        if (connection != null && connection.connected) {
            Log.trace(TAG, LogMessages.compose("bluetooth", "manager", "alrdy", "start", "in", "server", "mode"));
        } else {
            connection = BTServerConnection.getInstance(bluetoothAdapter);
            callback = new BTServerConnectionCallbackImpl(this);
            connection.connect(callback);
        }
    }

    final void notifyConnected() {
        broadcast("BT_M_BCAST_CONNECTED", "");
    }

    final void notifyDisconnected() {
        System.out.println("disconencted - 2");
        reportHandoverFailure("disconnected in between the process");
        broadcast("BT_M_BCAST_DISCONNECTED", "");
    }

    final void notifyError(String error) {
        reportHandoverFailure(error);
        broadcast("BT_M_BCAST_ERROR", error);
    }

    final void notifySendFailed(String msg) {
        reportHandoverFailure(msg);
        broadcast("BT_SND_MSG_FAILED", msg);
    }

    static boolean disableBluetooth() {
        boolean isDisabled = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null != adapter) {
            // Returns false when the device has no adapter; otherwise it returns whatever disable
            // reports.
            isDisabled = adapter.disable();
        } else {
            Log.debug(TAG, "fail", "to", "disable", "bluetooth", "adapter");
        }
        return isDisabled;
    }

    final void notifyPatchAckReceived() {
        if (null != connection && connection instanceof BTClientConnection) {
            broadcast("BT_M_BCAST_PATCH_CONNECT_ACK_RECD", "");
        }
        // The broadcast goes out only in client mode, but status 4 is written in both modes;
        // isHandoverComplete depends on this.
        PreferencesManager.putInt(context, "handover_status", 4);
    }

    /**
     * Expects a connection set by a start method. Clearing the connection field lets the next
     * startInClientMode build a new connection. Closing the reader thread also clears the shared
     * connected flag, so connect can start a new thread.
     */
    public final boolean stopConnection() {
        boolean uninitilised = false;
        connection.closeConnectedThread();
        connection = null;
        uninitilised = true;
        return uninitilised;
    }

    private void reportHandoverFailure(String reason) {
        System.out.println("disconencted - 5");
        // Applies only in client mode. Statuses 1, 2 and 5 become 3; any other value is left as it
        // is. For example, 4 stays 4 after a late error.
        if (null != callback&& callback instanceof BTClientConnectionCallbackImpl) {
            switch (PreferencesManager.getInt(context, "handover_status")) {
                case 1:
                case 2:
                case 5:
                    PreferencesManager.putInt(context, "handover_status", 3);
                    Log.error(TAG, LogMessages.compose("handover", "fail"), reason);
                    break;
            }
        }
    }

    final void broadcast(final String event, final String payload) {
        Intent intent = new Intent(event);
        intent.putExtra("payload", payload);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public final boolean sendMessage(String message) {
        boolean isSent = false;
        // With no connection, this returns false and sends nothing.
        if (connection != null) {
            isSent = connection.send(message);
        }
        return isSent;
    }

    final boolean isHandoverComplete() {
        // When the preference is absent, it defaults to 0, so the handover counts as incomplete.
        if (PreferencesManager.getInt(context, "handover_status", 0) == 4) {
            return true;
        } else {
            return false;
        }
    }
}
