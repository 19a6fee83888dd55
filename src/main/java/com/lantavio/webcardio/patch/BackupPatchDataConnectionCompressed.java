/*
 * Downloads the stored blocks of the first session in broadcastData over a socket and hands each
 * block to an IConnectionCallBack. When decompression is enabled, blocks are decompressed through
 * the native library first. Once every block is accounted for, it asks for the session range to be
 * deleted. start() launches run() on a worker thread; run() sends a resume request from the
 * loss-free checkpoint whenever no data has arrived, then blocks in socket.receive(), and packets
 * come back through onPacketReceived. Gaps are queued on MissingPatchDataConnection, whose own
 * thread feeds blocks back through the callback built in requestMissingBlocks. The checkpoint is
 * published as JSON through onStateChanged and reloaded by restoreState. This instance's monitor
 * guards packet handling, lock guards missingConnection, and decompressLock serializes native
 * calls.
 */
package com.lantavio.webcardio.patch;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.PacketDataCompressed;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupPatchDataConnectionCompressed extends BaseBackupPatchDataConnection {

    private static final String TAG = "Backup Compressed";
    /**
     * Static, so one native decompression runs at a time across the main packet path and the
     * missing-block thread.
     */
    private static final Object decompressLock = new Object();
    /**
     * Last sample index covered by blocks received without a gap; becomes windowEnd once the
     * session is complete.
     */
    private long sampleIndex = 1L;
    /**
     * Last sample of the newest block seen, even past a gap; copied into sampleIndex when the
     * missing list empties.
     */
    private long lastSampleIndex;
    /**
     * Newest block reached without a gap before it; this is the checkpoint reported through
     * onStateChanged.
     */
    private long currentBlockIndex = 0L;
    /**
     * Newest block index seen so far; the next in-order block must be lastBlockIndex + 1.
     */
    private long lastBlockIndex = -1L;
    /**
     * Sample checkpoint that run resumes from; set by restoreState or by the timeout path, and 1
     * until then.
     */
    private long lastBackupWithoutLoss = 1L;
    private long lastBlockIndexWithoutLoss = 0L;
    private long sessionStart;
    private long sessionEnd;
    private long windowStart;
    private long windowEnd;
    /**
     * sessionStart, sessionEnd and blockCount come from sessionDuration[0]; the window is the same
     * range shifted by PatchConfig.correctionFactor.
     */
    private long blockCount;
    private long blockOffset = 0;
    /**
     * -1 means no first block is known yet; advanceWithoutLoss fills it with the first loss-free
     * block.
     */
    private long startBlockIndex = -1L;

    @Override
    public final void onPacketReceived(BasePatchData data) {
        handleCompressedPacket((PacketDataCompressed) data);
    }

    private BackupPatchDataConnectionCompressed(BroadcastData broadcastData) {
        initSocket(broadcastData);
    }

    /**
     * The instance is the static shared by both connection types, so a later call returns the
     * existing object and does not use its broadcastData argument.
     */
    public static BaseBackupPatchDataConnection getInstance(BroadcastData broadcastData) {
        if (instance == null) {
            instance = new BackupPatchDataConnectionCompressed(broadcastData);
        }
        return instance;
    }

    @Override
    final void start(BaseBackupPatchDataConnection.IConnectionCallBack callBack) {
        this.callBack = callBack;
        synchronized (lock) {
            missingConnection = MissingPatchDataConnection.getInstance(broadcastData);
        }
        dataReceived = false;
        blockOffset = broadcastData.getBlockOffset();
        if (!running) {
            Log.info(TAG, "Backup Thread started...");
            running = true;
            workerThread = new Thread(this);
            workerThread.setName("bkup");
            workerThread.start();
        } else {
            Log.info(TAG, LogMessages.compose("bkup", "con", "thd", "alrdy", "start"));
        }
    }

    @Override
    public void run() {
        Log.debug(TAG, LogMessages.compose("bkup", "con", "start"));

        while (running) {
            // dataReceived stays false until a valid packet arrives, so each pass that ends in a
            // timeout or error sends the request again.
            if (!dataReceived) {
                sessionStart = broadcastData.sessionDuration[0][0];
                sessionEnd = broadcastData.sessionDuration[0][1];
                blockCount = broadcastData.sessionDuration[0][2];
                windowStart = sessionStart + PatchConfig.correctionFactor;
                windowEnd = sessionEnd + PatchConfig.correctionFactor;
                Log.info(TAG, "Session Details:{ Start: [" + sessionStart + "," + windowStart + "], End: [" + sessionEnd + " , " + windowEnd + "]},"
                        + "Last connection info: { Sample Index: " + sampleIndex + ", Block Index: " + lastBlockIndexWithoutLoss + "}, "
                        + "Block Details:{ Count: " + blockCount + ", Offset: " + blockOffset + "}");
                // Resuming needs a checkpoint inside the window; the initial value 1 with
                // windowStart 1000 fails this test and falls to the fresh-start branch.
                boolean hasLastBackup = lastBackupWithoutLoss >= windowStart && lastBackupWithoutLoss < windowEnd;
                if (hasLastBackup) {
                    sampleIndex = lastBackupWithoutLoss;
                    lastSampleIndex = sampleIndex;
                    // Keeps the request from starting before the session's first block: with
                    // blockOffset 20 and a checkpoint block of 5, currentBlockIndex becomes 19 and
                    // block 20 is requested.
                    currentBlockIndex = lastBlockIndexWithoutLoss >= blockOffset ? lastBlockIndexWithoutLoss : blockOffset - 1;
                    if (startBlockIndex < blockOffset) {
                        startBlockIndex = blockOffset;
                    }
                    // The request subtracts correctionFactor to go back to session coordinates:
                    // with a checkpoint of 1500 and a factor of 100, it asks from sample 1401.
                    lastBlockIndex = currentBlockIndex;
                    // Command 3 requests the backup data
                    sendRequest((byte) 3, sampleIndex + 1 - PatchConfig.correctionFactor, currentBlockIndex + 1);
                } else if (windowEnd == lastBackupWithoutLoss) {
                    // A checkpoint at windowEnd means every sample arrived; tryFinish stops the
                    // loop only if no blocks are still missing.
                    running = tryFinish();
                } else {
                    // With no usable checkpoint, the state resets to just before the window and
                    // the whole session is requested from sessionStart and block 0.
                    startBlockIndex = -1;
                    sampleIndex = windowStart - 1L;
                    lastSampleIndex = sampleIndex;
                    currentBlockIndex = blockOffset - 1;
                    lastBlockIndex = currentBlockIndex;
                    sendRequest((byte) 3, sessionStart, 0);
                }
            }

            try {
                if (socket != null) {
                    socket.receive();
                }
            } catch (SocketTimeoutException e) {
                // Resets the socket before handleSocketTimeout, which may queue missing blocks or
                // reset the checkpoint.
                if (socket != null) {
                    socket.reset();
                    handleSocketTimeout();
                }
            } catch (IOException e) {
                if (socket != null) {
                    socket.reset();
                    onError(e.getMessage());
                }
            }
        }

        Log.debug(TAG, LogMessages.compose("bkup", "con", "stopd"));
    }

    /**
     * Synchronized on this, the monitor that the missing-block callbacks and handleSocketTimeout
     * also use; packets whose sample index falls outside windowStart..windowEnd are dropped
     * without setting dataReceived.
     */
    private synchronized void handleCompressedPacket(PacketDataCompressed packetDataCompressed) {
        if (!running) {
            return;
        }
        Log.info(TAG, LogMessages.compose("bkup", "pkt", "rxed"), packetDataCompressed.toString());
        if (callBack == null) {
            return;
        }
        PacketData packetData;
        short sampleCount = packetDataCompressed.blockHeader.getCh0SampleCount();
        long sampleIndex = packetDataCompressed.blockHeader.getCh0SampleIndex();
        long blockIndex = packetDataCompressed.blockHeader.getBlockIndex();
        boolean isSampleIndexValid = sampleIndex >= windowStart && sampleIndex <= windowEnd;

        if (isSampleIndexValid) {
            // Native decompression only runs when it is enabled and neither channel count is -1;
            // otherwise the raw channel data and header values are copied into a PacketData.
            if (PatchConfig.decompressionEnabled && packetDataCompressed.getBlockHeader().getCh0SampleCount() != -1 && packetDataCompressed.getBlockHeader().getCh1SampleCount() != -1) {
                synchronized (decompressLock) {
                    packetData = decompressData(packetDataCompressed);
                }
                Log.info(TAG, "Packet Data" + packetData.toString());
            } else {
                packetData = new PacketData.PacketDataBuilder().setChannel0Data(packetDataCompressed.getChannel0Data()).setChannel1Data(packetDataCompressed.getChannel1Data()).setCh0SampleIndex(packetDataCompressed.blockHeader.getCh0SampleIndex()).setCh1SampleIndex(packetDataCompressed.blockHeader.getCh1SampleIndex()).setCh0Count(packetDataCompressed.blockHeader.getCh0SampleCount()).setCh1Count(packetDataCompressed.blockHeader.getCh1SampleCount()).build();
            }
            callBack.onPacketReceived(packetData);

            boolean isCorrectBlockIndex = blockIndex == lastBlockIndex + 1;
            if (isCorrectBlockIndex) {
                advanceWithoutLoss(packetDataCompressed);
                // With blockOffset 20 and blockCount 50, the block with index 69 gives 69 - 20 + 1
                // = 50 and triggers finishing.
                if ((currentBlockIndex - blockOffset + 1) >= blockCount) {
                    this.sampleIndex = windowEnd;
                    running = tryFinish();
                }
            } else {
                // With lastBlockIndex 10 and block 14 received, the count is 3 and blocks 11, 12
                // and 13 are queued; a late or duplicate block gives zero or less and queues
                // nothing.
                long blockMissCount = blockIndex - (lastBlockIndex + 1);
                Log.info(TAG, "Block Miss count: " + blockMissCount);
                if (blockMissCount > 0) {
                    synchronized (lock) {
                        if (missingConnection != null) {
                            for (int i = 1; i <= blockMissCount; i++) {
                                missingConnection.addBlockMissing(lastBlockIndex + i, sessionStart);
                            }
                        }
                    }
                    requestMissingBlocks();
                }
            }
            // Moves forward even after a gap, so the next block is judged against the newest one;
            // a late older block does not move it back.
            if (blockIndex > lastBlockIndex) {
                lastBlockIndex = blockIndex;
                lastSampleIndex = sampleIndex + sampleCount - 1;
            }
            callBack.onPacketProcessed();

            dataReceived = true;
        }
    }

    /**
     * Moves the checkpoint only when the block directly follows currentBlockIndex or its header is
     * marked discontinuous. For example, ch0SampleIndex 500 with count 25 gives sampleIndex 524.
     */
    private synchronized void advanceWithoutLoss(PacketDataCompressed data) {
        if (!running) {
            return;
        }

        long blockIndex = data.blockHeader.getBlockIndex();

        if (currentBlockIndex + 1 == blockIndex || data.blockHeader.isBlockDiscontinuous()) {
            sampleIndex = data.blockHeader.getCh0SampleIndex() + data.blockHeader.getCh0SampleCount() - 1;
            currentBlockIndex = blockIndex;
            if (startBlockIndex == -1) {
                startBlockIndex = blockIndex;
            }
            lastBackupWithoutLoss = sampleIndex;
            Log.info(TAG, LogMessages.compose("last", "bkup", "pkt", "withot", "loss"));

            if (callBack != null) {
                callBack.onStateChanged(buildStateJson(sampleIndex, currentBlockIndex, startBlockIndex));
            }
        }
    }

    @Override
    final void requestMissingBlocks() {
        synchronized (lock) {
            if (missingConnection != null) {
                missingConnection.blockCallBack = new MissingPatchDataConnection.IConnectionCallBack() {

                    @Override
                    public final boolean onPacket(final Object o) {
                        synchronized (BackupPatchDataConnectionCompressed.this) {
                            return handleMissingBlock((PacketDataCompressed) o);
                        }
                    }

                    // Runs under the outer connection's lock, like handleCompressedPacket.
                    private boolean handleMissingBlock(PacketDataCompressed data) {
                        Log.info(TAG, "Missing block received ->  " + data.toString());
                        if (running && callBack != null) {
                            PacketData packetData;
                            if (PatchConfig.decompressionEnabled && data.getBlockHeader().getCh0SampleCount() != -1 && data.getBlockHeader().getCh1SampleCount() != -1) {
                                synchronized (decompressLock) {
                                    packetData = decompressData(data);
                                }
                            } else {
                                packetData = new PacketData.PacketDataBuilder()
                                        .setChannel0Data(data.getChannel0Data())
                                        .setChannel1Data(data.getChannel1Data())
                                        .setCh0SampleIndex(data.blockHeader.getCh0SampleIndex())
                                        .setCh1SampleIndex(data.blockHeader.getCh1SampleIndex())
                                        .setCh0Count(data.blockHeader.getCh0SampleCount())
                                        .setCh1Count(data.blockHeader.getCh1SampleCount())
                                        .build();
                            }
                            callBack.onPacketReceived(packetData);

                            // A filled gap moves the checkpoint only if it is the block right
                            // after currentBlockIndex; otherwise the checkpoint waits.
                            advanceWithoutLoss(data);

                            callBack.onPacketProcessed();

                            if ((currentBlockIndex - blockOffset + 1) >= blockCount) {
                                Log.error(TAG, LogMessages.compose("bkup", "del", "reqstd", "from", "miss", "callb"));
                                sampleIndex = windowEnd;
                                running = tryFinish();
                            }

                            return true;
                        }
                        return false;
                    }

                    @Override
                    public final void onNextMissing(final long currentMissing) {
                        synchronized (BackupPatchDataConnectionCompressed.this) {
                            if (running) {
                                // The reported state points at the block before the oldest one
                                // still missing.
                                currentBlockIndex = currentMissing;
                                if (callBack != null) {
                                    callBack.onStateChanged(buildStateJson(sampleIndex, currentBlockIndex, startBlockIndex));
                                }
                            }
                        }
                    }

                    @Override
                    public final void onListEmpty() {
                        synchronized (BackupPatchDataConnectionCompressed.this) {
                            if (running) {
                                Log.info(TAG, "--- All missing blocks received ---");
                                sampleIndex = lastSampleIndex;
                                currentBlockIndex = lastBlockIndex;

                                if ((currentBlockIndex - blockOffset + 1) >= blockCount) {
                                    Log.info(TAG, LogMessages.compose("bkup", "del", "reqstd", "for", "miss", "callb"));
                                    sampleIndex = windowEnd;
                                    running = tryFinish();
                                }
                            }
                        }
                    }
                };

                if (!missingConnection.running) {
                    missingConnection.running = true;
                    Thread thread = new Thread(missingConnection);
                    thread.setName("bkup block miss");
                    thread.start();
                }
            }

        }
    }

    @Override
    final int getMissingCount() {
        if (missingConnection != null) {
            return missingConnection.getBlockMissingCount();
        }
        return 0;
    }

    @Override
    final boolean tryFinish() {
        synchronized (lock) {
            if (missingConnection != null && missingConnection.getBlockMissingCount() == 0) {
                // Command 7 requests deletion of the session range
                sendRequest((byte) 7, sessionStart, sessionEnd);
                if (callBack != null) {
                    // The null state is sent before onSessionRange, once the delete request has
                    // gone out.
                    callBack.onStateChanged(null);
                    callBack.onSessionRange(sessionStart, sessionEnd);
                }
                return false;
            }

            Log.debug(TAG, LogMessages.compose("bkup", "del", "reqst", "rejectd", "list", "not", "empty"));
        }
        return true;
    }

    @Override
    public final void stopThread() {
        super.stopThread();
    }

    /**
     * from and to are cast to int and written as 4 bytes each through Utils.intToBytes, at offsets
     * 3 and 7 of the 12-byte frame.
     */
    private void sendRequest(byte command, long from, long to) {
        Log.info(TAG, LogMessages.compose("bkup", "con", command == 7 ? "del" : "bkup", "from"), from + "," + to);
        // Layout: command, 9, 1, from (4 bytes), to (4 bytes), -1
        byte[] data = new byte[12];
        data[0] = command;
        data[1] = 9;
        data[2] = 1;

        System.arraycopy(Utils.intToBytes((int) from), 0, data, 3, 4);
        System.arraycopy(Utils.intToBytes((int) to), 0, data, 7, 4);

        data[11] = -1;

        socket.send(data);
    }

    /**
     * Acts only after data has started arriving. The count runs to the session's last block: with
     * blockCount 50, blockOffset 20 and lastBlockIndex 60, blocks 61 through 69 (9 blocks) are
     * queued.
     */
    private synchronized void handleSocketTimeout() {
        Log.info(TAG, LogMessages.compose("bkup", "sckt", "tm o"), System.currentTimeMillis());
        if (dataReceived && running) {
            long blockMissCount = blockCount + blockOffset - (lastBlockIndex + 1);
            Log.info(TAG, "Block Miss count: " + blockMissCount);
            if (blockMissCount > 0) {
                if (blockMissCount < 150L) {
                    synchronized (lock) {
                        if (missingConnection != null) {
                            for (int i = 1; i <= blockMissCount; i++) {
                                missingConnection.addBlockMissing(lastBlockIndex + i, sessionStart);
                            }
                        }
                    }
                    requestMissingBlocks();
                } else {
                    // At 150 or more missing blocks, the list is dropped. The current sampleIndex
                    // and currentBlockIndex become the checkpoint, and run requests again from
                    // there.
                    Log.info(TAG, "Block miss threshold reached: ");
                    synchronized (lock) {
                        if (missingConnection != null) {
                            missingConnection.clearBlockMissing();
                        }
                        lastBackupWithoutLoss = sampleIndex;
                        lastBlockIndexWithoutLoss = currentBlockIndex;
                        // Clearing dataReceived makes run send a resume request from the new
                        // checkpoint on its next pass.
                        dataReceived = false;
                    }
                }
            }
        }
    }

    @Override
    public final void restoreState(String savedState) {
        try {
            JSONObject jsonObject = new JSONObject(savedState);
            lastBackupWithoutLoss = Long.valueOf(jsonObject.getString(KEY_LAST_BACKUP_WITHOUT_LOSS));
            lastBlockIndexWithoutLoss = Long.valueOf(jsonObject.getString(KEY_LAST_BLOCK_INDEX_WITHOUT_LOSS));

            if (jsonObject.has(KEY_BLOCK_START_INDEX)) {
                startBlockIndex = Long.valueOf(jsonObject.getString(KEY_BLOCK_START_INDEX));
            }
        } catch (JSONException e) {
            Log.error(TAG, "Exception: " + e.getMessage());
        }
    }

    static {
        // Loads the native library when the class is initialized; decompressData depends on it.
        System.loadLibrary("decompression");
    }

    /**
     * This method helps to decompress the data
     *
     * @param data is used to get data samples to decompress
     * @return the decompressed packet data
     */
    private native PacketData decompressData(PacketDataCompressed data);
}
