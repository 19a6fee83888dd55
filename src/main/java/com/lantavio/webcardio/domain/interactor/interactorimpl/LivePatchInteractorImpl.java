/*
 * Drives the process-wide LivePatchConnection singleton. connect fills it with the patch data, a
 * new live socket, the missing-data connection and reset packet times, then runs it on a thread
 * named "live". The other methods forward state changes, turn-off, disconnect and statistics to
 * that same instance. ConnectionCallBack adapts the connection's callback interface to the
 * interactor's ResponseCallback, one event to one call. Because the connection is shared, a
 * connect while already connected only swaps the data and callback, and the new callback receives
 * the running thread's later events.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.domain.interactor.LivePatchInteractor;
import com.lantavio.webcardio.patch.LivePatchConnection;
import com.lantavio.webcardio.patch.MissingPatchDataConnection;
import com.lantavio.webcardio.patch.socket.LivePatchSocket;

import org.json.JSONObject;

/**
 * Connects to the patch through the shared LivePatchConnection and passes its events on.
 */
public class LivePatchInteractorImpl implements LivePatchInteractor {

    /**
     * Ms without a packet before the live connection counts as lost.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Starts the live connection; while it is up, only the patch data and the callback are
     * replaced.
     *
     * @param lastPacketTime time of the last live packet stored, -1 when none
     */
    public void connect(BroadcastData data, long lastPacketTime, ResponseCallback callback) {
        LivePatchConnection connection = LivePatchConnection.getInstance();
        // Set before the connected check, so these two also take effect on a connection that is
        // already running.
        connection.patchData = data;
        connection.callBack = new ConnectionCallBack(callback);
        if (connection.connected) {
            return;
        }
        connection.socket = new LivePatchSocket(data, TIMEOUT);
        // The connection itself receives the socket's packets and errors and passes them on
        // through callBack.
        connection.socket.callback = connection;
        connection.missingConnection = MissingPatchDataConnection.getInstance(data);
        // The backup connection of an earlier connect was closed by its disconnect.
        connection.backupConnection = null;
        // The stored time of the last packet becomes the session reference. -1 in the two fields
        // below means no packet has arrived in this run.
        connection.lastSessionTime = lastPacketTime;
        connection.lastPacketTime = -1;
        connection.previousPacketTime = -1;
        connection.setPatchState(Constants.PatchState.RUNNING);
        // Marked connected before the thread starts, so a connect call made while this one is
        // starting returns early.
        connection.connected = true;
        // The connection is itself the Runnable, so its run loop executes on this thread.
        Thread thread = new Thread(connection);
        thread.setName("live");
        thread.start();
    }

    /**
     * The state is sent to the patch when the next packet is not accepted.
     */
    public void changePatchState(Constants.PatchState state) {
        LivePatchConnection.getInstance().setPatchState(state);
    }

    public void sendTurnOffRequest() {
        LivePatchConnection.getInstance().sendStateChange(Constants.PatchState.TURN_OFF);
    }

    public void stopConnection() {
        LivePatchConnection.getInstance().disconnect();
    }

    public JSONObject getLastConnectionInfo() {
        return LivePatchConnection.getInstance().getStatistics();
    }

    private static class ConnectionCallBack implements LivePatchConnection.IConnectionCallBack {
        private final ResponseCallback callback;

        ConnectionCallBack(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onPacketReceived(Constants.PacketType type, PacketData packet, boolean isLast) {
            // The boolean from handlePacket goes back to the connection unchanged.
            return callback.handlePacket(type, packet, isLast);
        }

        @Override
        public void onError(String message) {
            callback.onError(message);
        }

        @Override
        public String getLastDisconnectedPacketTime() {
            return callback.getLastDisconnectedPacketTime();
        }

        @Override
        public void onLastPacketWithoutLost(Constants.PacketType type, long time) {
            callback.onLastPacketWithoutLoss(type, time);
        }

        /**
         * Unlike the long overload, which reports the packet, this String overload only stores the
         * info as the last disconnected packet time.
         */
        @Override
        public void onLastPacketWithoutLost(Constants.PacketType type, String info) {
            callback.setLastDisconnectedPacketTime(info);
        }

        @Override
        public void onMissingPacketReceived() {
            // A received missing packet only refreshes the check time on the callback.
            callback.updateCheckTime();
        }

        @Override
        public void onUpdateRemainingTransferTime() {
            callback.updateRemainingTime();
        }

        @Override
        public void onSessionStart(PacketData packet) {
            callback.onSessionStart(packet);
        }

        @Override
        public void onLongSleepEnabled(Constants.PatchState state, long timeSecond) {
            // Reported to the callback as a general patch state change carrying the sleep time in
            // seconds.
            callback.onPatchStateChanged(state, timeSecond);
        }

        /**
         * The getters from here down only read the interactor's current values, so the connection
         * sees whatever callback was installed last.
         */
        @Override
        public boolean isLongSleepEnabled() {
            return callback.isLongSleepEnabled();
        }

        @Override
        public long getLongSleepDuration() {
            return callback.getSleepDuration();
        }

        @Override
        public boolean isRestartModeEnabled() {
            return callback.isRestartModeEnabled();
        }

        @Override
        public String getRestartSSID() {
            return callback.getRestartSSID();
        }

        @Override
        public String getRestartPassword() {
            return callback.getRestartPassword();
        }
    }
}
