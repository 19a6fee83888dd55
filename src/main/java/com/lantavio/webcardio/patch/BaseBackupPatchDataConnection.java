package com.lantavio.webcardio.patch;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.patch.socket.BackupPatchSocketCompressed;
import com.lantavio.webcardio.patch.socket.BaseSocket;
import com.lantavio.webcardio.patch.socket.LivePatchSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared base for backup connections. It holds the socket, the running flag, the callback and the
 * single shared instance.
 */
public abstract class BaseBackupPatchDataConnection<T extends BasePatchData> implements BaseSocket.ISocketCallBack<T>, Runnable {

    private static final String logTag = BaseBackupPatchDataConnection.class.getSimpleName();
    protected static final String KEY_LAST_BACKUP_WITHOUT_LOSS = "last_backup_without_loss";
    protected static final String KEY_LAST_BLOCK_INDEX_WITHOUT_LOSS = "last_block_index_without_loss";
    protected static final String KEY_BLOCK_START_INDEX = "start_block_index";
    protected boolean running;
    protected BaseSocket socket;
    protected IConnectionCallBack callBack;
    protected BroadcastData broadcastData;
    protected boolean dataReceived;
    MissingPatchDataConnection missingConnection;
    /**
     * Static, so it is shared by every subclass. disconnect sets instance to null so the next
     * getInstance builds a new one.
     */
    protected static Thread workerThread;
    protected static BaseBackupPatchDataConnection instance;
    /**
     * Guards missingConnection across the worker, the socket callbacks and the missing-block
     * thread.
     */
    protected final Object lock = new Object();

    /**
     * This method used to set the broadcast data object
     *
     * @param broadcastData is used to set the broadcast data object
     */
    public final void setBroadcastData(BroadcastData broadcastData) {
        this.broadcastData = broadcastData;
    }

    /**
     * This method helps to check whether the backup connection is running or not
     *
     * @return if running returns true, Otherwise returns false
     */
    public final boolean isRunning() {
        return running;
    }

    /**
     * This method helps to notify the socket error to the callback
     *
     * @param message is the error message
     */
    @Override
    public final void onError(String message) {
        Log.info(logTag, LogMessages.compose("bkup", "con", "err"), message);
        if (callBack != null) {
            callBack.onErrorMessage(message);
        }
    }

    /**
     * This method helps to initialize the socket connection based on the compression logic
     *
     * @param data is used to get the broad cast data
     */
    protected final void initSocket(BroadcastData data) {
        if (PatchConfig.isCompressionEnabled) {
            socket = new BackupPatchSocketCompressed(data);
        } else {
            socket = new LivePatchSocket(data, 15000);
        }
        // Routes the socket's packets and errors to this connection.
        socket.callback = this;
        broadcastData = data;
    }

    /**
     * This method helps to construct the states of the backup connection
     *
     * @param sampleIndex is used to get the sample index
     * @param blockIndex  is used to get the block index
     * @return the state as string
     */
    public final synchronized String buildStateJson(long sampleIndex, long blockIndex, long startBlockIndex) {
        String stateString;
        try {
            JSONObject stateJson = new JSONObject();
            stateJson.put(KEY_LAST_BACKUP_WITHOUT_LOSS, sampleIndex);
            stateJson.put(KEY_LAST_BLOCK_INDEX_WITHOUT_LOSS, blockIndex);
            stateJson.put(KEY_BLOCK_START_INDEX, startBlockIndex);

            stateString = stateJson.toString();
        } catch (JSONException e) {
            stateString = "{" + KEY_LAST_BACKUP_WITHOUT_LOSS + ":" + sampleIndex + "," + KEY_LAST_BLOCK_INDEX_WITHOUT_LOSS + ":" + blockIndex + "}";
        }

        return stateString;
    }

    /**
     * Only sets flags. The worker loop ends after its current receive returns.
     */
    protected void stopThread() {
        Log.debug(logTag, LogMessages.compose("bkup", "thd", "stop"));
        running = false;
        dataReceived = false;
    }

    /**
     * Stops first, then clears the missing list under lock, closes the socket and drops the
     * singleton.
     */
    final void disconnect() {
        stopThread();
        Log.debug(logTag, LogMessages.compose("bkup", "con", "discontd"));

        synchronized (lock) {
            if (missingConnection != null) {
                missingConnection.clearBackupMissing();
            }
            missingConnection = null;
        }

        if (socket != null) {
            socket.close();
        }

        instance = null;
    }

    /**
     * This method helps to request the missing blocks
     */
    abstract void requestMissingBlocks();

    /**
     * This method is to start the socket connection and listen the incoming packets
     *
     * @param callBack is used notify the incoming packets
     */
    abstract void start(IConnectionCallBack callBack);

    /**
     * This listener is used to notify the incoming packets and backup connection status
     */
    public interface IConnectionCallBack {

        /**
         * This method called whenever the packet is received
         *
         * @param data is used to get the packet data
         */
        boolean onPacketReceived(PacketData data);

        /**
         * This method helps to notify the incoming packet has been processed
         */
        void onPacketProcessed();

        /**
         * This method helps to notify the block index
         */
        void onBlockIndexUpdated(long blockIndex);

        /**
         * This method helps to notify the session range
         */
        void onSessionRange(long start, long end);

        /**
         * This method helps to notify the state of the backup
         *
         * @param state is used to get the set the state of the backup
         */
        void onStateChanged(String state);

        /**
         * This method helps to notify the error message
         *
         * @param message is used to get the error message
         */
        void onErrorMessage(String message);
    }

    public abstract void restoreState(String savedState);

    abstract int getMissingCount();

    /**
     * The result is assigned to running, so returning false ends the worker loop.
     */
    abstract boolean tryFinish();
}
