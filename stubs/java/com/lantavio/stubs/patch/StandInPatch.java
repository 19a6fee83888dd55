// Stand-in for the Wi-Fi ECG patch (device): speaks its UDP protocol as the app's code reads and writes it.
package com.lantavio.stubs.patch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Broadcasts itself to a discovery port on this machine, streams 1024-byte live packets of a
 * computed ECG to whoever sent the start command, resends what is asked for, serves and deletes
 * backup sessions, and records the other commands (keep-alive, credentials, sleep, turn-off,
 * clear sessions, channel frequency).
 * <p>
 * Time is counted in packets: packet k starts at epoch + k * packetDuration and holds the samples
 * from sampleIndex(k) up to sampleIndex(k + 1), 244 or 245 of them. Firmware below 4.3 keeps backup
 * sessions as packet times; from 4.3 on as sample indexes and compressed blocks, block k holding the
 * samples of packet k (stored raw, as the app reads them with decompression off).
 * <p>
 * Command line: java -cp target/classes com.lantavio.stubs.patch.StandInPatch [--port 5001]
 * [--host 127.0.0.1] [--id SIM001] [--version 4.2] [--interval 1000] [--backup packets]
 */
public class StandInPatch {

    private static final int PACKET_SIZE = 1024;
    private static final int BLOCK_SIZE = 1024;
    private static final int SAMPLES_PER_64_PACKETS = 15625;

    public String patchId = "SIM001";
    public int major = 4;
    public int minor = 2;
    /** Ms between live packets at the full rate (code 12); code 8 doubles it. */
    public int packetDuration = 1000;
    public int broadcastInterval = 1000;
    public int batteryLevel = 80;
    /** Prints each command received. */
    public boolean verbose;
    /** Epoch of packet 0 in ms; one day back, so sessions can lie before now. */
    public long epoch;

    private final InetSocketAddress discovery;
    private DatagramSocket socket;
    private volatile boolean running;
    private final List<long[]> sessions = new ArrayList<>();
    private final Set<Integer> dropLive = new HashSet<>();
    private final List<byte[]> commands = new ArrayList<>();

    private SocketAddress liveTarget;
    private long nextLivePacket;
    private int livePacketsSent;
    private long clockOffset;
    private long sleepUntil;
    private boolean turnedOff;
    private int frequencyCode = 12;
    public volatile long lastKeepAlive = -1;
    public volatile long sleepSeconds = -1;
    public volatile String ssid;
    public volatile String password;
    public volatile int deletedSessions;
    public volatile int resentPackets;

    public StandInPatch(InetAddress host, int discoveryPort) {
        discovery = new InetSocketAddress(host, discoveryPort);
        long now = System.currentTimeMillis();
        epoch = now - now % 1000 - 24L * 3600 * 1000;
    }

    public StandInPatch(int discoveryPort) {
        this(InetAddress.getLoopbackAddress(), discoveryPort);
    }

    public boolean isNewFormat() {
        return major > 4 || (major == 4 && minor >= 3);
    }

    /**
     * Adds a backup session of the given packets; sessions are served oldest first.
     */
    public synchronized void addSession(long firstPacket, int packets) {
        sessions.add(new long[]{firstPacket, firstPacket + packets - 1});
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    /**
     * The n-th live packet after a start command (1 = first) is not sent; it can still be asked for.
     */
    public synchronized void dropLivePacket(int n) {
        dropLive.add(n);
    }

    public synchronized long packetNow() {
        return (System.currentTimeMillis() + clockOffset - epoch) / duration();
    }

    public int getCommandPort() {
        return socket.getLocalPort();
    }

    public void start() throws IOException {
        // Only on this machine when the broadcasts stay on it.
        socket = new DatagramSocket(0, discovery.getAddress().isLoopbackAddress() ? discovery.getAddress() : null);
        socket.setBroadcast(true);
        running = true;
        Thread receiver = new Thread(this::receiveLoop, "stand-in patch rx");
        receiver.setDaemon(true);
        receiver.start();
        Thread clock = new Thread(this::clockLoop, "stand-in patch clock");
        clock.setDaemon(true);
        clock.start();
    }

    public void close() {
        running = false;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Waits for a command with this code (1 start, 2 live resend, 3 backup, 4 keep-alive, 5 turn
     * off, 6 resend, 7 delete, 8 sleep, 9 credentials, 10 clear, 11 frequency).
     */
    public synchronized boolean awaitCommand(int code, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!hasCommand(code)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    public synchronized boolean hasCommand(int code) {
        for (byte[] command : commands) {
            if (command[0] == code) {
                return true;
            }
        }
        return false;
    }

    private int duration() {
        return frequencyCode == 8 ? 2 * packetDuration : packetDuration;
    }

    private void clockLoop() {
        long nextBroadcast = 0;
        while (running) {
            long now = System.currentTimeMillis();
            try {
                synchronized (this) {
                    boolean awake = !turnedOff && now >= sleepUntil;
                    if (awake && now >= nextBroadcast) {
                        byte[] broadcast = broadcast();
                        socket.send(new DatagramPacket(broadcast, broadcast.length, discovery));
                        nextBroadcast = now + broadcastInterval;
                    }
                    if (awake && liveTarget != null && epoch + nextLivePacket * duration() <= now + clockOffset) {
                        livePacketsSent++;
                        if (!dropLive.contains(livePacketsSent)) {
                            sendTo(packet(nextLivePacket), liveTarget);
                        }
                        nextLivePacket++;
                    }
                }
                Thread.sleep(5);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private void receiveLoop() {
        byte[] buffer = new byte[2048];
        while (running) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
                byte[] data = new byte[datagram.getLength()];
                System.arraycopy(buffer, 0, data, 0, data.length);
                handle(data, datagram.getSocketAddress());
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(byte[] data, SocketAddress sender) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (this) {
            commands.add(data);
            notifyAll();
            if (verbose) System.out.println("stand-in patch: command " + data[0] + " (" + data.length + " bytes) from " + sender);
            switch (data[0]) {
                case 1:
                    clockOffset = in.getLong(2) - System.currentTimeMillis();
                    liveTarget = sender;
                    nextLivePacket = packetNow() + 1;
                    livePacketsSent = 0;
                    break;
                case 2:
                    for (int i = 0; i < data[2]; i++) {
                        sendTo(packet(packetAt(in.getLong(3 + 8 * i))), sender);
                        resentPackets++;
                    }
                    break;
                case 3:
                    final long[] range = isNewFormat() ? blockRange(in.getInt(3), in.getInt(7))
                            : new long[]{packetAt(in.getLong(3)), packetAt(in.getLong(11))};
                    new Thread(() -> sendBackup(range, sender), "stand-in patch backup").start();
                    break;
                case 4:
                    lastKeepAlive = in.getLong(2);
                    break;
                case 5:
                    turnedOff = true;
                    liveTarget = null;
                    break;
                case 6:
                    if (isNewFormat()) {
                        for (int i = 0; i < data[2]; i++) {
                            sendTo(block(in.getInt(7 + 4 * i)), sender);
                            resentPackets++;
                        }
                    } else {
                        for (int i = 0; i < data[2]; i++) {
                            sendTo(packet(packetAt(in.getLong(3 + 8 * i))), sender);
                            resentPackets++;
                        }
                    }
                    break;
                case 7:
                    long start = isNewFormat() ? in.getInt(3) : in.getLong(3);
                    for (long[] session : sessions) {
                        if (sessionStart(session) == start) {
                            sessions.remove(session);
                            deletedSessions++;
                            break;
                        }
                    }
                    break;
                case 8:
                    sleepSeconds = data[1] == 4 ? in.getInt(2) : in.getShort(2);
                    sleepUntil = System.currentTimeMillis() + sleepSeconds * 1000;
                    liveTarget = null;
                    break;
                case 9:
                    ssid = text(data, 2);
                    password = text(data, 18);
                    break;
                case 10:
                    deletedSessions += sessions.size();
                    sessions.clear();
                    break;
                case 11:
                    frequencyCode = data[2];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Blocks of the session holding the sample (from its first block when block is 0).
     */
    private long[] blockRange(long fromSample, long fromBlock) {
        for (long[] session : sessions) {
            if (fromSample >= sampleIndex(session[0]) && fromSample < sampleIndex(session[1] + 1)) {
                long first = Math.max(session[0], fromBlock);
                while (first < session[1] && sampleIndex(first + 1) <= fromSample) {
                    first++;
                }
                return new long[]{fromBlock == 0 ? session[0] : first, session[1]};
            }
        }
        return new long[]{0, -1};
    }

    private void sendBackup(long[] range, SocketAddress target) {
        try {
            for (long k = range[0]; k <= range[1] && running; k++) {
                synchronized (this) {
                    sendTo(isNewFormat() ? block(k) : packet(k), target);
                }
                Thread.sleep(2);
            }
        } catch (IOException | InterruptedException e) {
            // Closed while sending.
        }
    }

    private void sendTo(byte[] data, SocketAddress target) throws IOException {
        socket.send(new DatagramPacket(data, data.length, target));
    }

    private long packetAt(long time) {
        return (time - epoch) / duration();
    }

    private long sessionStart(long[] session) {
        return isNewFormat() ? sampleIndex(session[0]) : epoch + session[0] * duration();
    }

    private static long sampleIndex(long packet) {
        return packet * SAMPLES_PER_64_PACKETS / 64;
    }

    private static String text(byte[] data, int offset) {
        int end = offset;
        while (end < offset + 16 && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset);
    }

    /**
     * ECG-like value of a sample at 72 beats a minute: P wave, QRS complex and T wave.
     */
    static short ecg(long sample) {
        double phase = (sample % 203) / 203.0;
        double mv = 0.15 * bump(phase, 0.18, 0.025) - 0.12 * bump(phase, 0.37, 0.008)
                + 1.1 * bump(phase, 0.40, 0.01) - 0.25 * bump(phase, 0.43, 0.008)
                + 0.3 * bump(phase, 0.68, 0.04);
        return (short) Math.round(mv * 400);
    }

    private static double bump(double phase, double center, double width) {
        double d = (phase - center) / width;
        return Math.exp(-d * d / 2);
    }

    private byte[] samples(long first, int count, double gain) {
        ByteBuffer out = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            out.putShort((short) (ecg(first + i) * gain));
        }
        return out.array();
    }

    /**
     * Live or uncompressed backup packet k.
     */
    public byte[] packet(long k) {
        long first = sampleIndex(k);
        int count = (int) (sampleIndex(k + 1) - first);
        ByteBuffer out = ByteBuffer.allocate(PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort(4, (short) count).putShort(6, (short) count);
        out.putInt(16, (int) first);
        out.putLong(20, epoch + k * duration());
        out.putShort(28, (short) 36).putShort(30, (short) (36 + 2 * count));
        out.position(36);
        out.put(samples(first, count, 1.0)).put(samples(first, count, 0.8));
        return out.array();
    }

    /**
     * Backup block k of a new-format patch.
     */
    public byte[] block(long k) {
        long first = sampleIndex(k);
        int count = (int) (sampleIndex(k + 1) - first);
        int start1 = 40 + 2 * count;
        int end1 = start1 + 2 * count;
        ByteBuffer out = ByteBuffer.allocate(end1).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0, (int) k);
        out.putShort(4, (short) 40).putShort(6, (short) start1).putShort(8, (short) end1).putShort(10, (short) end1);
        out.putInt(12, (int) first).putInt(16, (int) first);
        out.putShort(28, (short) count).putShort(30, (short) count);
        out.position(40);
        out.put(samples(first, count, 1.0)).put(samples(first, count, 0.8));
        return out.array();
    }

    /**
     * Discovery broadcast in the layout of the patch's version, session table last.
     */
    public byte[] broadcast() {
        boolean newFormat = isNewFormat();
        int table = newFormat ? 128 : 96;
        ByteBuffer out = ByteBuffer.allocate(table + 1 + sessions.size() * (newFormat ? 12 : 16)).order(ByteOrder.LITTLE_ENDIAN);
        out.order(ByteOrder.BIG_ENDIAN).putInt(0, 0xC001BABE).putInt(22, socket == null ? 0 : socket.getLocalPort()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(5, (byte) 1).put(6, (byte) 1);
        out.put(9, (byte) frequencyCode).put(10, (byte) frequencyCode);
        out.putShort(17, (short) duration());
        for (int i = 0; i < 6; i++) {
            out.put(28 + i, (byte) (i < patchId.length() ? patchId.charAt(i) : ' '));
        }
        out.put(36, (byte) major).put(37, (byte) minor).putShort(38, (short) 7).putInt(40, 42);
        out.put(44, (byte) table);
        out.putShort(50, (short) (2000 + 8 * batteryLevel));
        out.put(81, (byte) (sessions.isEmpty() ? 0 : 1));
        if (newFormat) {
            out.put(96, (byte) 1).putShort(97, (short) BLOCK_SIZE);
            out.putInt(99, sessions.isEmpty() ? 0 : (int) sessions.get(0)[0]);
            out.putLong(103, epoch);
        }
        out.put(table, (byte) sessions.size());
        out.position(table + 1);
        for (long[] session : sessions) {
            if (newFormat) {
                out.putInt((int) sampleIndex(session[0])).putInt((int) (sampleIndex(session[1] + 1) - 1));
                out.putInt((int) (session[1] - session[0] + 1));
            } else {
                out.putLong(epoch + session[0] * duration()).putLong(epoch + session[1] * duration());
            }
        }
        return out.array();
    }

    public static void main(String[] args) throws Exception {
        InetAddress host = InetAddress.getLoopbackAddress();
        int port = 5001;
        int backup = 0;
        String id = null, version = null, interval = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = InetAddress.getByName(args[i + 1]); break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--id": id = args[i + 1]; break;
                case "--version": version = args[i + 1]; break;
                case "--interval": interval = args[i + 1]; break;
                case "--backup": backup = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInPatch patch = new StandInPatch(host, port);
        patch.verbose = true;
        if (id != null) patch.patchId = id;
        if (version != null) {
            patch.major = Integer.parseInt(version.split("\\.")[0]);
            patch.minor = Integer.parseInt(version.split("\\.")[1]);
        }
        if (interval != null) patch.packetDuration = Integer.parseInt(interval);
        patch.start();
        if (backup > 0) {
            patch.addSession(patch.packetNow() - backup - 10, backup);
        }
        System.out.println("stand-in patch " + patch.patchId + " " + patch.major + "." + patch.minor
                + " broadcasting to " + host.getHostAddress() + ":" + port + ", commands on port " + patch.getCommandPort());
        Thread.currentThread().join();
    }
}
