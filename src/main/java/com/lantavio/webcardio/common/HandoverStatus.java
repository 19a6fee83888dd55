package com.lantavio.webcardio.common;

/**
 * Values of the "handover_status" preference written during the Bluetooth handover.
 */
public class HandoverStatus {
    /** Client link up. */
    public static final int CONNECTED = 1;
    /** The peer answered HANDOVER_ACK. */
    public static final int HANDOVER_ACK_RECEIVED = 2;
    /** The client lost the link or failed before completion (from 1, 2 or 5). */
    public static final int FAILED = 3;
    /** PATCH_CONNECT_ACK handled; the handover is complete. */
    public static final int COMPLETE = 4;
    /** Client connecting. */
    public static final int CONNECTING = 5;
}
