package com.lantavio.webcardio.patch.socket;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;

/**
 * UDP socket to the patch. Commands go to the address the patch broadcast from and to the port in
 * its broadcast; the patch answers to the socket that asked, so each socket has its own local port.
 * Every datagram received is parsed by the subclass and handed to the callback unless corrupted.
 */
public abstract class BaseSocket {

    private static final String TAG = BaseSocket.class.getSimpleName();

    public ISocketCallBack callback;

    protected final BroadcastData broadcast;
    protected DatagramSocket socket;
    private final byte[] buffer = new byte[65507];

    protected BaseSocket(BroadcastData broadcast, int timeout) {
        this.broadcast = broadcast;
        try {
            socket = open();
            socket.setSoTimeout(timeout);
        } catch (IOException e) {
            Log.error(TAG, LogMessages.compose("sckt", "open", "err"), e.getMessage());
        }
    }

    /**
     * A socket on an ephemeral local port; the discovery socket binds its fixed port instead.
     */
    protected DatagramSocket open() throws IOException {
        return new DatagramSocket();
    }

    /**
     * Parses one whole datagram from the given sender.
     */
    protected abstract BasePatchData parse(byte[] data, InetAddress sender);

    /**
     * Sends one command to the patch. Errors go to the callback.
     */
    public void send(byte[] data) {
        try {
            if (socket == null) {
                throw new SocketException("socket not open");
            }
            socket.send(new DatagramPacket(data, data.length, broadcast.getAddress(), broadcast.getDstPort()));
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    /**
     * Waits for one datagram. Throws SocketTimeoutException when the socket timeout passes and
     * SocketException once the socket is closed.
     */
    @SuppressWarnings("unchecked")
    public void receive() throws IOException {
        if (socket == null) {
            throw new SocketException("socket not open");
        }
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
        BasePatchData parsed;
        try {
            parsed = parse(data, packet.getAddress());
        } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
            // Too short for its layout.
            parsed = null;
        }
        if (parsed == null || parsed.isCorrupted()) {
            Log.info(TAG, LogMessages.compose("rxed", "corrupted", "pkt", "len"), data.length);
            return;
        }
        if (callback != null) {
            callback.onPacketReceived(parsed);
        }
    }

    /**
     * Drops what the last datagram left in the buffer; the socket stays open for the next request.
     */
    public void reset() {
        Arrays.fill(buffer, (byte) 0);
    }

    /**
     * Closes the socket, which also ends a receive waiting on it.
     */
    public void close() {
        if (socket != null) {
            socket.close();
        }
    }

    public interface ISocketCallBack<T extends BasePatchData> {

        void onPacketReceived(T data);

        void onError(String message);
    }
}
