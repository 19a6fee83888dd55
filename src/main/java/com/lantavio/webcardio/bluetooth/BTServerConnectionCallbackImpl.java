package com.lantavio.webcardio.bluetooth;

import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

/**
 * Class for receiving all callback messages from Server Connection thread
 */
public class BTServerConnectionCallbackImpl implements BTConnection.BTConnectionCallBack {

    private static final String TAG = BTServerConnectionCallbackImpl.class.getSimpleName();
    public BTConnectionManager manager;

    BTServerConnectionCallbackImpl(BTConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onConnected() {
        Log.trace("BT_TEST_15", "Server BT Connected");
        Log.debug(TAG, LogMessages.compose("conntd"));
        manager.notifyConnected();
    }

    @Override
    public final void onDisconnected() {
        Log.trace("BT_TEST_15", "Server BT DisConnected");
        Log.debug(TAG, LogMessages.compose("discontd"));
        // After status 4 the disconnect is expected and not reported.
        if (!manager.isHandoverComplete()) {
            manager.notifyDisconnected();
        }
    }

    @Override
    public final void onError(String error) {
        Log.trace("BT_TEST_15", "Server Error");
        Log.debug(TAG, LogMessages.compose("err"), error);
        manager.notifyError(error);
    }

    @Override
    public final void onSendFailed(String msg) {
        Log.trace("BT_TEST_15", "Server Message Failed");
        Log.debug(TAG, LogMessages.compose("send", "msg", "fail"), msg);
        // Unlike the client side, send failures are reported even after the handover is complete.
        manager.notifySendFailed(msg);
    }

    @Override
    public final void onMessageReceived(String message) {
        Log.trace("BT_TEST_15", "Server Message :" + message);
        String trimmedMsg = message.trim();
        Log.debug(TAG, LogMessages.compose("bluetooth", "msg", "rxed"), trimmedMsg);
        // Every message other than "BYE" is treated as the handover payload
        if (!trimmedMsg.equals("BYE")) {
            Log.debug(TAG, LogMessages.compose("handover", "msg", "rxed"), trimmedMsg.trim());

            // Broadcast received message
            manager.broadcast("BT_M_BCAST_ON_MSG_RECD", trimmedMsg.trim());

            // Broadcast Handover payload
            manager.broadcast("BT_M_BCAST_HANDOVER_PAYLOAD_RECD", trimmedMsg.trim());

            // The ack must be sent before stopConnection closes the link; once it is closed, send
            // finds no thread and returns false.
            manager.sendMessage("PATCH_CONNECT_ACK");

            // Notify patch following the ack; status 4 is set before stopConnection closes the
            // link, so the onDisconnected raised by that close is not reported.
            manager.notifyPatchAckReceived();

            // Stop Connection
            manager.stopConnection();

            // The adapter is turned off after every handover payload; the result is not checked.
            BTConnectionManager.disableBluetooth();
        }
    }
}
