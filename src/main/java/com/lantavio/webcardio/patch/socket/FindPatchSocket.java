package com.lantavio.webcardio.patch.socket;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Listens on the discovery port for the broadcasts the patch sends; it never sends.
 */
public class FindPatchSocket extends BaseSocket {

    /**
     * Port the patch broadcasts to, on every local address (so also from a patch on this machine).
     */
    public static int port = 5001;

    /**
     * Ms without a broadcast before receive times out.
     */
    public static int timeout = 30000;

    public FindPatchSocket() {
        super(null, timeout);
    }

    @Override
    protected DatagramSocket open() throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(port));
        return socket;
    }

    @Override
    protected BasePatchData parse(byte[] data, InetAddress sender) {
        return new BroadcastData().parseBroadcast(data, sender);
    }
}
