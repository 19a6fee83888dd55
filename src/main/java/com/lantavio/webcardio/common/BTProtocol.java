package com.lantavio.webcardio.common;

import java.util.UUID;

/**
 * Holds Bluetooth constants; the service UUID is parsed once, when the class loads.
 */
public class BTProtocol {
//Service UUID for the Bluetooth connection
    public static final UUID serviceUuid = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
}
