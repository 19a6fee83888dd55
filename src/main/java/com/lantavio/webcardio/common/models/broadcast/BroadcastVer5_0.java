/*
 * Decodes the 5.0 layout, which also takes any version pair the other parsers do not match. After
 * the 4.4 parse it reads the procedure instance from byte 120, then the board type and two failure
 * counts from bytes 124 to 126. This needs at least 127 bytes.
 */
package com.lantavio.webcardio.common.models.broadcast;

import java.net.InetAddress;

public class BroadcastVer5_0 extends BroadcastVer4_4
{
    @Override
    final BroadcastData parsePacket(byte[] data, InetAddress address) {
        skipBackup = true;
        BroadcastData broadcast = super.parsePacket(data, address);

        broadcast.procedureInstance = data[120];
        broadcast.boardType = data[124];

        broadcast.crcFailCount = data[125];

        broadcast.flashEraseFailCount = data[126];

        return broadcast;
    }

    @Override
    public String toString() {
        return super.toString() + ",procedureInstance =" + procedureInstance + "," +
                "boardType=" + boardType + "," +
                "crcFailCount=" + crcFailCount + "," +
                "flashEraseFailCount=" + flashEraseFailCount;
    }
}
