/*
 * Fetches one stored session of packets from the patch over the socket, then asks the patch to
 * delete it. start launches a single worker thread whose run loop sends a range request (id 3) for
 * the window in broadcastData until data arrives. onPacketReceived forwards in-window packets to
 * callBack, keeps the highest time in lastTimestamp and the gap-free prefix in lastReceived, and
 * queues skipped times in the MissingPatchDataConnection, whose own thread refetches them under
 * the callback set in requestMissingBlocks. When lastReceived reaches the session end, tryFinish
 * sends a delete (id 7) once no backup times are queued. restoreState should run before start so
 * requestTime holds the resume point.
 */
package com.lantavio.webcardio.patch;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Class used to get the patch data from the backup connection.
 * This class sends the backup request and delete messages to backup.
 */
public class BackupPatchDataConnection extends BaseBackupPatchDataConnection {


    private static final String TAG = "BackupPatchDataConnection";
    /**
     * Highest packet time accounted for; -1 until a request sets it one step before the first
     * expected packet.
     */
    private long lastTimestamp = -1;
    /**
     * End of the gap-free run of received times; it moves one timeDiff step at a time in
     * updateLastReceived, or jumps in onNextMissing.
     */
    private long lastReceived = -1;
    /**
     * Resume point from restoreState, 0 unless restored; a value below sessionStart makes run
     * request the whole session.
     */
    private long requestTime;
    private long sessionStart;
    private long sessionEnd;
    /**
     * Counts packets outside the window seen before any inside it; the fifth one tries to end the
     * session.
     */
    private int missCount;

    private BackupPatchDataConnection(BroadcastData broadcastData) {
        initSocket(broadcastData);
    }


    /**
     * Lazily creates the single instance; once it exists, the broadcastData passed to later calls
     * is ignored.
     */
    public static BaseBackupPatchDataConnection getInstance(BroadcastData broadcastData) {

        if (instance == null) {
            instance = new BackupPatchDataConnection(broadcastData);
        }
        return instance;
    }

    @Override
    public final void start(IConnectionCallBack connectionCallBack) {
        callBack = connectionCallBack;
        synchronized (lock) {
            missingConnection = MissingPatchDataConnection.getInstance(broadcastData);
        }
        // Clearing dataReceived and missCount makes the run loop send a fresh range request, even
        // when the thread is already running, in which case no second thread is started.
        dataReceived = false;
        missCount = 0;
        if (!running) {
            Log.info("SLEEP_TEST", "Backup Thread started...");
            running = true;
            workerThread = new Thread(this);
            workerThread.setName("bkup");
            workerThread.start();
        } else {
            Log.info("SLEEP_TEST", "Backup Thread already running ...");
            Log.info(TAG, LogMessages.compose("bkup", "con", "thd", "alrdy", "start"));
        }
    }

    @Override
    public void run() {
        Log.debug(TAG, LogMessages.compose("bkup", "con", "start"));
        while (running) {
            // Until a packet lands, each pass re-sends the request. Example with window 1000..2000
            // and timeDiff 10: requestTime 1500 sets lastTimestamp 1500 and requests 1510..2000;
            // requestTime 2000 or more leaves nothing to fetch, so it tries to finish; requestTime
            // 0 sets lastTimestamp 990 and requests 1000..2000.
            if (!dataReceived) {
                // Backup session duration is taken from the broadcast.
                sessionStart = broadcastData.sessionDuration[0][0];
                sessionEnd = broadcastData.sessionDuration[0][1];
                if (requestTime >= sessionStart && requestTime < sessionEnd) {
                    lastTimestamp = requestTime;
                    Log.info("SLEEP_TEST", "Request Backup....");
                    Log.debug(TAG, LogMessages.compose("bkup", "reqstd", "from"), requestTime + PatchConfig.timeDiff);
                    Log.debug(TAG, LogMessages.compose("bkup", "reqstd", "to"), sessionEnd);
                    sendRequest((byte) 3, requestTime + PatchConfig.timeDiff, sessionEnd);

                } else if (sessionEnd <= requestTime) {
                    // tryFinish returns false once the delete was sent, which ends the loop, and
                    // true while backup times are still queued.
                    running = tryFinish();
                    Log.debug(TAG, LogMessages.compose("bkup", "del", "reqstd", "from", "loop"), sessionStart);

                } else {
                    lastTimestamp = sessionStart - PatchConfig.timeDiff;
                    Log.debug(TAG, LogMessages.compose("bkup", "reqstd", "from"), sessionStart);
                    Log.debug(TAG, LogMessages.compose("bkup", "reqstd", "to"), sessionEnd);
                    sendRequest((byte) 3, sessionStart, sessionEnd);
                }
                // Gap-free tracking starts just before the first expected packet, so
                // updateLastReceived accepts exactly that packet next.
                lastReceived = lastTimestamp;
            }
            try {
                if (socket != null)
                    socket.receive();
            } catch (SocketTimeoutException e) {
                if (socket != null) {
                    socket.reset();
                    Log.info(TAG, LogMessages.compose("bkup", "sckt", "tm o"), System.currentTimeMillis());
                    if (dataReceived && running) {
                        // A timeout after data started means the tail of the window is missing.
                        // Example: sessionEnd 2000, lastTimestamp 1950 and timeDiff 10 give count
                        // 5, so 1960 through 2000 are queued for the missing-data thread.
                        long count = (sessionEnd - lastTimestamp) / PatchConfig.timeDiff;
                        if (count > 0) {
                            // Up to 149 times are queued; at 150 or more the queue is cleared,
                            // requestTime rewinds to lastReceived and dataReceived is cleared, so
                            // the next pass requests the window again from the last gap-free time.
                            if (count < 150) {
                                synchronized (lock) {
                                    if (missingConnection != null) {
                                        for (int index = 0; index < count; index++) {
                                            missingConnection.addBackupMissing(lastTimestamp + PatchConfig.timeDiff * (index + 1));
                                        }

                                    }
                                }
                                // The queued times are the missing list's now, so a later timeout
                                // does not queue them again.
                                lastTimestamp += PatchConfig.timeDiff * count;
                                requestMissingBlocks();
                            } else {
                                Log.info(TAG, "Bkup miss threshold reached: Count->" + count);
                                synchronized (lock) {
                                    if (missingConnection != null) {
                                        missingConnection.clearBackupMissing();
                                    }
                                }
                                requestTime = lastReceived;
                                dataReceived = false;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Other socket errors reset the socket and go to onError; the loop keeps going
                // while running.
                if (socket != null) {
                    socket.reset();
                    onError(e.getMessage());
                }
            }
        }
        Log.debug(TAG, LogMessages.compose("bkup", "con", "stopd"));
    }

    /**
     * Each call replaces the missing connection's backup callback and starts its thread only if it
     * is not already running; nothing happens once this connection has stopped.
     */
    @Override
    public final void requestMissingBlocks() {
        synchronized (lock) {
            if (missingConnection != null && running) {
                missingConnection.backupCallBack = new MissingPatchDataConnection.IConnectionCallBack() {
                    @Override
                    public final boolean onPacket(Object data) {
                        // Packets fetched for the gaps go to the same callBack; it returns false,
                        // without forwarding, when this connection has stopped or has no callBack.
                        PacketData packet = (PacketData) data;
                        if (running && callBack != null) {
                            callBack.onPacketReceived(packet);
                            updateLastReceived(packet.getTime());
                            if (lastReceived == sessionEnd) {
                                Log.debug(TAG, LogMessages.compose("bkup", "del", "reqstd", "from", "miss", "callb"));
                                running = tryFinish();
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public final void onNextMissing(long index) {
                        // Under the connection's lock, as updateLastReceived writes lastReceived.
                        synchronized (BackupPatchDataConnection.this) {
                            if (running) {
                                // -1 moves the gap-free point to lastTimestamp; any other value
                                // becomes the new gap-free time.
                                if (index == -1) {
                                    lastReceived = lastTimestamp;
                                } else {
                                    lastReceived = index;
                                }
                                if (lastReceived == sessionEnd) {
                                    Log.debug(TAG, LogMessages.compose("bkup", "del", "reqstd", "for", "miss", "callb"));
                                    running = tryFinish();
                                }
                                if (callBack != null) {
                                    callBack.onBlockIndexUpdated(lastReceived);
                                }
                            }
                        }
                    }

                    @Override
                    public final void onListEmpty() {

                    }
                };
                if (!missingConnection.running) {
                    missingConnection.running = true;
                    Thread missThread = new Thread(missingConnection);
                    missThread.setName("bkup miss");
                    missThread.start();
                }
            }
        }
    }

    @Override
    public final void onPacketReceived(BasePatchData basePatchData) {
        PacketData packetData = (PacketData) basePatchData;
        if (running) {
            Log.info(TAG, LogMessages.compose("bkup", "pkt", "rxed"), packetData.getTime());
            if (callBack != null) {
                // Only packets inside the window, both ends included, are forwarded; the rest only
                // count toward missCount until data starts.
                if (packetData.getTime() >= sessionStart && packetData.getTime() <= sessionEnd) {
                    callBack.onPacketReceived(packetData);
                    // A packet more than one step past lastTimestamp leaves a gap. Example:
                    // lastTimestamp 1000, timeDiff 10 and packet 1040 give 3, queueing 1010, 1020
                    // and 1030; a packet at 1015 gives 0 and queues nothing.
                    if (packetData.getTime() > lastTimestamp + PatchConfig.timeDiff) {
                        long out_of_sequence = (packetData.getTime() - (lastTimestamp + PatchConfig.timeDiff)) / PatchConfig.timeDiff;
                        if (out_of_sequence != 0) {
                            synchronized (lock) {
                                if (missingConnection != null) {
                                    for (int index = 0; index < out_of_sequence; index++) {
                                        missingConnection.addBackupMissing(lastTimestamp + PatchConfig.timeDiff * (index + 1));
                                    }

                                }
                            }
                            requestMissingBlocks();
                        }
                    } else {
                        // An expected, late or repeated packet moves the gap-free point only when
                        // it is exactly the next step.
                        updateLastReceived(packetData.getTime());
                        if (lastReceived == sessionEnd) {
                            Log.debug(TAG, LogMessages.compose("bkup", "del", "reqstd", "from", "on", "pkt", "rxed"));
                            running = tryFinish();

                        }
                    }
                    // A late or repeated packet does not move it back.
                    lastTimestamp = Math.max(lastTimestamp, packetData.getTime());
                    dataReceived = true;
                } else if (!dataReceived) {
                    missCount++;
                    if (missCount >= 5) {
                        Log.info(TAG, "MULTIPLE_RESTART_ISSUE: Session Deleted");
                        running = tryFinish();
                    }
                }
            }
        }
    }

    /**
     * Returns the number of missing backup packets.
     */
    @Override
    final int getMissingCount() {
        return missingConnection != null ? missingConnection.getBackupMissingCount() : 0;
    }

    /**
     * Returns false, so callers stop running, only when the missing connection exists and holds no
     * backup times; it then sends the delete request for the window and reports the range.
     * Otherwise it returns true and the session goes on.
     */
    @Override
    public final boolean tryFinish() {
        synchronized (lock) {
            if (missingConnection != null && missingConnection.getBackupMissingCount() == 0) {
                sendRequest((byte) 7, sessionStart, sessionEnd);
                if (callBack != null) {
                    callBack.onSessionRange(sessionStart, sessionEnd);
                }
                return false;
            } else {
                Log.debug(TAG, LogMessages.compose("bkup", "del", "reqst", "rejectd", "list", "not", "empty"));
            }
            return true;
        }
    }

    /**
     * Sends the messages to backup.
     */
    private void sendRequest(byte messageID, long start, long end) {

        // Builds a 20-byte message: id (3 request, 7 delete), then 17, then 1, then start and end,
        // each Constants.TIMESTAMP_LENGTH bytes from Utils.longToBytes. 3 + 2n must fit
        // in 20, so n is at most 8 and byte 19 keeps its -1.
        int index = 0;
        Log.info(TAG, LogMessages.compose("bkup", "con", messageID == 7 ? "del" : "bkup", "reqst", "session", "strt"), (start));
        byte[] data = new byte[20];
        data[index] = messageID;
        index++;
        // message type
        data[index] = 17;
        index++;
        // length
        data[index] = 1;
        index++;
        // start timestamp
        System.arraycopy(Utils.longToBytes(start), 0, data, index, Constants.TIMESTAMP_LENGTH);
        // bitmap
        data[19] = -1;
        index += Constants.TIMESTAMP_LENGTH;
        // end timestamp
        System.arraycopy(Utils.longToBytes(end), 0, data, index, Constants.TIMESTAMP_LENGTH);
        // bitmap
        data[19] = -1;

        socket.send(data);

    }

    /**
     * This method is the update the {@link #lastReceived} to check when we received all the data.
     */

    private synchronized void updateLastReceived(long calculatedTime) {

        // Advances by exactly one step: with lastReceived 1000 and timeDiff 10, time 1010 moves it
        // and notifies callBack, while 1020 or a repeated 1000 changes nothing. The method is
        // synchronized on the instance, as onNextMissing is.
        if (running && lastReceived + PatchConfig.timeDiff == calculatedTime) {
            lastReceived = calculatedTime;
            Log.info(TAG, LogMessages.compose("last", "bkup", "pkt", "withot", "loss"), (calculatedTime));
            if (callBack != null) {
                callBack.onBlockIndexUpdated(lastReceived);
            }
        }
    }

    @Override
    public final void restoreState(String last) {
        // Parses a decimal time; a null or non-numeric string throws NumberFormatException. It
        // takes effect on the next request sent while dataReceived is false.
        requestTime = Long.valueOf(last);
    }

}
