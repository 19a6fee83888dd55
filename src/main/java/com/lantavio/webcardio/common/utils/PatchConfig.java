package com.lantavio.webcardio.common.utils;

/**
 * Configuration of the connected patch, loaded from preferences and from its broadcast by
 * WebcardioService; everything else only reads it.
 * One value has one name here; readers use these names (older names in brackets).
 */
public class PatchConfig {
    /** Channels valid in the broadcast (h, i, j, k; channel0Enabled..channel3Enabled). */
    public static boolean activeCh0, activeCh1, activeCh2, activeCh3;
    /**
     * Time between two packets in ms, never 0 (packetInterval, packetDuration, packetIntervalMs,
     * syncIntervalMillis, frequency).
     */
    public static int timeDiff = 1000;
    /** Largest compressed block a backup datagram may hold (b). */
    public static int backupBlockSize;
    /** The broadcast says the patch compresses its backup. */
    public static boolean isCompressionAvailable;
    /**
     * New firmware: packets carry sample indexes and backups are compressed (f, isNewPatchFormat,
     * newFirmware, compressionEnabled, useSampleIndex, useEpochCorrection,
     * useHighResolutionTimer, isExtendedMode).
     */
    public static boolean isCompressionEnabled;
    /** Decode compressed backup blocks natively; nothing turns it on, so blocks pass through raw. */
    public static boolean decompressionEnabled;
    /** Samples added to every received sample index (d, sampleIndexOffset). */
    public static long correctionFactor;
    /** Patch reference epoch in ms (refEpoch). */
    public static long referenceEpoch;
    /** Sample rate code: 8 = 122.07 Hz, 12 = 244.14 Hz (sampleRateConfig, adcBits). */
    public static int channelFrequency = 12;
    /** Procedure instance of a reusable patch (procedureInstanceId). */
    public static int procedureInstance;
    public static String patchId;
    public static String serialNumber;
    /** Ms around a session's ends within which stored connection logs are merged into it. */
    public static final long SESSION_MERGE_MARGIN = 5000;
}
