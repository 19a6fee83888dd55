package com.lantavio.webcardio.patch.socket;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.PacketDataCompressed;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;

import java.net.InetAddress;

/**
 * Socket that asks for missing packets or blocks and receives them as packetType.
 */
public class MissingDataSocket<T extends BasePatchData> extends BaseSocket {

    /**
     * Requests go out at most once a second, so a receive waits no longer.
     */
    private static final int TIMEOUT = 1000;

    public Class<? extends BasePatchData> packetType = PacketData.class;

    public MissingDataSocket(BroadcastData broadcast) {
        super(broadcast, TIMEOUT);
    }

    @Override
    protected BasePatchData parse(byte[] data, InetAddress sender) {
        if (packetType == PacketDataCompressed.class) {
            return new PacketDataCompressed(data);
        }
        return new PacketData(data);
    }
}
