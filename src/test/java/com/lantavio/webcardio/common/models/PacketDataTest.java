/*
 * Builds PacketData and PacketDataCompressed from bytes made by a StandInPatch, overwrites single
 * little-endian fields in those bytes, and checks which edits make the result corrupted and what
 * counts, sample indexes and times are read back. PatchConfig is static, so setUp switches both
 * channels on before each test and tearDown resets every flag and number a test here changes,
 * which keeps the tests independent of their order.
 */
package com.lantavio.webcardio.common.models;

import com.lantavio.stubs.patch.StandInPatch;
import com.lantavio.webcardio.common.utils.PatchConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Which packets and blocks from the patch count as valid.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketDataTest {

    /**
     * One patch serves all packets and blocks of a test; its epoch is the base that packet times
     * are checked against.
     */
    private final StandInPatch patch = new StandInPatch(0);

    @Before
    public void setUp() {
        PatchConfig.activeCh0 = PatchConfig.activeCh1 = true;
    }

    @After
    public void tearDown() {
        PatchConfig.activeCh0 = PatchConfig.activeCh1 = PatchConfig.isCompressionEnabled = false;
        PatchConfig.correctionFactor = 0;
        PatchConfig.backupBlockSize = 0;
    }

    /**
     * Writes value into the array in place and returns the same array, so calls can be nested; a
     * size of 2 writes a short, any other size a long, both little-endian.
     */
    private static byte[] with(byte[] bytes, int offset, int value, int size) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (size == 2) buffer.putShort(offset, (short) value);
        else buffer.putLong(offset, value);
        return bytes;
    }

    @Test
    public void packetIsValidOnlyWith244Or245SamplesFullLengthAndTime() {
        PacketData valid = new PacketData(patch.packet(7));
        assertFalse(valid.isCorrupted());
        assertEquals(245, valid.getCh0Count());
        assertEquals(490, valid.getChannel1Data().length);
        // Packet 7 is stamped 7000 ms after the patch epoch.
        assertEquals(patch.epoch + 7000, valid.getTime());
        // The top bit of a count is not part of it.
        assertFalse(new PacketData(with(patch.packet(7), 4, 0x80F5, 2)).isCorrupted());

        // Writing 200 at offsets 4 and 6 gives counts that are neither 244 nor 245.
        assertTrue(new PacketData(with(with(patch.packet(7), 4, 200, 2), 6, 200, 2)).isCorrupted());
        // Padding the packet to 1000 bytes breaks the length rule alone.
        assertTrue(new PacketData(Arrays.copyOf(patch.packet(7), 1000)).isCorrupted());
        // A zero time at offset 20 makes an otherwise valid packet corrupted.
        assertTrue(new PacketData(with(patch.packet(7), 20, 0, 8)).isCorrupted());
        // A dummy packet (count 255) counts as corrupted only with a time still to come.
        assertFalse(new PacketData(with(patch.packet(7), 4, 255, 2)).isCorrupted());
        // Count 255 plus a time one minute ahead of the clock.
        byte[] future = with(patch.packet(7), 4, 255, 2);
        ByteBuffer.wrap(future).order(ByteOrder.LITTLE_ENDIAN).putLong(20, System.currentTimeMillis() + 60000);
        assertTrue(new PacketData(future).isCorrupted());
    }

    @Test
    public void newFormatPacketCarriesCorrectedSampleIndex() {
        PatchConfig.isCompressionEnabled = true;
        PatchConfig.correctionFactor = 10;
        // With the correction factor added: 7 * 15625 = 109375, divided by 64 is 1708.98, cut to
        // 1708, plus 10 gives 1718.
        PacketData packet = new PacketData(patch.packet(7));
        // Packet 7 starts at sample 7 * 15625 / 64.
        assertEquals(1708 + 10, packet.getCh0SampleIndex());
        // The identifier is the index of the packet's last sample: 1718 + 245 - 1 = 1962.
        assertEquals(1708 + 10 + 245 - 1, packet.getPacketIdentifier());
    }

    @Test
    public void compressedBlockRules() {
        // At this block size block(7) passes, while the same block padded by one byte to 1025
        // fails.
        PatchConfig.backupBlockSize = 1024;
        assertFalse(new PacketDataCompressed(patch.block(7)).isCorrupted());
        assertEquals(7, new PacketDataCompressed(patch.block(7)).getBlockHeader().getBlockIndex());
        assertTrue(new PacketDataCompressed(Arrays.copyOf(patch.block(7), 1025)).isCorrupted());
        // Channels disagree on their count; a count of -1 marks a dummy block, which passes.
        assertTrue(new PacketDataCompressed(with(patch.block(7), 30, 100, 2)).isCorrupted());
        assertFalse(new PacketDataCompressed(with(patch.block(7), 30, -1, 2)).isCorrupted());
    }
}
