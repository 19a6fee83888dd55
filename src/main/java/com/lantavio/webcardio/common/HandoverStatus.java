package com.lantavio.webcardio.common;

/**
 * Declares no members; as it stands it serves only as a type name.
 */
public class HandoverStatus {
}
