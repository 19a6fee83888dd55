/*
 * Decodes the 4.2 layout. It runs the 4.0 parse, then reads radio on time, congestion and scan
 * counts and a six-byte MAC address from bytes 82 to 95. When created directly it leaves
 * skipBackup false, so the 16-byte session table from the 4.0 parse is kept.
 */
package com.lantavio.webcardio.common.models.broadcast;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BroadcastVer4_2 extends BroadcastVer4_0 {


    @Override
    BroadcastData parsePacket(byte[] data, InetAddress address) {

        // super returns this object, so every write below lands on the instance being built.
        BroadcastData broadcastData = super.parsePacket(data, address);
        //Read 82 to 85 bytes
        byte[] temp = Arrays.copyOfRange(data, 82, 86);
        // Bytes 82 to 85, little-endian: 0x10 0x0E 0x00 0x00 gives 3600.
        broadcastData.radioOnTime = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getInt();

        //Read 86 to 87  bytes
        temp = Arrays.copyOfRange(data, 86, 88);
        // A little-endian short widened to int, so values above 0x7FFF become negative.
        broadcastData.congestionCount = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getShort();

        //Read 88  to 89byte
        temp = Arrays.copyOfRange(data, 88, 90);
        broadcastData.scanCount = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getShort();
        // Formats bytes 90 to 95 as lowercase hex pairs joined by colons, such as
        // "0a:1b:2c:3d:4e:5f"; the capacity of 18 fits the 17 characters.
        byte[] macBytes = Arrays.copyOfRange(data, 90, 96);
        StringBuilder sb = new StringBuilder(18);
        for (byte b : macBytes) {
            if (sb.length() > 0)
                sb.append(':');
            sb.append(String.format("%02x", b));
        }
        broadcastData.mac_id = sb.toString();

        return broadcastData;
    }

    /**
     * Same listing as the 4.0 output, with named labels for the first two miss counters and the
     * added 4.2 fields.
     */
    @Override
    public String toString() {
        return "dataType=Broadcast, qFailCnt=" + qFailCnt + ", restartInfo=" + restartInfo + ", "
                + "restartCnt=" + restartCnt + ", interruptMiss=" + interruptMiss + ", overflow="
                + overflow + ", isBackupInvalid=" + isBackupInvalid + ", pktMagicNo=" +
                Integer.toHexString(pktMagicNo) + ", " +
                "dstPort=" + dst_port + ", patchId=" + Arrays.toString(patch_id) + ", address=" +
                address + ", pktdur=" + pktdur + ", patchName='" + patchName + '\'' + ", Version=" +
                versionCode + ", BconMissCount=" + bconMissCount + ", HighestSyncLossCount=" +
                highestSyncLossCount + ", dummy3=" + flashErrorCount + ", pktSenderQfailcnt=" +
                pktSenderQfailcnt + ", " +
                "remoteTimeoutCount=" + remoteTimeoutCount + ", scanTimeoutCount=" +
                scanTimeoutCount + ", radioStatCnt=" + radioStatCnt + ", radioStatConnectedCnt=" +
                radioStatConnectedCnt + ", " +
                "disconnectStatus=" + disconnectStatus + ", flashOverWritecount=" +
                flashOverWritecount +", dot11TransmittedFragmentedCount=" +
                dot11TransmittedFragmentCount +", " +
                "dot11FailedCount=" + dot11FailedCount + ", dot11RetryCount=" + dot11RetryCount +", " +
                "dot11MultipleRetryCount=" + dot11MultipleRetryCount+", radioOnTime="+radioOnTime+"," +
                " "+
                "congestionCount=" + congestionCount+", scanCount=" + scanCount+", MacID='" +
                mac_id + '\''+", isBackAvailable="+isBackAvailable+", sessionCount=" + sessionCount+", " +
                "batteryLevel=" + currentBatteryLevel;
    }


}
