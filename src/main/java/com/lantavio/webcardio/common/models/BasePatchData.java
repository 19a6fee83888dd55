/*
 * Base for patch packet models: subclasses define isCorrupted, and all inherit calculateCRC, a
 * 16-bit CRC of a byte array returned as hex.
 */
package com.lantavio.webcardio.common.models;

import com.lantavio.webcardio.common.utils.Utils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BasePatchData implements Serializable {

    /**
     * Calculates and return packet CRC
     *
     * @return CRC as a string
     */

    public String calculateCRC(byte[] data) {
        final int poly = 0x1021;
        int crc = 0xFFFF; // CRC - 16

        for (byte bite : data) {
            for (int i = 0; i < 8; i++) {
                // Bits go in most significant first (i = 0 takes bit 7), and the polynomial is
                // applied when the old bit 15 differs from the incoming bit.
                boolean bit = ((bite >> (8 - i - 1)) & 1) == 1;
                boolean c15 = ((crc >> (16 - 1)) & 1) == 1;
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= poly;
                }
            }
        }
        crc &= 0xFFFF;

        // Low byte first: CRC 0x1234 is rendered from bytes 34 12.
        ByteBuffer crcBuffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        crcBuffer.putShort((short) crc);
        byte[] crcBytes = crcBuffer.array();
        return Utils.bytesToHex(crcBytes);
    }

    public abstract boolean isCorrupted();
}
