/*
 * Decodes one compressed block of patch data: a little-endian header followed by per-channel
 * sample bytes. The constructor writes a BlockHeader straight from the datagram and slices channel
 * 0 and 1 data between consecutive start offsets. The static PatchConfig flags, correctionFactor
 * and backupBlockSize are read during construction, so they must be set first. isCorrupted then
 * checks the header for consistency and logs the datagram when it fails. toString formats the
 * header and logs mismatches.
 */
package com.lantavio.webcardio.common.models;

import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.logger.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * POJO to map the compressed packet
 */
public class PacketDataCompressed extends BasePatchData {
    /**
     * Byte slices of the datagram between consecutive start offsets; each stays null when its
     * channel is inactive or its offsets fail the bounds checks.
     */
    private byte[] channel0Data;
    private byte[] channel1Data;
    private byte[] channel2Data;
    private byte[] channel3Data;
    /**
     * The caller's array is kept without copying, so isCorrupted can test its length and dump it
     * in hex.
     */
    private byte[] datagram;

    private static final String TAG = PacketDataCompressed.class.getSimpleName();

    /**
     * Block index at 0 spans 4 bytes and each start offset 2, so channel n's offset sits at 4 +
     * 2n.
     */
    private static final int BLOCK_INDEX = 0; // long
    private static final int CH0_START_OFFSET = 4; // short
    private static final int CH1_START_OFFSET = 6; // short
    private static final int CH2_START_OFFSET = 8; // short
    private static final int CH3_START_OFFSET = 10; // short


    public BlockHeader blockHeader;

    /**
     * Sample index n takes 4 bytes at 12 + 4n and sample count n takes 2 bytes at 28 + 2n; the
     * flag byte at 36 means a datagram needs at least 37 bytes.
     */
    private static final int CH0_SAMPLE_INDEX = 12; // int
    private static final int CH1_SAMPLE_INDEX = 16; // int
    private static final int CH2_SAMPLE_INDEX = 20; // int
    private static final int CH3_SAMPLE_INDEX = 24; // int
    private static final int CH0_SAMPLE_COUNT = 28; // short
    private static final int CH1_SAMPLE_COUNT = 30; // short
    private static final int CH2_SAMPLE_COUNT = 32; // short
    private static final int CH3_SAMPLE_COUNT = 34; // short
    private static final int IS_DISCONTINUOUS_INDEX = 36; // byte


    /**
     * Define a structure to hold the block header
     */
    public class BlockHeader {
        /**
         * Only the enclosing constructor writes these fields, through direct access; sample
         * indexes hold the unsigned 4-byte wire value plus PatchConfig.correctionFactor.
         */
        private long blockIndex;                //BlockNo
        private short ch0StartOffSet;
        private short ch1StartOffSet;
        private short ch2StartOffSet;
        private short ch3StartOffSet;
        private short ch0SampleCount;
        private short ch1SampleCount;
        private short ch2SampleCount;
        private short ch3SampleCount;
        private long ch0SampleIndex;
        private long ch1SampleIndex;
        private long ch2SampleIndex;
        private long ch3SampleIndex;
        private int isDiscontinuous;

        private BlockHeader() {
        }

        public short getCh0SampleCount() {
            return ch0SampleCount;
        }

        public long getCh0SampleIndex() {
            return ch0SampleIndex;
        }

        public long getCh1SampleIndex() {
            return ch1SampleIndex;
        }

        public short getCh1SampleCount() {
            return ch1SampleCount;
        }

        public short getCh2SampleCount() {
            return ch2SampleCount;
        }

        public short getCh3SampleCount() {
            return ch3SampleCount;
        }

        public long getBlockIndex() {
            return blockIndex;
        }

        public boolean isBlockDiscontinuous() {
            // Any value other than exactly 1 means continuous, including 2 or a 0xFF byte read as
            // -1.
            return isDiscontinuous == 1;
        }

        /**
         * Equal when block index, all four sample counts and all four sample indexes match; start
         * offsets and the discontinuity flag are ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof BlockHeader)) {
                return false;
            }
            BlockHeader blockHeader = (BlockHeader) obj;
            return ((blockIndex == blockHeader.blockIndex)
                    && (ch0SampleCount == blockHeader.ch0SampleCount)
                    && (ch1SampleCount == blockHeader.ch1SampleCount)
                    && (ch2SampleCount == blockHeader.ch2SampleCount)
                    && (ch3SampleCount == blockHeader.ch3SampleCount)
                    && (ch0SampleIndex == blockHeader.ch0SampleIndex)
                    && (ch1SampleIndex == blockHeader.ch1SampleIndex)
                    && (ch2SampleIndex == blockHeader.ch2SampleIndex)
                    && (ch3SampleIndex == blockHeader.ch3SampleIndex));
        }

    }

    /**
     * Constructor
     *
     * @param datagram Raw datagram of patch data
     */
    public PacketDataCompressed(byte[] datagram) {
        this.datagram = datagram;
        blockHeader = new BlockHeader();
        // The 8-byte scratch buffer is reused for every field. Only bytes 0 to 3 are ever written,
        // so bytes 4 to 7 stay zero and each getLong yields a 4-byte little-endian value as an
        // unsigned number: 10 00 00 00 gives 16.
        int intSize = 8;
        byte[] dstData = new byte[intSize];

        short start0, start1, start2, start3;

        // A datagram shorter than 37 bytes throws ArrayIndexOutOfBoundsException here, before any
        // header field is set.
        blockHeader.isDiscontinuous = (datagram[IS_DISCONTINUOUS_INDEX]);

        System.arraycopy(datagram, BLOCK_INDEX, dstData, 0, 4);
        // Block index: 05 01 00 00 gives 261.
        blockHeader.blockIndex = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getLong();

        System.arraycopy(datagram, CH0_START_OFFSET, dstData, 0, 2);
        // Start offsets are signed shorts, so a stored offset of 0x8000 or above decodes as
        // negative and is rejected by the channel guards below.
        start0 = blockHeader.ch0StartOffSet = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getShort();

        System.arraycopy(datagram, CH1_START_OFFSET, dstData, 0, 2);
        start1 = blockHeader.ch1StartOffSet = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getShort();

        System.arraycopy(datagram, CH2_START_OFFSET, dstData, 0, 2);
        start2 = blockHeader.ch2StartOffSet = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getShort();

        System.arraycopy(datagram, CH3_START_OFFSET, dstData, 0, 2);
        start3 = blockHeader.ch3StartOffSet = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getShort();


        // A datagram longer than PatchConfig.backupBlockSize keeps only block index, offsets and flag; counts
        // and indexes stay 0, data stays null, and isCorrupted reports it.
        if(datagram.length > PatchConfig.backupBlockSize){
            return;
        }
        // Inactive channels keep index 0, count 0 and null data.
        if (PatchConfig.activeCh0) {
            System.arraycopy(datagram, CH0_SAMPLE_INDEX, dstData, 0, 4);
            // The stored index already includes PatchConfig.correctionFactor; toString subtracts it back for
            // display.
            blockHeader.ch0SampleIndex = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getLong() + PatchConfig.correctionFactor;

            System.arraycopy(datagram, CH0_SAMPLE_COUNT, dstData, 0, 2);
            // A signed short, so FF FF decodes as -1, the value isCorrupted exempts.
            blockHeader.ch0SampleCount = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getShort();

            byte[] channelData;

            // Channel 0 data runs from its own start up to channel 1's start: start0 37 and start1
            // 137 give 100 bytes at offset 37.
            int channelDataLength = start1 - start0;

            // On a bad range the constructor returns at once, so the channel 1, 2 and 3 fields
            // also stay at their defaults even when those channels are active.
            if (channelDataLength <= 0 || start0 < 0 || start1 > datagram.length) {
                return;
            }
            channelData = new byte[channelDataLength];
            System.arraycopy(datagram, start0, channelData, 0, channelData.length);
            channel0Data = channelData;

        }

        if (PatchConfig.activeCh1) {
            System.arraycopy(datagram, CH1_SAMPLE_INDEX, dstData, 0, 4);
            blockHeader.ch1SampleIndex = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getLong() + PatchConfig.correctionFactor;

            System.arraycopy(datagram, CH1_SAMPLE_COUNT, dstData, 0, 2);
            blockHeader.ch1SampleCount = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getShort();

            byte[] channelData;
            // Channel 1 data ends where channel 2 starts, so channel 2's offset must be valid even
            // when channel 2 itself is inactive.
            int channelDataLength = start2 - start1;
            // Failing this returns before channels 2 and 3 are read.
            if (channelDataLength <= 0 || start1 < 0 || start2 > datagram.length) {
                return;
            }
            channelData = new byte[channelDataLength];
            System.arraycopy(datagram, start1, channelData, 0, channelData.length);
            channel1Data = channelData;

        }
        // Under activeCh2 and activeCh3, channels 2 and 3 get only an index and count; their data arrays are never
        // filled.
        if (PatchConfig.activeCh2) {
            System.arraycopy(datagram, CH2_SAMPLE_INDEX, dstData, 0, 4);
            blockHeader.ch2SampleIndex = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getLong() + PatchConfig.correctionFactor;

            System.arraycopy(datagram, CH2_SAMPLE_COUNT, dstData, 0, 2);
            blockHeader.ch2SampleCount = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getShort();

        }

        if (PatchConfig.activeCh3) {
            System.arraycopy(datagram, CH3_SAMPLE_INDEX, dstData, 0, 4);
            blockHeader.ch3SampleIndex = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getLong() + PatchConfig.correctionFactor;

            System.arraycopy(datagram, CH3_SAMPLE_COUNT, dstData, 0, 2);
            blockHeader.ch3SampleCount = ByteBuffer.wrap(dstData).order(ByteOrder.LITTLE_ENDIAN).getShort();

        }
    }

    public BlockHeader getBlockHeader() {
        return blockHeader;
    }

    public byte[] getChannel0Data() {
        return channel0Data;
    }

    public byte[] getChannel1Data() {
        return channel1Data;
    }

    public byte[] getChannel2Data() {
        return channel2Data;
    }

    public byte[] getChannel3Data() {
        return channel3Data;
    }

    @Override
    public String toString() {
        // The constructor assigns blockHeader, so this branch fails only if the public field is
        // later set to null.
        if (blockHeader != null) {
            //Check for problems with the compressed packet
            if (PatchConfig.activeCh0 && PatchConfig.activeCh1) {
                // Each call logs one error per failed check; isCorrupted calls toString, so a
                // corrupted packet logs these too.
                if (blockHeader.ch0SampleCount != blockHeader.ch1SampleCount) {
                    Log.error(TAG, "SAMPLE_CNT_MISMATCH",
                            blockHeader.ch0SampleCount + "," + blockHeader.ch1SampleCount);
                }
                if (blockHeader.ch0SampleIndex != blockHeader.ch1SampleIndex) {
                    Log.error(TAG, "SAMPLE_INDEX_MISMATCH",
                            blockHeader.ch0SampleIndex + "," + blockHeader.ch1SampleIndex);
                }
                if (blockHeader.ch1StartOffSet - blockHeader.ch0StartOffSet <= 0) {
                    Log.error(TAG, "INVALID_CH0_LENGTH", blockHeader.ch0StartOffSet + "," + blockHeader.ch1StartOffSet);
                }
                if (blockHeader.ch2StartOffSet - blockHeader.ch1StartOffSet <= 0) {
                    Log.error(TAG, "INVALID_CH1_LENGTH", blockHeader.ch1StartOffSet + "," + blockHeader.ch2StartOffSet);
                }
            }
            // Subtracting PatchConfig.correctionFactor shows the index as received; the next field shows it
            // corrected.
            return "{ Block no: " + blockHeader.blockIndex +
                    ", Sample Index: " + (blockHeader.ch0SampleIndex - PatchConfig.correctionFactor) +
                    ", Corrected SI: " + blockHeader.ch0SampleIndex +
                    ", Sample cnt: " + blockHeader.ch0SampleCount + ", isDiscontinuous: " + blockHeader.isDiscontinuous + "}";
        } else {
            return "PacketDataCompressed : Corrupted";
        }
    }

    @Override
    public boolean isCorrupted() {
        boolean isCorrupted = false;
        // An oversized block is corrupted whatever its header says. Unless channels 0 and 1 are
        // both active, this is the only test, and missing channel data does not count.
        if (blockHeader == null || datagram.length > PatchConfig.backupBlockSize) {

            isCorrupted = true;
        } else if (PatchConfig.activeCh0 && PatchConfig.activeCh1) {
            //Channel sample counts should be equal
            if (blockHeader.ch0SampleCount != blockHeader.ch1SampleCount || blockHeader.ch0SampleIndex != blockHeader.ch1SampleIndex
                    || blockHeader.ch1StartOffSet - blockHeader.ch0StartOffSet <= 0 || blockHeader.ch2StartOffSet - blockHeader.ch1StartOffSet <= 0) {
                // Counts 245 and 244 still fail here, even with equal indexes and ascending
                // offsets.
                isCorrupted = true;
            }

            //A sample count of -1 is not considered a corrupted packet
            if (isCorrupted && (blockHeader.ch0SampleCount == -1 || blockHeader.ch1SampleCount == -1)) {
                // A count of -1 on either channel clears every failure from this branch, including
                // index and offset mismatches: counts -1 and 245 return false.
                isCorrupted = false;
            }
        }
        // Logs the whole datagram through Utils.bytesToHex for every corrupted packet.
        if (isCorrupted) {
            Log.error(TAG, "Corrupted packet: " + toString());
            Log.error(TAG, "Block size: " + datagram.length);
            Log.error(TAG, "Data: " + Utils.bytesToHex(datagram));
        }

        return isCorrupted;
    }
}
