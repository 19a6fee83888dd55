/*
 * Decodes the 4.0 broadcast layout, the base every later parser builds on. parsePacket reads
 * status bytes straight from fixed offsets, then walks the first 36 bytes in order through a
 * ByteBuffer while building packetHeader. After that it decodes the version string, four radio
 * counters and the patch name. Last, unless a subclass set skipBackup, it reads a backup session
 * table whose start is given by byte 44. The parse fills and returns this object.
 */
package com.lantavio.webcardio.common.models.broadcast;

import android.util.Log;

import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.Utils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BroadcastVer4_0 extends BroadcastData {

    /**
     * Write position in packetHeader during the header walk; later reused as the read position in
     * the session table.
     */
    private transient int packetHeaderOffset = 0;
    /**
     * Set by the 4.3 and later parsers before calling up, so this class stops before its 16-byte
     * session table and the subclass reads the table in its own format.
     */
    transient boolean skipBackup = false;

    /**
     * Direct indexing up to byte 81 needs at least 82 bytes.
     */
    BroadcastData parsePacket(byte[] data, InetAddress address) {

        this.address = address;

        ByteBuffer oByte = ByteBuffer.wrap(data);
        byte[] temp = new byte[4];
        byte[] temp1 = new byte[8];
        
        //Battery Optimization - Battery_level
        int avgLevel = Utils.bytesToInt(new byte[]{data[51], data[50]});
        
        // Level is (average - 2000) / 8, clamped to 0..100: 2600 gives 75, 3000 gives 125 and
        // becomes 100, and 1900 gives -12 and becomes 0. The average is passed with byte 51 ahead
        // of byte 50.
        int old = (avgLevel - 2000) / 8;
        old = old <=100?old:100;
        old = old < 0 ? 0 : old;
        this.currentBatteryLevel = old;
        
        qFailCnt = data[55];
        restartCnt = data[53];
        restartInfo = data[54];
        interruptMiss = data[52];
        bconMissCount = data[45];
        highestSyncLossCount = data[46];
        flashErrorCount = data[47];
        pktSenderQfailcnt = data[56];
        remoteTimeoutCount = data[57];
        scanTimeoutCount = data[58];
        radioStatCnt = data[59];
        radioStatConnectedCnt = data[60];
        disconnectStatus = data[61];
        overflow = data[49];
        flashOverWritecount = data[62];
        isBackupInvalid = (data[80] == 1);

        // Fixed value 49 at index 0; bytes copied from the packet start at index 1.
        packetHeader[packetHeaderOffset] = 49;
        packetHeaderOffset++;

        // Bytes 0 to 3 form the magic number, read big-endian as ByteBuffer does by default, and
        // checked by isCorrupted.
        for (int indx = 0; indx < 4; indx++) {
            temp[indx] = oByte.get();
        }

        pktMagicNo = ByteBuffer.wrap(temp).getInt();
        packetHeader[packetHeaderOffset] = oByte.get();
        packetHeaderOffset++;

        // Bytes 5 to 8 are the four channel-valid flags. Each is kept in ch_valid and shifted into
        // one header byte, so flags 1, 0, 1, 1 pack to binary 1011, which is 11.
        packetHeader[packetHeaderOffset] = oByte.get();
        this.ch_valid[0] = packetHeader[packetHeaderOffset];
        for (int indx = 0; indx < this.ch_valid.length - 1; indx++) {
            this.ch_valid[indx + 1] = oByte.get();
            packetHeader[packetHeaderOffset] = (byte) (packetHeader[packetHeaderOffset] << 1);
            packetHeader[packetHeaderOffset] += this.ch_valid[indx + 1];
        }
        packetHeaderOffset++;

        // Bytes 9 to 12 are channel frequencies, kept as signed byte values.
        for (int indx = 0; indx < ch_freq.length; indx++) {
            packetHeader[packetHeaderOffset] = oByte.get();
            ch_freq[indx] = packetHeader[packetHeaderOffset];
            packetHeaderOffset++;
        }

        // Bytes 13 to 16 are copied into the header only.
        for (int indx = 0; indx < ch_res.length; indx++) {
            packetHeader[packetHeaderOffset] = oByte.get();
            packetHeaderOffset++;
        }

        packetHeader[packetHeaderOffset] = oByte.get();
        packetHeaderOffset++;
        packetHeader[packetHeaderOffset] = oByte.get();
        packetHeaderOffset++;
        // Duration is bytes 17 and 18 taken low byte first: 0x10 then 0x00 gives 16. As a short,
        // values above 0x7FFF come out negative.
        pktdur = ByteBuffer.wrap(new byte[]{packetHeader[packetHeaderOffset - 1], packetHeader[packetHeaderOffset - 2]}).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get();
        // Leaves two header slots at zero without reading from the packet.
        packetHeaderOffset += 2;

        packetHeader[packetHeaderOffset] = oByte.get();
        packetHeaderOffset++;
        packetHeader[packetHeaderOffset] = oByte.get();
        packetHeaderOffset++;
        packetHeader[packetHeaderOffset] = oByte.get();
        packetHeaderOffset++;

        // Bytes 22 to 25 give the destination port as a big-endian signed integer; they are not
        // copied into the header.
        for (int indx = 0; indx < 4; indx++) {
            temp[indx] = oByte.get();
        }

        dst_port = new BigInteger(temp).intValue();
        packetHeader[packetHeaderOffset] = oByte.get();
        packetHeaderOffset++;
        packetHeader[packetHeaderOffset] = oByte.get();
        packetHeaderOffset++;

        // Bytes 28 to 33 are the six patch id characters, each taken from a signed byte.
        for (int indx = 0; indx < 6; indx++) {
            packetHeader[packetHeaderOffset] = oByte.get();
            patch_id[indx] = (char) packetHeader[packetHeaderOffset];
            packetHeaderOffset++;
        }

        packetHeader[packetHeaderOffset] = oByte.get();
        packetHeaderOffset++;
        packetHeader[packetHeaderOffset] = oByte.get();
        packetHeaderOffset++;
        packetHeader[packetHeaderOffset] = 0;

        // The buffer has now consumed bytes 0 to 35, and the version fields start at byte 36.
        versionCode = getPatchVersion(data);

        //Read the Counter values
        int[] counters = readCounters(data);
        // readCounters returns null on buffer underflow, and the counters then keep their
        // defaults.
        if (counters != null) {
            dot11TransmittedFragmentCount = counters[0];
            dot11FailedCount = counters[1];
            dot11RetryCount = counters[2];
            dot11MultipleRetryCount = counters[3];
        }

        // Drops every character outside letters, digits and space, so zero bytes and punctuation
        // vanish.
        patchName = new String(patch_id).replaceAll("[^A-Za-z0-9 ]", "");

        // Byte 44, read unsigned as 0 to 255, is the index of the session count byte.
        packetHeaderOffset = data[44] & 0xFF;
        isBackAvailable = (data[81] == 1);
        Log.e("is Available backup", "" + isBackAvailable);

        //Read Back Available status.
        if (!isBackAvailable || skipBackup) return this;

        if (packetHeaderOffset < 0 || packetHeaderOffset >= data.length) {
            sessionCount = 0;
            sessionDuration = new long[0][];
            return this;
        }
        sessionCount = data[packetHeaderOffset];
        Log.e("No of Available backup", "" + sessionCount);
        // Clamps the signed count byte to what fits after it at 16 bytes per session. With 200
        // bytes and the count at 150, (200 - 150 - 1) / 16 = 3, so at most 3 sessions are read; a
        // negative count becomes 0.
        sessionCount = Math.max(0, Math.min(sessionCount, (data.length - packetHeaderOffset - 1) / 16));
        sessionDuration = new long[sessionCount][];
        //from this offset we will read session time which is in epoch format(8bytes)
        packetHeaderOffset++;
        long cur_session_time,last_time;
        // Each session is two 8-byte timestamps, start then end, converted by Utils.bytesToLong.
        for (int i = 0; i < sessionCount; i++) {
            System.arraycopy(data, packetHeaderOffset, temp1, 0, Constants.TIMESTAMP_LENGTH);
            cur_session_time = Utils.bytesToLong(temp1);
            packetHeaderOffset += 8;

            System.arraycopy(data, packetHeaderOffset, temp1, 0, Constants.TIMESTAMP_LENGTH);
            last_time = Utils.bytesToLong(temp1);
            sessionDuration[i] = new long[2];
            sessionDuration[i][0] = cur_session_time;
            sessionDuration[i][1] = last_time;
            packetHeaderOffset += 8;
        }
        return this;
    }

    /**
     * Reads four little-endian ints from bytes 64 to 79, which the caller assigns in order to
     * transmitted fragments, failed, retry and multiple retry.
     */
    private static int[] readCounters(byte[] data) {
        try {
            int[] output = new int[4];
            int offset = 64;

            for (int i = 0; i < 4; i++) {
                byte[] temp = Arrays.copyOfRange(data, offset + 4 * i, offset + 4 * i + 4);
                output[i] = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getInt();
            }

            return output;
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the decoded values for logging; bconMissCount, highestSyncLossCount and
     * flashErrorCount appear under the labels dummy1 to dummy3.
     */
    @Override
    public String toString() {
        return "dataType=Broadcast, qFailCnt=" + qFailCnt + ", restartInfo=" + restartInfo + ", "
                + "restartCnt=" + restartCnt + ", interruptMiss=" + interruptMiss + ", overflow="
                + overflow + ", isBackupInvalid=" + isBackupInvalid + ", pktMagicNo=" +
                Integer.toHexString(pktMagicNo) + ", " +
                "dstPort=" + dst_port + ", patchId=" + Arrays.toString(patch_id) + ", address=" +
                address + ", pktdur=" + pktdur + ", patchName='" + patchName + '\'' + ", Version=" +
                versionCode + ", dummy1=" + bconMissCount + ", dummy2=" +
                highestSyncLossCount + ", dummy3=" + flashErrorCount + ", pktSenderQfailcnt=" +
                pktSenderQfailcnt + ", " +
                "remoteTimeoutCount=" + remoteTimeoutCount + ", scanTimeoutCount=" +
                scanTimeoutCount + ", radioStatCnt=" + radioStatCnt + ", radioStatConnectedCnt=" +
                radioStatConnectedCnt + ", " +
                "disconnectStatus=" + disconnectStatus + ", flashOverWritecount=" +
                flashOverWritecount +", dot11TransmittedFragmentedCount=" +
                dot11TransmittedFragmentCount +", " +
                "dot11FailedCount=" + dot11FailedCount + ", dot11RetryCount=" + dot11RetryCount +", " +
                "dot11MultipleRetryCount=" + dot11MultipleRetryCount+", isBackAvailable="+isBackAvailable+", "
                + "sessionCount=" + sessionCount+", " +
                "batteryLevel=" + currentBatteryLevel;
    }
}
