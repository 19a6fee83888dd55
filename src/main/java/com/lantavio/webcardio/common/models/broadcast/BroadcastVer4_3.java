/*
 * Decodes the 4.3 layout. It sets skipBackup before calling up so the 4.0 parse stops before its
 * 16-byte session table. It then reads compression, block and reference-time fields plus RSSI from
 * bytes 96 to 111. Finally it reads the session table itself at 12 bytes per session.
 */
package com.lantavio.webcardio.common.models.broadcast;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BroadcastVer4_3 extends BroadcastVer4_2 {


    //For compressed status and Reference Eopch timings.

    @Override
    BroadcastData parsePacket(byte[] data, InetAddress address) {
        // Must be set before super.parsePacket runs, or the 4.0 code would read the same table as
        // 16-byte sessions.
        skipBackup = true;

        BroadcastData broadcastData = super.parsePacket(data, address);


        // Byte 96; isCompressionEnabled treats only 1 as enabled.
        broadcastData.compressionStatus = data[96];


        //Read 97 to 98byte
        byte[] temp = Arrays.copyOfRange(data, 97, 99);
        broadcastData.compressedBlockSize = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getShort();

        //Read 99 to 102
        temp = Arrays.copyOfRange(data, 99, 103);
        broadcastData.blockOffset = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getInt();


        //Read 103 to 110 8 bytes
        temp = Arrays.copyOfRange(data, 103, 111);
        // Bytes 103 to 110 as a little-endian long; byte 111 then gives RSSI as a signed byte, so
        // 0xC4 reads as -60.
        broadcastData.referenceEpoch = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getLong();


        //Read 111st byte
        broadcastData.rssi = data[111];


        // Reads the table index from byte 44, unsigned, and the availability flag from byte 81
        // again, using a local index.
        int packetHeaderOffset = data[44] & 0xFF;
        isBackAvailable = (data[81] == 1);

        byte[] tempBytes = new byte[4];
        // With backup available but the index past the end, the table is set empty. With no
        // backup, sessionCount and sessionDuration keep whatever values they had.
        if (isBackAvailable && (packetHeaderOffset < 0 || packetHeaderOffset >= data.length)) {
            broadcastData.sessionCount = 0;
            broadcastData.sessionDuration = new long[0][];
        } else if (isBackAvailable) {

            broadcastData.sessionCount = data[packetHeaderOffset];
            // Clamps to what fits at 12 bytes per session: with 170 bytes and the count at 130,
            // (170 - 130 - 1) / 12 = 3.
            broadcastData.sessionCount = Math.max(0, Math.min(broadcastData.sessionCount, (data.length - packetHeaderOffset - 1) / 12));
            // broadcastData is this object, so sessionCount here is the value just clamped.
            broadcastData.sessionDuration = new long[sessionCount][];
            //from this offset we will read three 4-byte values per session

            packetHeaderOffset++;
            int cur_session_time, last_time, docFrom;

            // Each session is three little-endian 4-byte ints: start, end and docFrom. For example
            // 0x10 0x27 0x00 0x00 gives 10000, and values stay signed when widened to long.
            for (int i = 0; i < sessionCount; i++) {

                System.arraycopy(data, packetHeaderOffset, tempBytes, 0, 4);
                cur_session_time = ByteBuffer.wrap(tempBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                packetHeaderOffset += 4;

                System.arraycopy(data, packetHeaderOffset, tempBytes, 0, 4);
                last_time = ByteBuffer.wrap(tempBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                packetHeaderOffset += 4;

                System.arraycopy(data, packetHeaderOffset, tempBytes, 0, 4);
                docFrom = ByteBuffer.wrap(tempBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                packetHeaderOffset += 4;


                // Rows here have three entries, unlike the two of the 4.0 table.
                broadcastData.sessionDuration[i] = new long[3];

                broadcastData.sessionDuration[i][0] = cur_session_time;
                broadcastData.sessionDuration[i][1] = last_time;
                broadcastData.sessionDuration[i][2] = docFrom;

            }
        }
        return broadcastData;
    }

    /**
     * Adds the channel arrays, compression, block, reference time and RSSI to the 4.2 listing.
     */
    @Override
    public String toString() {
        return "dataType=Broadcast, qFailCnt=" + qFailCnt + ", restartInfo=" + restartInfo + ", "
                + "restartCnt=" + restartCnt + ", interruptMiss=" + interruptMiss + ", overflow="
                + overflow + ", isBackupInvalid=" + isBackupInvalid + ", pktMagicNo=" +
                Integer.toHexString(pktMagicNo) + ", " +
                "dstPort=" + dst_port + ", patchId=" + Arrays.toString(patch_id) + ", address=" +
                address + ", pktdur=" + pktdur + ", patchName='" + patchName + '\'' + ", Version=" + versionCode + ", BconMissCount=" + bconMissCount + ", HighestSyncLossCount=" +
                highestSyncLossCount + ", dummy3=" + flashErrorCount + ", pktSenderQfailcnt=" + pktSenderQfailcnt + ", " +
                "remoteTimeoutCount=" + remoteTimeoutCount + ", scanTimeoutCount=" + scanTimeoutCount + ", radioStatCnt=" + radioStatCnt + ", radioStatConnectedCnt=" +
                radioStatConnectedCnt + ", " +
                "disconnectStatus=" + disconnectStatus + ", flashOverWritecount=" +
                flashOverWritecount + ", dot11TransmittedFragmentedCount=" +
                dot11TransmittedFragmentCount + ", " +
                "dot11FailedCount=" + dot11FailedCount + ", dot11RetryCount=" + dot11RetryCount + ", " +
                "dot11MultipleRetryCount=" + dot11MultipleRetryCount + ", radioOnTime=" + radioOnTime + "," +
                " " +
                "congestionCount=" + congestionCount + ", scanCount=" + scanCount + ", MacID='" +
                mac_id + '\'' + ", isBackAvailable=" + isBackAvailable + ", sessionCount=" + sessionCount + ", " +
                "batteryLevel=" + currentBatteryLevel + ", Channel Valid: " + Arrays.toString(ch_valid) + ", Channel Freq: "+ Arrays.toString(ch_freq)+
                ", compressionStatus=" + compressionStatus + ", compressedBlockSize=" + compressedBlockSize + ", blockOffset=" + blockOffset + ", referenceEpoch=" + referenceEpoch + ", RSSI=" + rssi;
    }


}
