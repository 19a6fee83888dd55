/*
 * Creates a LivePatchSocket from the given broadcast data, with 10000 as its second argument, and
 * keeps it in a package-visible field.
 */
package com.lantavio.webcardio.patch;

import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.patch.socket.LivePatchSocket;

public class PatchDataConnection {

    public static final String logTag = "PatchDataConnection";
    LivePatchSocket socket;

    public PatchDataConnection(BroadcastData data) {
        socket = new LivePatchSocket(data, 10000);

    }
}
