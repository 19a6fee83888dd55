/*
 * Keeps three lists of data the patch did not deliver (live packet times, backup packet times and
 * backup block indexes) and asks for them again over a MissingDataSocket from a Runnable loop.
 * Callers add to the backup and block lists through addBackupMissing and addBlockMissing. run()
 * sends at most one request frame per second, for the first non-empty list in the order live,
 * backup, block, and calls socket.receive() on every pass. Replies come back through
 * onPacketReceived, which removes the matching entry and tells that list's IConnectionCallBack
 * about the packet and the next point still missing. When an entry comes up for a 21st request,
 * registerTransmit drops it and it is reported as if received.
 */
package com.lantavio.webcardio.patch;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.PacketDataCompressed;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.patch.socket.BaseSocket;
import com.lantavio.webcardio.patch.socket.MissingDataSocket;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MissingPatchDataConnection<T extends BasePatchData> implements BaseSocket.ISocketCallBack<T>, Runnable {
    static final String logTag = "MissingPatchDataConnection";
    /**
     * Shared instance, created by the first getInstance call and never replaced afterwards.
     */
    static MissingPatchDataConnection instance;
    /**
     * Request counts keyed by the raw Long value and shared by all three lists, so a packet time
     * and a block index with the same value use one counter.
     */
    Map<Long, Integer> transmitCounts;
    /**
     * One read/write lock per list. The write locks guard adds and clears, and the read locks
     * guard only the fetching of the list reference in the getters.
     */
    private ReadWriteLock liveLock;
    private ReadWriteLock backupLock;
    private ReadWriteLock blockLock;
    private Lock backupWriteLock;
    private Lock blockWriteLock;
    private Lock liveReadLock;
    private Lock backupReadLock;
    private Lock blockReadLock;
    MissingDataSocket socket;
    /**
     * Sent as the 4 bytes after the header in every block request. Each addBlockMissing call sets
     * it, and that method is the only place blockMissing gains entries, so it is set whenever the
     * block list is non-empty.
     */
    private Long lastBlockId;
    private Stack<Long> backupMissing;
    private Stack<Long> blockMissing;
    /**
     * Entries are appended at the end, so index 0 is the oldest one and each request covers the
     * first four entries at most.
     */
    Stack<Long> liveMissing;
    /**
     * Loop flag: run() does nothing unless this is already true, and run() sets it false once all
     * three lists are empty.
     */
    boolean running;
    IConnectionCallBack<PacketData> liveCallBack;
    IConnectionCallBack<PacketData> backupCallBack;
    IConnectionCallBack<PacketDataCompressed> blockCallBack;
    Lock liveWriteLock;
    /**
     * Milliseconds of the last request check; it starts at 0, so the first pass through the loop
     * checks at once.
     */
    private long lastCheckTime;
    private BroadcastData broadcastData;

    private MissingPatchDataConnection(BroadcastData broadcastData) {
        transmitCounts = new HashMap<>();
        this.liveLock = new ReentrantReadWriteLock();
        this.backupLock = new ReentrantReadWriteLock();
        this.blockLock = new ReentrantReadWriteLock();
        this.liveWriteLock = liveLock.writeLock();
        this.backupWriteLock = backupLock.writeLock();
        this.blockWriteLock = blockLock.writeLock();
        this.liveReadLock = liveLock.readLock();
        this.backupReadLock = backupLock.readLock();
        this.blockReadLock = blockLock.readLock();
        // The socket reports back through this object's onPacketReceived and onError.
        this.socket = new MissingDataSocket<T>(broadcastData);
        this.socket.callback = this;
        this.broadcastData = broadcastData;
        liveMissing = new Stack<>();
        backupMissing = new Stack<>();
        blockMissing = new Stack<>();
    }

    /**
     * The data argument is used only on the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static MissingPatchDataConnection getInstance(BroadcastData data) {
        if (instance == null) {
            instance = new MissingPatchDataConnection(data);
        }

        return instance;
    }

    public static MissingPatchDataConnection forBroadcast(BroadcastData data) {
        return getInstance(data);
    }

    @Override
    public void run() {

        Log.debug(logTag, LogMessages.compose("miss", "con", "start"));

        while (running) {

            // leaving this block skips the pending request and goes on to receive
            request:
            if (lastCheckTime + 1000 < System.currentTimeMillis()) {

                lastCheckTime = System.currentTimeMillis();

                // The loop stops once all three lists are empty. Only liveCallBack is told,
                // through onListEmpty, and the method returns before the stopped log line.
                running = !(getLiveList().size() == 0 && getBackupList().size() == 0 && getBlockList().size() == 0);

                if (!running) {
                    if (liveCallBack != null)
                        liveCallBack.onListEmpty();
                    return;
                }

                // Each check serves only one list, live first; backup and block entries wait until
                // every list ahead of them is empty.
                if (getLiveList().size() > 0) {
                    Log.info(logTag, LogMessages.compose("live", "miss", "pkt", "count"), getLiveList().size());
                    Log.info(logTag, LogMessages.compose("live", "miss", "pkt", "info"), getLiveList().toString());
                    // Sets the socket's packetType to the class that matches the list being
                    // requested in this round.
                    socket.packetType = PacketData.class;
                    sendMissingRequest(getLiveList(), (byte) 2);
                } else if (getBackupList().size() > 0) {
                    Log.info(logTag, LogMessages.compose("bkup", "miss", "pkt", "count"), getBackupList().size());
                    Log.info(logTag, LogMessages.compose("bkup", "miss", "pkt", "info"), getBackupList().toString());
                    socket.packetType = PacketData.class;
                    sendMissingRequest(getBackupList(), (byte) 6);
                } else if (getBlockList().size() > 0) {
                    Log.info(logTag, LogMessages.compose("bkup", "block", "miss", "pkt", "count"), getBlockList().size());
                    Log.info(logTag, LogMessages.compose("bkup", "block", "miss", "pkt", "info"), getBlockList().toString());
                    socket.packetType = PacketDataCompressed.class;
                    Stack<Long> list = getBlockList();
                    int size = list.size();
                    if (size > 4) {
                        size = 4;
                    }

                    int length = size * 4;
                    // Frame layout: code byte, length byte, count, 4-byte lastBlockId, up to four
                    // 4-byte little-endian block indexes, then the end byte. With four blocks the
                    // frame is 3 + 4 + 16 + 1 = 24 bytes and data[1] = 3 + 2 + 16 = 21.
                    byte[] data = new byte[3 + 4 + length + 1]; // last 1 comes from EOT

                    data[0] = 6;
                    data[1] = (byte) (3 + 2 + length);
                    data[2] = (byte) size;

                    // lastBlockId is cut to an int here, and the block indexes below are also sent
                    // as ints.
                    System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(lastBlockId.intValue()).array(), 0, data, 3, 4);

                    for (int index = 0; index < size; index++) {
                        try {

                            if (!running || list.isEmpty())
                                break request;

                            // index is an int, so list.remove(index) removes by position, while
                            // the remove calls in onPacketReceived remove by value.
                            if (registerTransmit(list.get(index))) {
                                // given up after 20 requests: dropped and reported as if received
                                list.remove(index);
                                if (blockCallBack != null) {
                                    if (list.size() > 0)
                                        blockCallBack.onNextMissing(list.get(0) - 1);
                                    else
                                        blockCallBack.onListEmpty();
                                }
                                break request;
                            }

                            // Block k goes at offset 7 + 4k, after the 3-byte header and
                            // lastBlockId; for k = 3 that is bytes 19 to 22.
                            System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(list.get(index).intValue()).array(), 0, data, 7 + (index * 4), 4);
                            Log.debug(logTag, LogMessages.compose("miss", "pkt", "reqstd"), list.get(index).intValue());

                        } catch (ArrayIndexOutOfBoundsException expected) {
                            // The partial frame is dropped; this catch is reached if the list
                            // shrank between the size check and get(index).
                            expected.printStackTrace();
                            Log.error(logTag, "Array index out of bound Exception:" + expected);
                            break request;
                        }
                    }
                    // The last byte is set to -1 (0xFF) as the end marker, and the length byte in
                    // data[1] does not count it.
                    data[data.length - 1] = -1;
                    socket.send(data);
                }
            }

            // runs even when no request was sent; a timeout is only logged, other IO errors go to
            // onError and the loop keeps going
            try {
                if (socket != null) {
                    socket.receive();
                }

            } catch (SocketTimeoutException e) {
                if (socket != null) {
                    Log.info(logTag, LogMessages.compose("miss", "sckt", "tm o"), System.currentTimeMillis());
                }
            } catch (IOException e) {

                if (socket != null) {
                    onError(e.getMessage());
                }
            }
        }

        Log.debug(logTag, LogMessages.compose("miss", "con", "stopd"));

    }


    /**
     * Sends one request holding the oldest entries of a packet-time list, at most four, each as an
     * 8-byte little-endian long. The frame is reqCode, length byte, count, entries and end byte;
     * with four entries it is 1 + 2 + 32 + 1 = 36 bytes and data[1] = 33. If any entry reaches its
     * request limit, it is removed, its callback gets the next missing point, and nothing is sent
     * this round.
     */
    private void sendMissingRequest(Stack<Long> list, byte reqCode) {
        int size = list.size();
        if (size > 4) {
            size = 4;
        }

        int length = size * 8;

        byte[] data = new byte[1 + 2 + length + 1];

        data[1] = (byte) (1 + length);
        data[0] = reqCode;
        data[2] = (byte) size;

        for (int index = 0; index < size; index++) {
            try {

                if (!running || list.isEmpty())
                    return;

                byte[] timeByte = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(list.get(index)).array();
                if (registerTransmit(list.get(index))) {
                    // given up after 20 requests: dropped and reported as if received
                    list.remove(index);
                    // reqCode 2 selects liveCallBack; any other code selects backupCallBack.
                    IConnectionCallBack<PacketData> callBack = reqCode == 2 ? liveCallBack : backupCallBack;
                    if (callBack != null)
                        callBack.onNextMissing(list.size() > 0 ? list.get(0) - PatchConfig.timeDiff : -1);
                    return;
                }
                // Entry k goes at offset 3 + 8k, so four entries fill bytes 3 to 34 and leave byte
                // 35 for the end marker.
                System.arraycopy(timeByte, 0, data, 3 + (index * 8), 8);
                Log.debug(logTag, LogMessages.compose("miss", "pkt", "reqstd"), list.get(index));

            } catch (ArrayIndexOutOfBoundsException expected) {
                expected.printStackTrace();
                Log.error(logTag, "Array index out of bound Exception:" + expected);
                // The partially filled frame is not sent.
                return;
            }
        }
        data[data.length - 1] = -1;
        socket.send(data);

    }


    /**
     * the first call for a key stores 0 and each later call stores the raised count, so calls 1 to
     * 20 store 0 to 19; the 21st call removes the key and returns true, and the caller then drops
     * the entry from its list
     */
    private boolean registerTransmit(Long time) {
        Integer value = transmitCounts.get(time);
        if (value == null) {
            Log.info(logTag, "transmit count is 0 for pkt" + time);
            transmitCounts.put(time, 0);
        } else {
            value++;
            Log.info(logTag, "transmit count is " + " " + value + " for " + time);
            if (value >= 20) {
                Log.info(logTag, "transmit count is more than 20 times");
                // The liveCallBack check only gates a debug log; nothing is called on the
                // callback.
                if (liveCallBack != null) {
                    Log.debug(logTag, LogMessages.compose("miss", "con", "bad"), System.currentTimeMillis());
                }
                transmitCounts.remove(time);
                return true;
            }
            transmitCounts.put(time, value);
        }
        return false;
    }


    /**
     * Handles one reply from the socket. A PacketData is matched by time against the live list
     * first and then the backup list; a PacketDataCompressed is matched by its block index against
     * the block list. A matched entry is removed, and its callback gets onPacket followed by the
     * next missing point. A reply that matches no list changes nothing except, for a PacketData,
     * its request count.
     */
    @Override
    public final void onPacketReceived(T pkt) {

        if (!running || pkt == null)
            return;

        if (pkt instanceof PacketData) {
            PacketData packetData = (PacketData) pkt;
            // The request count for this time is cleared whether or not the time is still on a
            // list; block replies do not clear their count here.
            transmitCounts.remove(packetData.getTime());
            if (getLiveList().contains(packetData.getTime())) {

                // getTime() is passed as an object, so this is remove(Object), which removes by
                // value and returns whether the time was found.
                Boolean bRemove = getLiveList().remove(packetData.getTime());

                Log.info(logTag, LogMessages.compose("live", "miss", "pkt", "rxed"), packetData.getTime());

                if (liveCallBack != null) {
                    liveCallBack.onPacket(packetData);
                    // the next point is the oldest entry (index 0, the first added) minus
                    // PatchConfig.timeDiff; -1 means the list is empty
                    if (getLiveList().size() > 0)
                        liveCallBack.onNextMissing(getLiveList().get(0) - PatchConfig.timeDiff);
                    else
                        liveCallBack.onNextMissing(-1);
                }
                return;
            } else if (getBackupList().contains(packetData.getTime())) {

                boolean bRemove = getBackupList().remove(packetData.getTime());

                Log.info(logTag, LogMessages.compose("bkup", "miss", "pkt", "rxed"), packetData.getTime(), " " + bRemove);

                if (backupCallBack != null) {
                    boolean res = backupCallBack.onPacket(packetData);
                    Log.info("DATA_TEST", "Missing Backup Data List: " + getBackupList().toString());
                    if (getBackupList().size() > 0) {
                        backupCallBack.onNextMissing(getBackupList().get(0) - PatchConfig.timeDiff);
                        Log.info("DATA_TEST", "Service Last Disconnect Time: " + (getBackupList().get(0) - PatchConfig.timeDiff));
                    } else
                        backupCallBack.onNextMissing(-1);
                }
                return;
            }
        } else if (pkt instanceof PacketDataCompressed) {
            PacketDataCompressed packetData = (PacketDataCompressed) pkt;
            // Blocks are matched by the block index in their header, which is the same value that
            // was put into the request frame.
            long time = packetData.blockHeader.getBlockIndex();
            if (getBlockList().contains(time)) {

                boolean bRemove = getBlockList().remove(time);

                Log.error(logTag, LogMessages.compose("bkup", "miss", "pkt", "rxed"), time, " " + bRemove);

                if (blockCallBack != null) {
                    boolean res = blockCallBack.onPacket(packetData);
                    Log.info("DATA_TEST", "Missing Backup Data List: " + getBlockList().toString());
                    if (getBlockList().size() > 0) {

                        // the callback gets the block before the oldest missing one; -1 when
                        // that is block 0
                        Long lDelta = getBlockList().get(0);
                        blockCallBack.onNextMissing(lDelta - 1);

                    } else
                        blockCallBack.onListEmpty();
                }
                return;
            }
        }
    }

    /**
     * Only logs the message, so after an IOException the run loop goes on and tries again.
     */
    @Override
    public final void onError(String msg) {
        Log.info(logTag, LogMessages.compose("miss", "con", "err"), msg);
    }

    /**
     * The read lock is held only while the reference is returned; the caller's later size, get and
     * remove calls on the stack run without this lock. The two getters below follow the same
     * pattern.
     */
    private Stack<Long> getLiveList() {
        try {
            liveReadLock.lock();
            return liveMissing;
        } finally {
            liveReadLock.unlock();

        }
    }

    private Stack<Long> getBackupList() {
        try {
            backupReadLock.lock();
            return backupMissing;
        } finally {
            backupReadLock.unlock();
        }
    }

    private Stack<Long> getBlockList() {
        try {
            blockReadLock.lock();
            return blockMissing;
        } finally {
            blockReadLock.unlock();
        }
    }

    /**
     * Appends the time under the write lock unless it is already there, so each time appears at
     * most once and the oldest stays at index 0.
     */
    final void addBackupMissing(long pktTime) {
        try {

            backupWriteLock.lock();
            if (!backupMissing.contains(pktTime)) {

                Log.debug(logTag, LogMessages.compose("add", "to", "bkup", "miss", "list"), pktTime);
                backupMissing.add(pktTime);

            }

        } finally {
            backupWriteLock.unlock();
        }
    }

    /**
     * lastBlockId is stored on every call, even when the block is already listed, so the most
     * recent value goes out with the next block request.
     */
    final void addBlockMissing(long block, long lastBlockId) {
        try {
            blockWriteLock.lock();
            this.lastBlockId = lastBlockId;
            if (!blockMissing.contains(block)) {

                Log.debug(logTag, LogMessages.compose("add", "to", "bkup", "block", "miss", "list"), block);
                blockMissing.add(block);

            }

        } finally {
            blockWriteLock.unlock();
        }
    }

    /**
     * Empties the list under the write lock. Counts in transmitCounts are kept, so a time that is
     * added again resumes its old request count.
     */
    final void clearBackupMissing() {
        try {

            Log.debug(logTag, LogMessages.compose("bkup", "miss", "list", "clrd"));
            backupWriteLock.lock();
            backupMissing.clear();

        } finally {

            backupWriteLock.unlock();

        }
    }

    /**
     * Empties the block list under its write lock and leaves lastBlockId and the request counts
     * unchanged.
     */
    final void clearBlockMissing() {
        try {

            Log.debug(logTag, LogMessages.compose("bkup", "block", "miss", "list", "clrd"));
            blockWriteLock.lock();
            blockMissing.clear();

        } finally {

            blockWriteLock.unlock();

        }
    }

    /**
     * Reads the size through the getter, logs it and returns it.
     */
    public final int getBackupMissingCount() {
        int size = getBackupList().size();
        Log.info(logTag, "Backup Missed Array Size : " + size);
        return size;
    }

    public final int getBlockMissingCount() {
        int size = getBlockList().size();
        Log.info(logTag, "Backup Block Missed Array Size : " + size);
        return size;
    }

    /**
     * Returns the same value as getBlockMissingCount, including its log line.
     */
    public final int getMissingBlockCount() {
        return getBlockMissingCount();
    }

    /**
     * Listener for one list. onPacket receives each reply that matched the list. For packet lists,
     * onNextMissing gets the oldest remaining time minus PatchConfig.timeDiff, or -1 when the list
     * is empty; for the block list it gets the oldest block index minus 1. onListEmpty fires when
     * the block list empties and, on liveCallBack, when run() stops.
     */
    public interface IConnectionCallBack<T> {
        boolean onPacket(T packetData);

        void onNextMissing(long nextPacketTime);

        void onListEmpty();
    }
}
