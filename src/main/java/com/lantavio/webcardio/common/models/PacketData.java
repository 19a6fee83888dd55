package com.lantavio.webcardio.common.models;

import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.logger.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class to store a data packet/ data block received from supply device
 */
public class PacketData extends BasePatchData {

    //Raw patch data received from Supply
    private final byte[] unprocessedPatchData;

    //Sample counts and index for 4 channels
    private long ch0SampleIndex = 0;
    private long ch1SampleIndex = 0;
    private long ch2SampleIndex = 0;
    private long ch3SampleIndex = 0;

    //Channel 1 mV data
    public short ch0Count;
    private byte[] channel0Data;
    //Channel 2 mV data
    public short ch1Count;
    private byte[] channel1Data;
    //Channel 3 mV data
    private short ch2Count;
    private byte[] channel2Data;

    //Channel 4 mV data
    private short ch3Count;
    private byte[] channel3Data;

    //Time of receiving this packet
    public long time;
    private final static String TAG = PacketData.class.getSimpleName();

    private PacketData() {
        unprocessedPatchData = null;
    }

    public PacketData(PacketDataBuilder packetDataBuilder) {
        // Builder-made packets carry no raw bytes, so getUnprocessedPatchData returns null for
        // them.
        unprocessedPatchData = null;

        ch0SampleIndex = packetDataBuilder.ch0SampleIndex;
        ch1SampleIndex = packetDataBuilder.ch1SampleIndex;
        ch2SampleIndex = packetDataBuilder.ch2SampleIndex;
        ch3SampleIndex = packetDataBuilder.ch3SampleIndex;
        // The builder's arrays are stored as is, so later changes to them show here.
        channel0Data = packetDataBuilder.channel0Data;
        channel1Data = packetDataBuilder.channel1Data;
        channel2Data = packetDataBuilder.channel2Data;
        channel3Data = packetDataBuilder.channel3Data;
        ch0Count = packetDataBuilder.ch0Count;
        ch1Count = packetDataBuilder.ch1Count;
        ch2Count = packetDataBuilder.ch2Count;
        ch3Count = packetDataBuilder.ch3Count;
    }

    /**
     * @param unprocessedPatchData patch data to be processed
     */
    public PacketData(byte[] unprocessedPatchData) {
        // The buffer must hold at least 20 + Constants.TIMESTAMP_LENGTH bytes, or the header reads throw before
        // any check.
        this.unprocessedPatchData = unprocessedPatchData;

        // Each count is built from a byte pair, odd offset first with its top bit cleared: 5/4,
        // 7/6, 9/8, 11/10.
        byte[] bytes = new byte[2];
        byte[] timeBytes = new byte[Constants.TIMESTAMP_LENGTH];
        //Mask MSB because it is not needed in payload
        bytes[0] = (byte) (unprocessedPatchData[5] & 0x7F);
        bytes[1] = unprocessedPatchData[4];
        //Get ECG sample count
        ch0Count = Utils.bytesToShort(bytes);

        //Mask MSB because it is not needed in payload
        bytes[0] = (byte) (unprocessedPatchData[7] & 0x7F);
        bytes[1] = unprocessedPatchData[6];
        //Get ECG sample count
        ch1Count = Utils.bytesToShort(bytes);

        //Mask MSB because it is not needed in payload
        bytes[0] = (byte) (unprocessedPatchData[9] & 0x7F);
        bytes[1] = unprocessedPatchData[8];
        //Get ECG sample count
        ch2Count = Utils.bytesToShort(bytes);

        //Mask MSB because it is not needed in payload
        bytes[0] = (byte) (unprocessedPatchData[11] & 0x7F);
        bytes[1] = unprocessedPatchData[10];
        //Get ECG sample count
        ch3Count = Utils.bytesToShort(bytes);

        // Sample indexes are read only when isCompressionEnabled is set; otherwise all four stay 0.
        if (PatchConfig.isCompressionEnabled) {
            byte[] dstData = new byte[4];
            // Sample index is four little-endian bytes at 16..19, read signed; bytes 10 00 00 00
            // give 16 before the correction.
            System.arraycopy(unprocessedPatchData, 16, dstData, 0, 4);
            ch0SampleIndex = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getInt();
            //Correct the sample index based on the sample correction value
            ch0SampleIndex += PatchConfig.correctionFactor;
            // Channel 1 shares channel 0's index; channels 2 and 3 keep 0.
            ch1SampleIndex = ch0SampleIndex;

            Log.debug(TAG, "Live " +
                    "" + "Sample Index:" + ch0SampleIndex);
        }

        //Get patch timestamp
        System.arraycopy(unprocessedPatchData, 20, timeBytes, 0, Constants.TIMESTAMP_LENGTH);
        time = Utils.bytesToLong(timeBytes);

        // Same test as the parse below, negated: every packet that will not be parsed has its
        // header logged.
        if (!((PatchConfig.activeCh0 &&
                (ch0Count == 245 || ch0Count == 244)
                || (PatchConfig.activeCh1 &&
                (ch1Count == 245 || ch1Count == 244)))
                && unprocessedPatchData.length == 1024
                && time != 0)) {

            Log.debug(TAG, "Data :" + Utils.bytesToHex(unprocessedPatchData));
            Log.debug(TAG, "ch0Count : " + ch0Count);
            Log.debug(TAG, "ch1Count : " + ch1Count);
            Log.debug(TAG, "Length : " + unprocessedPatchData.length);
            Log.debug(TAG, "time : " + time);

        }

        // Parse only if (activeCh0 with ch0Count 244 or 245) or (activeCh1 with ch1Count 244 or 245), the buffer
        // is exactly 1024 bytes and time is non-zero; otherwise channel data stays null.
        if ((PatchConfig.activeCh0 &&
                (ch0Count == 245 || ch0Count == 244)
                || (PatchConfig.activeCh1 &&
                (ch1Count == 245 || ch1Count == 244)))
                && unprocessedPatchData.length == 1024
                && time != 0) {

            // Start offsets of channels 0 and 1 sit at 28..31; the pairs at 32..35 are read and
            // discarded.
            bytes[0] = (byte) (unprocessedPatchData[29] & 0x7F);
            bytes[1] = unprocessedPatchData[28];
            short start0 = Utils.bytesToShort(bytes);
            //Mask MSB because it is not needed in payload
            bytes[0] = (byte) (unprocessedPatchData[31] & 0x7F);
            bytes[1] = unprocessedPatchData[30];
            short start1 = Utils.bytesToShort(bytes);

            bytes[0] = (byte) (unprocessedPatchData[33] & 0x7F);
            bytes[1] = unprocessedPatchData[32];
            Utils.bytesToShort(bytes);

            bytes[0] = (byte) (unprocessedPatchData[35] & 0x7F);
            bytes[1] = unprocessedPatchData[34];
            Utils.bytesToShort(bytes);

            // Channel 0 data is copied only under activeCh0 and channel 1 only under activeCh1; otherwise the
            // array stays null.
            if (PatchConfig.activeCh0) {
                //Get channel 1 data
                channel0Data = getData(unprocessedPatchData, start0, ch0Count);
            }
            if (PatchConfig.activeCh1) {
                //Get channel 2 data
                channel1Data = getData(unprocessedPatchData, start1, ch1Count);
            }
        }
    }

    /**
     * Extracts channel data from raw patch data
     *
     * @param srcData    patch data to be extracted
     * @param startIndex start index of channel data
     * @param length     length of channel data
     * @return extracted channel data
     */
    private byte[] getData(byte[] srcData, int startIndex, int length) {
        // Each sample is two bytes. Returns null on a negative start or count or when the span
        // passes the end; start 36 with 245 samples copies 490 bytes, ending at 525.
        if (startIndex < 0 || length < 0 || startIndex > srcData.length - length * 2) {
            return null;
        }
        byte[] data = new byte[length * 2];
        System.arraycopy(srcData, startIndex, data, 0, data.length);
        return data;
    }

    public byte[] getUnprocessedPatchData() {
        return unprocessedPatchData;
    }

    /**
     * @return Ch1 data
     */
    public byte[] getChannel1Data() {
        return channel1Data;
    }

    /**
     * @return Ch0 data
     */
    public byte[] getChannel0Data() {
        return channel0Data;
    }

    public long getTime() {
        return time;
    }

    public short getCh1Count() {
        return ch1Count;
    }

    /**
     * @return Channel 0 sample count
     */
    public short getCh0Count() {
        return ch0Count;
    }

    public short getCh3Count() {
        return ch3Count;
    }

    public short getCh2Count() {
        return ch2Count;
    }

    public long getCh0SampleIndex() {
        return ch0SampleIndex;
    }

    public long getCh1SampleIndex() {
        return ch1SampleIndex;
    }

    public long getCh2SampleIndex() {
        return ch2SampleIndex;
    }

    public long getCh3SampleIndex() {
        return ch3SampleIndex;
    }

    /**
     * Determines whether the data is valid or not based on the number of channels
     *
     * @return {@code true} if all the data are present, {@code false} otherwise
     */
    public boolean isValidData() {
        // False when activeCh0 holds without channel 0 data or activeCh1 without channel 1 data; with both
        // flags false, always true.
        return !((PatchConfig.activeCh0 && channel0Data == null) || (PatchConfig.activeCh1 && channel1Data == null));
    }

    /**
     * @return {@code true} if packet is corrupted, {@code false} otherwise.
     */
    @Override
    public boolean isCorrupted() {
        //A packet with a count of 255 is only corrupted if its time lies in the future
        if (ch0Count == 255) {
            // A count of 255 is judged by time alone; channel data is not checked.
            return time > System.currentTimeMillis();
        } else {
            // Otherwise the same test as isValidData, inverted.
            return (PatchConfig.activeCh0 && channel0Data == null) || (PatchConfig.activeCh1 && channel1Data == null);
        }
    }

    @Override
    public String toString() {
        // With isCompressionEnabled set, shows sample indexes and counts; otherwise only the time.
        return PatchConfig.isCompressionEnabled ? " { Sample Index: " + ch0SampleIndex + " , " +
                ch1SampleIndex + " Sample Count: " + ch0Count + " , " + ch1Count +
                "}" : "" + time;
    }

    public long getPacketIdentifier() {

        // With isCompressionEnabled set, the index of the last channel 0 sample: index 1000 with 245 samples gives
        // 1244; otherwise the packet time.
        return PatchConfig.isCompressionEnabled ? ch0SampleIndex + ch0Count - 1 : time;
    }

    /**
     * Builder class to construct the PacketData
     */
    public static class PacketDataBuilder {
        /**
         * Unset fields keep these defaults: indexes and counts zero, arrays null.
         */
        private long ch0SampleIndex = 0;
        private long ch1SampleIndex = 0;
        private long ch2SampleIndex = 0;
        private long ch3SampleIndex = 0;
        private byte[] channel0Data;
        private byte[] channel1Data;
        private byte[] channel2Data;
        private byte[] channel3Data;
        private short ch0Count;
        private short ch1Count;
        private short ch2Count;
        private short ch3Count;

        public PacketDataBuilder setCh0SampleIndex(long ch0SampleIndex) {
            this.ch0SampleIndex = ch0SampleIndex;
            return this;
        }

        public PacketDataBuilder setCh1SampleIndex(long ch1SampleIndex) {
            this.ch1SampleIndex = ch1SampleIndex;
            return this;
        }

        public PacketDataBuilder setCh2SampleIndex(long ch2SampleIndex) {
            this.ch2SampleIndex = ch2SampleIndex;
            return this;
        }

        public PacketDataBuilder setCh3SampleIndex(long ch3SampleIndex) {
            this.ch3SampleIndex = ch3SampleIndex;
            return this;
        }

        public PacketDataBuilder setCh0Count(short ch0Count) {
            this.ch0Count = ch0Count;
            return this;
        }

        public PacketDataBuilder setCh1Count(short ch1Count) {
            this.ch1Count = ch1Count;
            return this;
        }

        public PacketDataBuilder setCh2Count(short ch2Count) {
            this.ch2Count = ch2Count;
            return this;
        }

        public PacketDataBuilder setCh3Count(short ch3Count) {
            this.ch3Count = ch3Count;
            return this;
        }

        public PacketDataBuilder setChannel0Data(byte[] channel0Data) {
            this.channel0Data = channel0Data;
            return this;
        }

        public PacketDataBuilder setChannel1Data(byte[] channel1Data) {
            this.channel1Data = channel1Data;
            return this;
        }

        public PacketDataBuilder setChannel2Data(byte[] channel2Data) {
            this.channel2Data = channel2Data;
            return this;
        }

        public PacketDataBuilder setChannel3Data(byte[] channel3Data) {
            this.channel3Data = channel3Data;
            return this;
        }

        public PacketData build() {

            return new PacketData(this);
        }
    }
}
