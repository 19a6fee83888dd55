/*
 * Decodes the 4.4 layout: after the 4.3 parse it reads four little-endian shorts from bytes 112 to
 * 119 and three signed one-byte counters from bytes 121 to 123. Byte 120 is left to the 5.0
 * parser.
 */
package com.lantavio.webcardio.common.models.broadcast;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BroadcastVer4_4 extends BroadcastVer4_3 {

    @Override
    BroadcastData parsePacket(byte[] data, InetAddress address) {
        // Keeps the 4.0 parse from reading the 16-byte session table; the 4.3 parse reads the
        // table instead.
        skipBackup = true;
        BroadcastData broadcastData = super.parsePacket(data, address);
        byte[] temp = Arrays.copyOfRange(data, 112, 114);
        // Each two-byte field is little-endian: 0x2C 0x01 gives 300.
        broadcastData.unicastRxCount = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getShort();

        //Read 114 to 115 bytes
        temp = Arrays.copyOfRange(data, 114, 116);
        broadcastData.wakeToSleepThresholdExceeded = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getShort();


        //Read 116 to 117 bytes
        temp = Arrays.copyOfRange(data, 116, 118);
        broadcastData.wakeAbove200 = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getShort();


        //Read 118, 119byte
        temp = Arrays.copyOfRange(data, 118, 120);
        broadcastData.activeOnTIM = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getShort();

        // Direct indexing here needs at least 124 bytes; single bytes are signed, so 0xFF reads as
        // -1.
        broadcastData.radioContOnCnt = data[121];


        broadcastData.taskStuckInfo = data[122];

        broadcastData.stackOverflowTaskIndex = data[123];

        return broadcastData;
    }


    /**
     * Appends the 4.4 fields to the 4.3 listing.
     */
    @Override
    public String toString() {
        return super.toString() + ", unicastRxCount=" + unicastRxCount + ", " +
                "wakeToSleepThresholdExceeded=" + wakeToSleepThresholdExceeded + ", " +
                "wakeAbove200=" + wakeAbove200 + ", activeOnTIM=" + activeOnTIM + ", " +
                "radioContOnCnt=" + radioContOnCnt+", taskStuckInfo="+taskStuckInfo+", " +
                "stackOverflowTaskIndex="+stackOverflowTaskIndex;
    }
}
