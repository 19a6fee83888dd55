package com.lantavio.webcardio.patch.socket;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.PacketDataCompressed;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;

import java.net.InetAddress;

/**
 * Command socket that receives compressed backup blocks.
 */
public class BackupPatchSocketCompressed extends BaseSocket {

    /**
     * Same wait as the uncompressed backup socket.
     */
    private static final int TIMEOUT = 15000;

    public BackupPatchSocketCompressed(BroadcastData broadcast) {
        super(broadcast, TIMEOUT);
    }

    @Override
    protected BasePatchData parse(byte[] data, InetAddress sender) {
        return new PacketDataCompressed(data);
    }
}
