package com.lantavio.webcardio.patch.socket;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;

import java.net.InetAddress;

/**
 * Command socket that receives 1024-byte packets (live, or uncompressed backup).
 */
public class LivePatchSocket extends BaseSocket {

    /**
     * @param timeout ms without a packet before receive times out
     */
    public LivePatchSocket(BroadcastData broadcast, int timeout) {
        super(broadcast, timeout);
    }

    @Override
    protected BasePatchData parse(byte[] data, InetAddress sender) {
        return new PacketData(data);
    }
}
