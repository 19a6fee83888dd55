/*
 * Turns events from the client connection into BTConnectionManager notifications and local
 * broadcasts. It records handover progress in the "handover_status" preference: 1 on connect, 2 on
 * HANDOVER_ACK, and 4 via notifyPatchAckReceived on PATCH_CONNECT_ACK. Once the status is 4,
 * disconnects and send failures are no longer reported, because the link is expected to close.
 */
package com.lantavio.webcardio.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

/**
 * Provides callbacks received from Client connection class
 */
public class BTClientConnectionCallbackImpl implements BTConnection.BTConnectionCallBack {

    private static final String TAG = BTClientConnectionCallbackImpl.class.getSimpleName();
    private BTConnectionManager manager;

    BTClientConnectionCallbackImpl(BTConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onConnected() {
        Log.trace("BT_TEST_15", " Client Connected");
        Log.debug(TAG, LogMessages.compose("conntd"));
        manager.notifyConnected();

        // The instanceof test is already false for null, so the status is set only while the
        // manager holds a client connection.
        if (null != manager.connection && manager.connection instanceof BTClientConnection) {
            PreferencesManager.putInt(manager.context, "handover_status", 1);
        }
        // Once connected, this broadcast is the cue to send the handover message.
        manager.broadcast("BT_M_BCAST_SEND_HANDOVER_MESSAGE", "");
    }

    @Override
    public final void onDisconnected() {
        Log.trace("BT_TEST_15", "Client disConnected");
        System.out.println("disconencted - 0");
        Log.debug(TAG, LogMessages.compose("discontd"));

        // Status 4 means the patch ack arrived and stopConnection is closing the link on purpose,
        // so this disconnect is not treated as a failure.
        if (!manager.isHandoverComplete()) {
            manager.notifyDisconnected();
        }
    }

    @Override
    public final void onError(String msg) {
        Log.trace("BT_TEST_15", "Client Error");
        Log.debug(TAG, LogMessages.compose("err"), msg);
        manager.notifyError(msg);
    }

    @Override
    public final void onSendFailed(String msg) {
        Log.trace("BT_TEST_15", "Client send Message Failed");
        Log.debug(TAG, LogMessages.compose("send", "msg", "fail"), msg);
        if (!manager.isHandoverComplete()) {
            manager.notifySendFailed(msg);
        }
    }

    @Override
    public final void onMessageReceived(final String msg) {
        final String trimmedMsg;
        Log.trace("BT_TEST_15", "Client message Received : " + msg);
        // trim drops surrounding whitespace.
        trimmedMsg = msg.trim();
        Log.debug(TAG, LogMessages.compose("bluetooth", "msg", "rxed"), trimmedMsg);
        // For PATCH_CONNECT_ACK, the restart broadcast and the move to status 4 happen first.
        // stopConnection comes later, so the disconnect it triggers is already filtered out.
        if ("PATCH_CONNECT_ACK".equals(trimmedMsg)) {
            BluetoothDevice btDevice;
            Log.debug(TAG,"pass 1");

            // Broadcast Restart Patch request
            manager.broadcast("BT_M_BCAST_SEND_RESTART_PATCH", "");

            // Notify that patch ack has been received
            manager.notifyPatchAckReceived();

            btDevice = manager.device;
            // The unbond, the message broadcast and stopConnection happen only for a bonded
            // device. With no device, or an unbonded one, the link stays open and the ack is not
            // broadcast as a received message.
            if (null != btDevice && btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.debug(TAG,"pass 3");

                // Any exception from the reflective removeBond call skips the broadcast and
                // stopConnection below; it is only logged.
                try {
                    manager.connection.removeBond(btDevice);
                    Log.debug(TAG,"pass 4");

                    // Broadcast the received message
                    manager.broadcast("BT_M_BCAST_ON_MSG_RECD", trimmedMsg);
                    manager.stopConnection();

                    Log.debug(TAG,"pass 5");

                    Log.debug(TAG, LogMessages.compose("bluetooth", "device", btDevice.getName(), btDevice.getAddress(), "unregstrd"));

                } catch (Exception e) {
                    Log.error(TAG, e);
                }
            }
            // Returning here keeps the ack from being broadcast a second time by the general path
            // at the end.
            return;
        }

        // HANDOVER_ACK moves the status to 2 and then falls through, so it is still broadcast like
        // any other message.
        if ("HANDOVER_ACK".equals(trimmedMsg)) {
            if (null != manager.connection && manager.connection instanceof BTClientConnection) {
                PreferencesManager.putInt(manager.context, "handover_status", 2);
            }
        }
        // Broadcast to rx message
        manager.broadcast("BT_M_BCAST_ON_MSG_RECD", trimmedMsg);
    }
}
