/*
 * Holds the fields decoded from a broadcast packet and picks which versioned parser fills them.
 * parseBroadcast reads the major and minor version bytes at 36 and 37 and hands the raw bytes to a
 * new parser object. Each parser's parsePacket calls its parent's parsePacket first and then reads
 * further fixed offsets into the same object. The result therefore carries every field the older
 * layouts define plus the ones its own layout adds. The getters and the backup-range check only
 * read what parsing stored.
 */
package com.lantavio.webcardio.common.models.broadcast;

import com.lantavio.webcardio.common.PatchVariant;
import com.lantavio.webcardio.common.models.BasePatchData;

import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Data model for broadcast data packet
 */
public class BroadcastData extends BasePatchData {
    public static final String TAG = "BroadcastData";
    String patchName;
    /**
     * Four version parts: the major byte, the minor byte, a little-endian short and a
     * little-endian int, filled by getPatchVersion on each call.
     */
    private transient int[] version = new int[4];
    short activeOnTIM;
    int radioContOnCnt;
    transient boolean isBackupInvalid;
    public boolean isBackAvailable;
    public int sessionCount;
    /**
     * One row per backup session; rows hold start and end in the 4.0 and 4.2 layouts, and start,
     * end and a third value from 4.3 on.
     */
    public long[][] sessionDuration;

    /**
     * Builds and returns a new object and leaves this one untouched. A major byte up to 4 with
     * minor 0 or 1 gives the 4.0 layout, and minor 2, 3 or 4 give the matching layout. Every other
     * pair, such as 5.0 or 4.7, falls through to the 5.0 layout.
     */
    public BroadcastData parseBroadcast(byte[] data, InetAddress address) {

        BroadcastData mBroadcastData;
        if ((data[36] <= 4) && (data[37] < 2)) {
            mBroadcastData = new BroadcastVer4_0().parsePacket(data, address);
        } else if ((data[36] <= 4) && (data[37] == 2)) {
            mBroadcastData = new BroadcastVer4_2().parsePacket(data, address);
        } else if ((data[36] <= 4) && (data[37] == 3)) {
            mBroadcastData = new BroadcastVer4_3().parsePacket(data, address);
        } else if ((data[36] <= 4) && (data[37] == 4)) {
            mBroadcastData = new BroadcastVer4_4().parsePacket(data, address);
        } else {
            mBroadcastData = new BroadcastVer5_0().parsePacket(data, address);
        }
        return mBroadcastData;
    }

    String getPatchVersion(byte[] data) {
        try {
            byte[] temp = Arrays.copyOfRange(data, 38, 40);
            byte[] temp1 = Arrays.copyOfRange(data, 40, 44);

            version[0] = data[36];
            version[1] = data[37];
            version[2] = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getShort();
            version[3] = ByteBuffer.wrap(temp1).order(ByteOrder.LITTLE_ENDIAN).getInt();

            return String.format("%s.%s.%s.%s", version[0], version[1], version[2], version[3]);
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean isBackupInvalid() {
        return isBackupInvalid;
    }

    //Packet header
    private static final transient int PACKET_MAGIC_NO = 0xC001BABE;
    /**
     * Condensed copy of header bytes 4 to 35, built by the 4.0 parser. Index 0 holds the fixed
     * value 49 and the four channel-valid flags share one byte. Two slots after the duration stay
     * zero, and the destination port bytes are left out.
     */
    public transient byte[] packetHeader = new byte[512];
    transient int pktMagicNo;
    transient char[] patch_id = new char[6];
    InetAddress address;
    int dst_port;
    int pktdur;

    /**
     * Checks only the first session row, inclusive at both ends: with row [100, 200], timestamps
     * 100, 150 and 200 pass and 201 fails. Testing isBackAvailable and sessionCount first keeps an
     * empty table from being indexed.
     */
    public boolean isPatchDataInBackupRange(long timestamp) {
        return isBackAvailable && sessionCount > 0 && sessionDuration[0][0] <= timestamp && sessionDuration[0][1] >= timestamp;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getDstPort() {
        return dst_port;
    }

    public String getPatchName() {
        return patchName;
    }
    
    public boolean isBackAvailable() {
        return isBackAvailable;
    }

    int boardType;
    int crcFailCount;
    int flashEraseFailCount;

    byte interruptMiss = 0;
    byte restartInfo = 0;
    byte restartCnt = 0;
    byte highestSyncLossCount;
    byte qFailCnt = 0;
    byte overflow = 0;
    byte bconMissCount;
    byte flashErrorCount;
    byte pktSenderQfailcnt;
    byte remoteTimeoutCount;
    byte scanTimeoutCount;
    byte radioStatCnt;
    byte radioStatConnectedCnt;
    byte disconnectStatus;
    int dot11TransmittedFragmentCount = 0;
    int dot11MultipleRetryCount = 0;
    int currentBatteryLevel = 0;
    int dot11FailedCount = 0;
    int dot11RetryCount = 0;
    int congestionCount = 0;
    int scanCount = 0;

    int radioOnTime = 0;
    int rssi = 0;
    transient String mac_id;
    String versionCode;
    int procedureInstance;
    transient int flashOverWritecount;

    short wakeToSleepThresholdExceeded;
    short wakeAbove200;
    short unicastRxCount;
    int taskStuckInfo;
    int stackOverflowTaskIndex;

    public int getCurrentBatteryLevel() {
        return currentBatteryLevel;
    }

    public String getVersionCode() {
        return versionCode;
    }

    /**
     * procedureInstance is assigned only by the 5.0 parser, from byte 120, so older layouts keep 0
     * and report DISPOSABLE.
     */
    public PatchVariant getPatchVariant() {
        if (procedureInstance == 0)
            return PatchVariant.DISPOSABLE;
        return PatchVariant.REUSABLE;
    }

    public int getProcedureInstance() {
        return procedureInstance;
    }

    public int getPacketDuration() {
        return pktdur;
    }
    // Channel Valid & Channel freq
    int [] ch_valid = new int[4];
    transient int  [] ch_freq = new int[4];
    transient int[] ch_res = new int[4];

	public int[] getChannelValid() {
        return ch_valid;
    }

    public int[] getChannelFrequency() {
        return ch_freq;
    }

    transient int compressionStatus  = 0;
   /**
    * Only a status byte of exactly 1 counts as enabled; the 4.3 parser reads it from byte 96, and
    * older layouts leave it 0.
    */
   public boolean isCompressionEnabled()
    {

        return compressionStatus == 1;
    }

    transient int compressedBlockSize = 0;
   public int getCompressedBlockSize()
    {

        return compressedBlockSize;
    }

    long referenceEpoch = 0;
    public long getReferenceEpoch(){
        return referenceEpoch;
    }

    transient int blockOffset=0;
  public  int getBlockOffset(){
        return  blockOffset;
    }



    /**
     * Compares the first four packet bytes, read big-endian by the 4.0 parser, with the expected
     * constant; any other value marks the packet corrupted.
     */
    @Override
    public boolean isCorrupted() {
        return pktMagicNo != PACKET_MAGIC_NO;
    }


}
