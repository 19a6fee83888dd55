/*
 * Keeps one live connection to a patch and turns its packet stream into callbacks. run() sends a
 * start message stamped with the current patch time. It then loops on socket receives while
 * connected, sending keep-alive messages that carry the last gap-free packet time. Depending on
 * Config.enabled, the loop either starts backup downloads or sends restart credentials. Each live
 * packet arrives through onPacketReceived, which advances the gap-free mark, queues skipped times
 * in missingConnection.liveMissing (guarded by liveWriteLock) and starts that connection's thread,
 * starts a backup download when the broadcast advertises sessions, and forwards the packet to
 * callBack. patchData and missingConnection are used without null checks, so they must be set
 * before packets arrive; disconnect tears down the backup, missing and live sockets.
 */
package com.lantavio.webcardio.patch;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.patch.socket.BaseSocket;
import com.lantavio.webcardio.patch.socket.LivePatchSocket;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * One object is both the socket's packet callback and the Runnable that drives the receive loop,
 * so both share the fields below.
 */
public class LivePatchConnection implements BaseSocket.ISocketCallBack, Runnable {
    /**
     * Log tag.
     */
    public static final String TAG = "LivePatchConnection";

    /**
     * LivePatchConnection instance variable.
     */
    private static LivePatchConnection instance;

    /**
     * Connection callback.
     */
    public IConnectionCallBack callBack;

    /**
     * Socket variable.
     */
    public LivePatchSocket socket;

    /**
     * Represents the patch connected state.
     */
    public boolean connected;

    public int mode = 1;

    /**
     * Last Time of the packet.
     */
    public long lastPacketTime = -1;

    /**
     * It hold the last packet without loss.
     */
    private Object lastBackupWithoutLoss = null;

    /**
     * Variable for previous packed Time Stamp.
     */
    public long previousPacketTime = -1;
    /**
     * Broadcast data of the connected patch, read for backup validity, availability, session count
     * and session ranges; after a backup session ends it is replaced by a newer broadcast with the
     * same patch name.
     */
    public BroadcastData patchData;
    /**
     * Identifier of the latest live packet, reported and then reset to 0 by getStatistics.
     */
    private long lastLivePacketId;
    /**
     * Identifier of the latest backup packet, set from the backup callback and reset by
     * getStatistics.
     */
    private long lastBackupPacketId;
    /**
     * Holds the packet time carried by the last keep-alive message, not a wall-clock time.
     */
    private long lastKeepAliveTime;
    /**
     * Copied from the backup connection on disconnect so getStatistics can still report it
     * afterwards.
     */
    private int backupMissCount;
    /**
     * When -1, the first live packet of a connection starts a session; otherwise it is compared
     * with the start of the first backup session.
     */
    public long lastSessionTime;

    /**
     * Represents the missing connection.
     */
    public MissingPatchDataConnection missingConnection;
    /**
     * Represents the backup connection
     */
    public BaseBackupPatchDataConnection backupConnection;
    /**
     * Represents the backup connection is pending.
     */
    public boolean backupPending;


    /**
     * Variable for store the receiving packet.
     */
    private PacketData lastPacket;

    /**
     * Current patch state, used to decide which state change request is sent to the patch.
     */
    private Constants.PatchState patchState = Constants.PatchState.RUNNING;

    /**
     * @return LivePatchConnection instance.
     */
    public static LivePatchConnection getInstance() {
        // Created lazily on first call; every caller then shares the same instance and therefore
        // the same connection state.
        if (instance == null) {
            instance = new LivePatchConnection();
        }
        return instance;
    }

    /**
     * Constructor without object initialization.
     */
    private LivePatchConnection() {

    }


    /**
     * Packets are ignored unless connected; the cast assumes the socket only delivers PacketData.
     */
    @Override
    public final void onPacketReceived(BasePatchData data) {
        PacketData packet = (PacketData) data;
        if (connected) {

            // Recorded before any other check so getStatistics reports the last packet seen, even
            // one that only seeds the times below.
            lastLivePacketId = packet.getPacketIdentifier();

            // The first packet after lastPacketTime is reset seeds both time marks and is not
            // forwarded through callBack.onPacketReceived; it only triggers onSessionStart when
            // lastSessionTime is -1.
            if (lastPacketTime == -1) {

                lastPacketTime = packet.getTime();
                previousPacketTime = packet.getTime();
                lastPacket = packet;
                if (lastSessionTime == -1) {
                    callBack.onSessionStart(lastPacket);
                    return;
                }
            } else {
                // The gap-free mark moves only on an exactly consecutive packet: with timeDiff
                // 1000 and lastPacketTime 5000, a packet at 6000 advances it, while one at 8000
                // leaves it at 5000 until onNextMissing moves it.
                if (lastPacketTime + PatchConfig.timeDiff == packet.getTime()) {
                    lastPacketTime = packet.getTime();
                    if (callBack != null) {
                        callBack.onLastPacketWithoutLost(Constants.PacketType.LIVE, lastPacketTime);
                    }
                }

                // previousPacketTime tracks the latest received time regardless of gaps, so any
                // non-consecutive packet counts as a gap here.
                if (previousPacketTime + PatchConfig.timeDiff != packet.getTime()) {
                    // Number of skipped intervals: with timeDiff 1000, previous 5000 and packet
                    // 8000, diff is (8000 - 6000) / 1000 = 2; integer division turns an unaligned
                    // 6500 into 0, and an older packet gives a negative diff, so the loop below
                    // queues nothing.
                    long diff = packet.getTime() - (previousPacketTime + PatchConfig.timeDiff);
                    diff = diff / PatchConfig.timeDiff;

                    if (diff != 0) {
                        long timeInterval;
                        for (int i = 0; i < diff; i++) {
                            // For the example above this yields 6000 and then 7000.
                            timeInterval = previousPacketTime + (PatchConfig.timeDiff * (i + 1));
                            // Queue every skipped packet time for the missing connection.
                            try {
                                missingConnection.liveWriteLock.lock();
                                // The list is shared with the missing-connection thread, so it is
                                // only touched under liveWriteLock. The contains check keeps a time
                                // from being queued twice.
                                if (!missingConnection.liveMissing.contains(timeInterval)) {
                                    Log.debug(MissingPatchDataConnection.logTag, LogMessages.compose("add", "to", "live", "miss", "list"), timeInterval);
                                    missingConnection.liveMissing.add(timeInterval);
                                }
                            } finally {
                                missingConnection.liveWriteLock.unlock();
                            }
                        }
                    }

                    // The callback is replaced on every gap; it reads connected, callBack and the
                    // time fields at call time, not at creation.
                    missingConnection.liveCallBack = new MissingPatchDataConnection.IConnectionCallBack() {
                        @Override
                        public final boolean onPacket(Object object) {
                            // Recovered packets are forwarded as MISSING; returning false tells
                            // the missing connection the packet was not delivered because the link
                            // is down or no callback is set.
                            PacketData packet = (PacketData) object;
                            if (connected && callBack != null) {
                                callBack.onPacketReceived(Constants.PacketType.MISSING, packet, true);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public final void onNextMissing(long nextLost) {
                            // A value of -1 moves the gap-free mark up to the latest received live
                            // time; any other value becomes the mark itself.
                            if (connected) {
                                if (nextLost == -1) {
                                    lastPacketTime = previousPacketTime;
                                } else
                                    lastPacketTime = nextLost;
                                if (callBack != null)
                                    callBack.onLastPacketWithoutLost(Constants.PacketType.MISSING, lastPacketTime);
                            }
                        }

                        @Override
                        public final void onListEmpty() {
                            if (connected) {
                                // Only reports completion when no backup download will follow,
                                // that is, when the backup is invalid or there are no backup
                                // sessions; callBack is not null-checked here.
                                if (patchData.isBackupInvalid() || (!patchData.isBackAvailable() && patchData.sessionCount == 0)) {
                                    callBack.onMissingPacketReceived();
                                }
                            }
                        }
                    };

                    // The flag is set before the thread starts, so a second gap does not start
                    // another thread; disconnect clears it so a later gap can start one again.
                    if (!missingConnection.running) {
                        missingConnection.running = true;
                        Thread thread = new Thread(missingConnection);
                        thread.setName("live miss");
                        thread.start();
                    }
                }

                // The backup is started only for a valid backup with at least one session, when no
                // request is pending and Config.enabled is false; backupPending stops this from
                // repeating on every packet.
                if (patchData.isBackAvailable() && !backupPending && !patchData.isBackupInvalid() & (!Config.enabled) && patchData.sessionCount > 0) {
                    // An existing backup connection is reused with the fresh broadcast instead of
                    // being rebuilt.
                    if (backupConnection != null) {
                        backupConnection.setBroadcastData(patchData);
                    } else {
                        // The factory chooses the connection type from patchData; callBack is
                        // dereferenced on the next line without a null check.
                        backupConnection = BackupPatchDataConnectionFactory.createConnection(patchData);
                        // A new backup connection resumes where the last one stopped.
                        if (callBack.getLastDisconnectedPacketTime() != null) {
                            backupConnection.restoreState(callBack.getLastDisconnectedPacketTime());
                        }
                    }
                    // Sets backupPending at once; the download itself starts about two seconds
                    // later on the main thread.
                    requestBackupData();


                    // A new session is announced when the first
                    // backup session starts more than one interval after lastSessionTime.
                    long firstSession = patchData.sessionDuration[0][0];
                    // Example: lastSessionTime 10000, timeDiff 1000 and a first session starting
                    // at 12000 give 11000 < 12000, so onSessionStart gets lastPacket, which is the
                    // first packet of this connection.
                    if ((lastSessionTime + PatchConfig.timeDiff) < firstSession) {
                        callBack.onSessionStart(lastPacket);
                    }

                }
                // Updated after gap detection so the next packet is compared against this one.
                previousPacketTime = packet.getTime();
                if (callBack != null) {
                    Log.info(TAG, LogMessages.compose("live", "pkt", "rxed"), packet.getTime());

                    // The flag uses the same backup test as above, minus the pending and Config
                    // checks, and tells the callback whether backup sessions exist.
                    boolean isNewSessionAvailable = false;
                    if (!patchData.isBackupInvalid() && patchData.isBackAvailable() && patchData.sessionCount != 0) {
                        isNewSessionAvailable = true;
                    }
                    // A false return sends the current patch state; in RUNNING sendStateChange has
                    // no matching case, so nothing is sent.
                    if (!callBack.onPacketReceived(Constants.PacketType.LIVE, packet, isNewSessionAvailable)) {
                        sendStateChange(getPatchState());
                    }
                    return;
                }
                // Reached only when callBack is null, which ends the run loop on its next check.
                connected = false;
            }
        }
    }

    /**
     * Sends the wifi credentials to the patch.
     *
     * @param wifiSSID Need a wifi SSID to send the credentials.
     * @param wifiPass Need a wifi Password to send the credential.
     */
    public final void sendCredentials(String wifiSSID, String wifiPass) {
        // Does nothing unless connected.
        if (connected) {
            // Layout: two leading bytes, SSID in bytes 2 to 17, password in bytes 18 to 33, and
            // 0xFF in byte 34.
            byte[] credentials = new byte[35];
            credentials[0] = (byte) 0x09;
            credentials[1] = (byte) 0x20;
            // Each value is encoded with the platform charset and zero-padded to 16 bytes; more
            // than 16 encoded bytes makes put throw BufferOverflowException, and the byte order
            // has no effect on a byte-array put.
            byte[] ssid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(wifiSSID.getBytes()).array();
            byte[] pass = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(wifiPass.getBytes()).array();
            System.arraycopy(ssid, 0, credentials, 2, ssid.length);
            System.arraycopy(pass, 0, credentials, 18, pass.length);
            credentials[18 + wifiPass.length()] = 0x00;
            credentials[34] = (byte) 0xFF;

            // Without a socket the message is silently dropped.
            if (socket != null) {
                socket.send(credentials);
            }
        }

    }


    /**
     * Sends the start command, then receives packets and sends keep alive messages while connected.
     * Also requests backup data or sends the restart credentials depending on the configuration.
     */
    @Override
    public void run() {
        // The start message is 11 bytes: two leading bytes, an 8-byte timestamp in bytes 2 to 9,
        // and 0xFF in byte 10.
        byte[] patchStateMessage = new byte[11];
        patchStateMessage[0] = (byte) (0x01 & 0xff);
        patchStateMessage[1] = (byte) (0x08 & 0xff);

        Log.info(TAG, "Last Time " + lastSessionTime + " Patch config time: " + PatchConfig.timeDiff);
        // The wall clock is converted to patch time before being placed in the message.
        long timestamp = PatchUtils.toPatchTime(System.currentTimeMillis());
        Log.info(TAG,"epoch"+timestamp);

        System.arraycopy(Utils.longToBytes(timestamp), 0, patchStateMessage, 2, 8);
        patchStateMessage[10] = (byte) 0xFF;

        Log.debug(TAG, LogMessages.compose("bkup", "valid"), (patchData != null ? patchData.isBackupInvalid() : "NA") + " ");

        Log.info(TAG, LogMessages.compose("atmpting", "to", "send", "patch", "strt", "with", "strt", "timestamp"), timestamp);

        WebcardioLoggly.logEvent("Start_Command_Sent", String.valueOf(timestamp));
        if (socket != null) {
            socket.send(patchStateMessage);
        }
        // Zero makes the first keep-alive check due as soon as a live packet has arrived.
        long timeKeepAlive = 0;

        try {
            // With a factor of 1, keep-alives are spaced one timeDiff apart in wall-clock
            // milliseconds.
            long sleepTimeInput = 1;
            // The first due keep-alive is only logged and marks skipped; every later due one is
            // sent.
            boolean skipped = false;

            while (connected) {

                if (socket != null) {
                    // Received data reaches onPacketReceived through the socket callback; a
                    // timeout or I/O error ends the loop through the catch blocks below.
                    socket.receive();
                }

                // Until the first live packet seeds lastPacketTime, the deadline keeps being
                // pushed one interval ahead, so no keep-alive is sent.
                if (lastPacketTime != -1) {
                    if (System.currentTimeMillis() >= timeKeepAlive) {
                        if (skipped) {
                            // The keep-alive carries the gap-free mark, which lags behind received
                            // packets while gaps are still missing.
                            long keepAlivePacket = lastPacketTime;
                            if (connected) {
                                byte[] keepAliveMessage = new byte[11];
                                keepAliveMessage[0] = (byte) (0x04 & 0xff);
                                keepAliveMessage[1] = (byte) (0x08 & 0xff);
                                System.arraycopy(Utils.longToBytes(keepAlivePacket), 0, keepAliveMessage, 2, 8);
                                keepAliveMessage[10] = (byte) (0xFF);
                                lastKeepAliveTime = keepAlivePacket;
                                Log.debug(TAG, LogMessages.compose("keep alive"), keepAlivePacket);
                                if (socket != null) {
                                    socket.send(keepAliveMessage);
                                }
                            }
                        } else {
                            Log.info(TAG, "Skipped keep Alive");
                            skipped = true;
                        }
                        timeKeepAlive = System.currentTimeMillis() + (sleepTimeInput * PatchConfig.timeDiff);
                    }
                } else {
                    timeKeepAlive = System.currentTimeMillis() + (sleepTimeInput * PatchConfig.timeDiff);
                }

                // Only the RUNNING state acts here: it retries the backup request on each pass
                // while none is pending.
                if (!Config.enabled) {
                    switch (getPatchState()) {
                        case RUNNING:
                            if (!backupPending && !patchData.isBackupInvalid() && patchData.isBackAvailable() && patchData.sessionCount > 0)
                                requestBackupData();
                            break;
                    }
                } else {
                    // Credentials are sent again on every loop pass for as long as
                    // isRestartModeEnabled returns true.
                    if (callBack != null && callBack.isRestartModeEnabled()) {
                        sendCredentials(callBack.getRestartSSID(), callBack.getRestartPassword());
                        // The password is masked in the log.
                        Log.debug(TAG, LogMessages.compose("send", "patch", "restrt", "ssid"), callBack.getRestartSSID(), "passwd", "****");
                        if (callBack != null) {
                            callBack.onLongSleepEnabled(Constants.PatchState.RESTART, -1);
                        }
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            Log.info(TAG, LogMessages.compose("live", "con", "thd", "satx"), "stopd");
            // Marked first so the loop and any callbacks see the connection as down.
            connected = false;
            // socket is null once disconnect has run, so an explicit disconnect does not also
            // report an error.
            if (socket != null) {
                String reason = e.getMessage();
                Log.info(TAG, LogMessages.compose("live", "sckt", "tm o"), System.currentTimeMillis());
                // Teardown runs before the error is reported.
                disconnect();
                if (callBack != null) {
                    callBack.onError(reason);
                }
            }
        } catch (IOException e) {
            Log.info(TAG, LogMessages.compose("live", "con", "thd", "satx"), "stopd");
            connected = false;
            // As above, an error after an explicit disconnect is not reported.
            if (socket != null) {
                onError(e.getMessage());
            }
        }
    }

    /**
     * Send state change request of the patchState.
     *
     * @param patchState Need a patchState to do specific functionality and update the states.
     */
    public final void sendStateChange(Constants.PatchState patchState) {
        // Only TURN_OFF and LONG_SLEEP send anything, and only while connected; other states are
        // ignored.
        Log.info(TAG, "sendStateChangeRequest: " + connected + "," + patchState);
        if (connected) {
            long timeFor = -1;
            switch (patchState) {
                case TURN_OFF:
                    byte[] turnOFF = {0x05, 0x00, (byte) 0xFF};
                    Log.info(TAG, LogMessages.compose("atmpting", "to", "send", "patch", "turn off"));
                    if (socket != null) {
                        socket.send(turnOFF);
                    } else {
                        Log.info(TAG, "sendStateChangeRequest: Skipped Turn off");
                    }
                    // The callback is told of the turn-off with duration -1 even when no socket
                    // was available to send it.
                    if (callBack != null) {
                        callBack.onLongSleepEnabled(patchState, -1);
                    }
                    break;
                case LONG_SLEEP:

                    // If long sleep is disabled, timeFor stays -1 and the check below suppresses
                    // the message.
                    if (callBack.isLongSleepEnabled()) {
                        timeFor = callBack.getLongSleepDuration();
                    }
                    byte[] longSleep;
                    // With compression on, four bytes of the long form are sent in a 7-byte
                    // message; otherwise a 5-byte message carries the value cast to short, so only
                    // durations up to 32767 pass through unchanged.
                    if(PatchConfig.isCompressionEnabled) {
                        longSleep = new byte[7];
                        longSleep[0] = 0x08;
                        longSleep[1] = 0x04;
                        byte[] timeInBytes = Utils.longToBytes(timeFor);
                        longSleep[2] = timeInBytes[0];
                        longSleep[3] = timeInBytes[1];
                        longSleep[4] = timeInBytes[2];
                        longSleep[5] = timeInBytes[3];
                        longSleep[6] = (byte) 0xFF;
                    }else {
                        longSleep = new byte[5];
                        longSleep[0] = 0x08;
                        longSleep[1] = 0x02;
                        byte[] timeinBytes = Utils.shortToBytes((short)timeFor);
                        longSleep[2] = timeinBytes[0];
                        longSleep[3] = timeinBytes[1];
                        longSleep[4] = (byte) 0xFF;

                    }
                    Log.info(TAG, LogMessages.compose("atmpting", "to", "send", "patch", "sleep", "with", "duratn"), timeFor);
                    // Only durations over 60 are sent and reported: 60 sends nothing, while 61 is
                    // sent.
                    if (timeFor > 60) {
                        if (socket != null) {
                            socket.send(longSleep);
                        } else {
                            Log.info(TAG, "sendStateChangeRequest: Skipped Long Sleep");
                        }
                        if (callBack != null) {
                            callBack.onLongSleepEnabled(patchState, timeFor);
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Starts the backup download after a short delay.
     * When a backup session finishes, the patch broadcast is checked again: if the session range
     * equals the finished backup session range, the backup session is finished.
     * <p>
     * If not then, the backup is requested again.
     */
    private void requestBackupData() {
        // Without a backup connection nothing is scheduled and backupPending is left unchanged.
        if (backupConnection == null)
            return;
        Log.info(TAG, LogMessages.compose("bkup", "reqst"), "in prgx");

        // The main-looper handler runs the start after 2000 ms on the main thread, while
        // backupPending is set now so the receive loop does not schedule again in the meantime.
        Handler handler = new Handler(Looper.getMainLooper());
        backupPending = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rechecked because a disconnect may happen during the delay.
                if (connected) {
                    backupConnection.start(new BaseBackupPatchDataConnection.IConnectionCallBack() {
                        @Override
                        public final boolean onPacketReceived(PacketData data) {
                            // Backup packets are forwarded as BACKUP and always flagged as
                            // session-available.
                            if (connected && callBack != null) {
                                lastBackupPacketId = data.getPacketIdentifier();
                                callBack.onPacketReceived(Constants.PacketType.BACKUP, data, true);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public final void onErrorMessage(String message) {
                            Log.info(TAG, LogMessages.compose("bkup", "con", "err"), message);
                        }

                        @Override
                        public final void onStateChanged(String info) {
                            if (connected && callBack != null) {
                                // lastBackupWithoutLoss holds either this String or the Long from
                                // onBlockIndexUpdated; getStatistics reads whichever was stored
                                // last.
                                lastBackupWithoutLoss = info;
                                callBack.onLastPacketWithoutLost(Constants.PacketType.BACKUP, info);
                            }
                        }

                        @Override
                        public final void onBlockIndexUpdated(long blockIndex) {
                            if (connected && callBack != null) {
                                lastBackupWithoutLoss = blockIndex;
                                callBack.onLastPacketWithoutLost(Constants.PacketType.BACKUP, blockIndex);
                            }
                        }

                        @Override
                        public final void onSessionRange(final long startTime, final long endTime) {
                            Log.info("SLEEP_TEST", "onFinish: Backup Finish " + connected);
                            if (connected){
                                backupConnection.stopThread();
                                FindPatchConnection.getInstance().registerCallback(new FindPatchConnection.IConnectionCallBack() {
                                    @Override
                                    public boolean onPacketReceived(BroadcastData data) {
                                        Log.info("SLEEP_TEST", "FIND PATCH onPacketReceived: ");
                                        // Broadcasts from other patches are left unhandled.
                                        if (!patchData.getPatchName().equals(data.getPatchName())) {
                                            return false;
                                        }
                                        patchData = data;
                                        if (!patchData.isBackupInvalid()) {
                                            if (patchData.isBackAvailable() && patchData.sessionCount != 0) {
                                                // Example: a finished range of 100 to 200 with a
                                                // first broadcast session of 100 to 200 finishes the
                                                // backup; 300 to 400 means the session changed, so
                                                // the connection is refreshed and requested again.
                                                if (patchData.sessionDuration[0][0] == startTime
                                                        && patchData.sessionDuration[0][1] == endTime) {
                                                    backupConnection.tryFinish();
                                                } else {
                                                    Log.info(TAG, LogMessages.compose("bkup", "session", "deletd"), startTime);
                                                    backupConnection.setBroadcastData(patchData);
                                                    requestBackupData();
                                                }
                                            } else {
                                                // No sessions remain, so the download is reported
                                                // complete.
                                                if (callBack != null)
                                                    callBack.onMissingPacketReceived();
                                            }
                                        } else {
                                            Log.info(TAG, LogMessages.compose("bkup", "session"), "invalid");
                                        }
                                        return true;
                                    }

                                    @Override
                                    public boolean onError(String error) {
                                        Log.info(TAG, LogMessages.compose("bkup", "con", "err"), error);
                                        return false;
                                    }

                                    @Override
                                    public boolean onTimeout() {
                                        Log.info(TAG, LogMessages.compose("bkup", "con", "err", "tm o"));
                                        return false;
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onPacketProcessed() {
                            // callBack is not null-checked here, unlike the other handlers.
                            callBack.onUpdateRemainingTransferTime();
                        }
                    });
                }
            }
        }, 2000);
    }

    /**
     * Also used by run when an IOException ends the loop.
     */
    @Override
    public final void onError(String error) {
        Log.info(TAG, LogMessages.compose("live", "con", "err"), error);
        if (callBack != null) callBack.onError(error);
    }

    /**
     * It is used to set the patch state.
     *
     * @param patchState The state to set.
     */
    public final void setPatchState(Constants.PatchState patchState) {
        // Synchronized so a state set on another thread is seen by the receive loop, which reads
        // it on every pass.
        synchronized (this) {
            this.patchState = patchState;
        }
    }

    /**
     * Use to get the patch state and for checking which state need to send to the patch.
     *
     * @return current state of the patch.
     */
    private Constants.PatchState getPatchState() {
        synchronized (this) {
            // This logs on every read, including each loop pass in run.
            Log.info(TAG, "Patch State: " + patchState);
            return patchState;
        }
    }

    /**
     * Disconnect the active socket connection.
     * missing connection and backup connection also will disconnect.
     */
    public final void disconnect() {

        // Cleared first so the run loop and every callback that checks connected stop forwarding.
        connected = false;
        if (backupConnection != null) {
            Log.debug(TAG, LogMessages.compose("live", "discontd", "bkup", "con"));
            // The count is saved before the backup connection is disconnected, for getStatistics.
            backupMissCount = backupConnection.getMissingCount();
            backupConnection.disconnect();
        }
        if (missingConnection != null) {
            Log.debug(TAG, LogMessages.compose("live", "discontd", "miss", "con"));
            missingConnection.transmitCounts.clear();
            try {
                Log.debug(MissingPatchDataConnection.logTag, LogMessages.compose("live", "miss", "list", "clrd"));
                // The list is cleared under liveWriteLock because the missing thread reads the same
                // list.
                missingConnection.liveWriteLock.lock();
                // Cleared so a new connection does not request old gaps.
                missingConnection.liveMissing.clear();
            } finally {
                missingConnection.liveWriteLock.unlock();
            }
            missingConnection.clearBackupMissing();
            missingConnection.clearBlockMissing();
            Log.debug(MissingPatchDataConnection.logTag, LogMessages.compose("miss", "con", "discontd"));
            // Lets the next gap start a fresh missing thread.
            missingConnection.running = false;
            if (missingConnection.socket != null) {
                missingConnection.socket.close();
            }
            // Clears the static field only; missingConnection here still refers to the old object.
            MissingPatchDataConnection.instance = null;
        }
        // Lets the next connection request backup data again.
        backupPending = false;
        if (socket != null) {
            // Nulled so the catch blocks in run skip reporting after an explicit disconnect.
            socket.close();
            socket = null;
        }
    }


    /**
     * Get the Statics of the broadcast and return the details.
     *
     * @return Last Live packet id , Last keep alive packet id, Last backup packet id,
     * Missed Count, Last Backup without loss packet id
     */

    @NonNull
    public final JSONObject getStatistics() {
        // Each value is reset right after it is read, so every call reports only what happened
        // since the previous call.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("Last_Live", lastLivePacketId);
            lastLivePacketId = 0;
            jsonData.put("Last_Keep_Alive", lastKeepAliveTime);
            lastKeepAliveTime = 0;
            jsonData.put("Last_Backup", lastBackupPacketId);
            lastBackupPacketId = 0;
            jsonData.put("Backup_Miss_Count", backupMissCount);
            backupMissCount = 0;

            if (PatchConfig.isCompressionEnabled &&lastBackupWithoutLoss != null) {
                // The cast assumes the String form stored by onStateChanged; the JSON value under
                // that key replaces the raw string.
                String input = (String) lastBackupWithoutLoss;
                if (input.contains("last_backup_without_loss")) {
                    JSONObject backupJson = new JSONObject(input);
                    if (backupJson.has("last_backup_without_loss")) {
                        lastBackupWithoutLoss = backupJson.get("last_backup_without_loss");
                    }
                }
            }
            // Reports 0 when nothing was stored since the last call.
            jsonData.put("Last_Backup_Without_Loss", (lastBackupWithoutLoss == null) ? 0 : lastBackupWithoutLoss);
            lastBackupWithoutLoss = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Loggly_Error", e.getMessage());
        }
        return jsonData;
    }

    /**
     * This Interface for all the connection callback
     */

    public interface IConnectionCallBack {
        /**
         * @param type    Packet type
         * @param packet  Packet data in exact format
         * @param isLast  last session available or not
         */
        boolean onPacketReceived(Constants.PacketType type, PacketData packet, boolean isLast);

        /**
         * @param message Error message
         */
        void onError(String message);

        /**
         * When non-null, it is passed to a newly created backup connection so the download resumes
         * from that point.
         */
        String getLastDisconnectedPacketTime();

        /***
         * Display The last packet without loss
         * @param time time of the last packet without loss
         */
        void onLastPacketWithoutLost(Constants.PacketType type, long time);

        /**
         * Variant used by the backup connection, which reports progress as a string.
         */
        void onLastPacketWithoutLost(Constants.PacketType type, String info);

        /**
         * Called when the missing list empties with no backup to follow, or when a finished backup
         * leaves no sessions.
         */
        void onMissingPacketReceived();

        /**
         * Called after each backup packet is processed.
         */
        void onUpdateRemainingTransferTime();

        /**
         * Receives the first live packet of the connection.
         */
        void onSessionStart(PacketData packet);

        /**
         * Receives -1 as the duration for turn-off and restart.
         */
        void onLongSleepEnabled(Constants.PatchState state, long timeSecond);

        /**
         * When false, sendStateChange sends no long-sleep message.
         */
        boolean isLongSleepEnabled();

        long getLongSleepDuration();

        /**
         * Checked on every loop pass while Config.enabled is true.
         */
        boolean isRestartModeEnabled();

        String getRestartSSID();

        /**
         * Sent as the password in sendCredentials, limited to 16 encoded bytes.
         */
        String getRestartPassword();
    }


}
