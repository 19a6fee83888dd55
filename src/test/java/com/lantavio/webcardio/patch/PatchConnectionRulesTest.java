package com.lantavio.webcardio.patch;

import com.lantavio.stubs.patch.StandInPatch;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.PacketDataCompressed;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.patch.socket.FindPatchSocket;
import com.lantavio.webcardio.patch.socket.LivePatchSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Gap detection, and the timeout and error paths of the connections.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchConnectionRulesTest {

    /**
     * silentPatch binds to this address, and the parsed broadcasts point at it.
     */
    private final InetAddress local = InetAddress.getLoopbackAddress();
    /**
     * Copy-on-write because the proxies are called from the connections' own threads while the
     * test thread reads the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private DatagramSocket silentPatch;
    private BroadcastData data;
    /**
     * Set only by startBackup; tearDown disconnects it only when a test set it.
     */
    private BaseBackupPatchDataConnection backup;

    @Before
    public void setUp() throws Exception {
        // A patch that takes commands and never answers.
        silentPatch = new DatagramSocket(0, local);
        byte[] broadcast = new StandInPatch(0).broadcast();
        // Overwrites the int at byte offset 22 with silentPatch's port, and the tests then read
        // the connection's commands from silentPatch.
        ByteBuffer.wrap(broadcast).putInt(22, silentPatch.getLocalPort());
        data = new BroadcastData().parseBroadcast(broadcast, local);
        // Both channels start active, and tearDown turns them off again.
        PatchConfig.activeCh0 = PatchConfig.activeCh1 = true;
    }

    @After
    public void tearDown() {
        if (backup != null) backup.disconnect();
        LivePatchConnection.getInstance().disconnect();
        // Stops the find loop, drops its instance and restores the port and timeout that the find
        // test shortened, so later tests start from the same values.
        FindPatchConnection.getInstance().running = false;
        FindPatchConnection.instance = null;
        FindPatchSocket.port = 5001;
        FindPatchSocket.timeout = 30000;
        silentPatch.close();
        // Returns each PatchConfig field these tests set to the value the next test starts from.
        PatchConfig.activeCh0 = PatchConfig.activeCh1 = PatchConfig.isCompressionEnabled = false;
        PatchConfig.timeDiff = 1000;
        PatchConfig.backupBlockSize = 0;
    }

    private LivePatchConnection.IConnectionCallBack recorder() {
        return recorder(LivePatchConnection.IConnectionCallBack.class);
    }

    /** Records each call by name, and by name with its arguments. */
    private <T> T recorder(Class<T> type) {
        // The proxy answers TRUE to any boolean method and null to all others, so it fits
        // interfaces whose methods return void, boolean or an object. For any other primitive
        // return type the null would make the call throw.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            // For example, onNextMissing(-1) adds both onNextMissing and onNextMissing[-1], while
            // a call with no arguments adds only its name.
            if (args != null) calls.add(method.getName() + Arrays.toString(args));
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }));
    }

    /** The resend connection, torn down with the live one. */
    private MissingPatchDataConnection missing() {
        MissingPatchDataConnection missing = MissingPatchDataConnection.getInstance(data);
        LivePatchConnection.getInstance().missingConnection = missing;
        // Marks the connection running, as queuesEachSkippedPacketTimeOnce does, so adding entries
        // does not start the resend thread. Tests that need its loop run it on a thread of their
        // own.
        missing.running = true;
        return missing;
    }

    /** A backup connection of the given session, started with a short receive timeout. */
    private byte[] startBackup(StandInPatch patch) throws Exception {
        byte[] broadcast = patch.broadcast();
        ByteBuffer.wrap(broadcast).putInt(22, silentPatch.getLocalPort());
        data = new BroadcastData().parseBroadcast(broadcast, local);
        // PatchConfig is set from this session's patch in the same way PatchJobsTest.find sets it
        // from a found broadcast.
        PatchConfig.timeDiff = patch.packetDuration;
        PatchConfig.backupBlockSize = data.getCompressedBlockSize();
        PatchConfig.isCompressionEnabled = patch.isNewFormat();
        backup = BackupPatchDataConnectionFactory.createConnection(data);
        // The factory's socket is closed and replaced with one whose receive timeout is 1000, and
        // its callback has to be pointed back at the backup by hand.
        backup.socket.close();
        backup.socket = new LivePatchSocket(data, 1000);
        backup.socket.callback = backup;
        backup.start(recorder(BaseBackupPatchDataConnection.IConnectionCallBack.class));
        LivePatchConnection.getInstance().missingConnection = backup.missingConnection;
        // Consumes the first command the backup sent, so later request() calls see only the
        // commands that come after it.
        return request();
    }

    /** The next command the silent patch got. */
    private byte[] request() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        // Waits up to 3 s; if no command arrives, receive throws and the test fails.
        silentPatch.setSoTimeout(3000);
        silentPatch.receive(packet);
        // Only the received bytes are kept; a command longer than 64 bytes would be cut to 64.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void queuesEachSkippedPacketTimeOnce() {
        StandInPatch patch = new StandInPatch(0);
        PatchConfig.timeDiff = patch.packetDuration;
        LivePatchConnection connection = LivePatchConnection.getInstance();
        connection.patchData = data;
        connection.callBack = recorder();
        connection.missingConnection = MissingPatchDataConnection.getInstance(data);
        // Keeps the resend thread from starting.
        connection.missingConnection.running = true;
        connection.lastPacketTime = connection.previousPacketTime = -1;
        connection.connected = true;
        long[] times = new long[6];
        for (int k = 0; k < 6; k++) {
            times[k] = new PacketData(patch.packet(100 + k)).getTime();
        }

        // The sequence is 100, 101, 104, 104, 105, so 102 and 103 are skipped, and the repeated
        // 104 must not queue them a second time.
        for (int k : new int[]{0, 1, 4, 4, 5}) {
            connection.onPacketReceived(new PacketData(patch.packet(100 + k)));
        }

        // liveMissing must hold exactly the two skipped times, in order and once each.
        assertEquals(Arrays.asList(times[2], times[3]), connection.missingConnection.liveMissing);
        // The lossless mark stops before the gap.
        assertEquals(times[1], connection.lastPacketTime);
        // previousPacketTime moves past the gap to the newest packet, 105.
        assertEquals(times[5], connection.previousPacketTime);
    }

    @Test
    public void entryUnansweredTwentyTimesIsDroppedAndReported() throws Exception {
        MissingPatchDataConnection missing = missing();
        missing.backupCallBack = recorder(MissingPatchDataConnection.IConnectionCallBack.class);
        missing.addBackupMissing(5000);
        // Requested twenty times already.
        missing.transmitCounts.put(5000L, 19);
        // The run loop is started by hand because missing() marked the connection running.
        Thread thread = new Thread(missing);
        thread.start();
        // Waits up to 5 s; the loop is expected to end on its own once the entry is dropped, and
        // isAlive checks that.
        thread.join(5000);

        assertFalse(thread.isAlive());
        // The name-with-arguments entry lets the test check that the drop was reported with -1.
        assertTrue(calls.contains("onNextMissing[-1]"));
    }

    @Test
    public void blockZeroStillMissingIsNotReportedAsReceived() {
        MissingPatchDataConnection missing = missing();
        missing.blockCallBack = recorder(MissingPatchDataConnection.IConnectionCallBack.class);
        // Blocks 0 and 1 are queued as missing, and then only block 1 arrives, so block 0 stays
        // outstanding.
        missing.addBlockMissing(0, 0);
        missing.addBlockMissing(1, 0);
        missing.onPacketReceived(new PacketDataCompressed(new StandInPatch(0).block(1)));

        // The whole call list is the failure message, so a failing run shows which callbacks
        // fired.
        assertTrue(calls.toString(), calls.contains("onNextMissing[-1]"));
    }

    @Test
    public void backupTimeoutQueuesEachOutstandingPacketOnce() throws Exception {
        StandInPatch patch = new StandInPatch(0);
        // A session of 5 packets starting at 100; after the first arrives, 101 to 104 stay
        // outstanding.
        patch.addSession(100, 5);
        PacketData first = new PacketData(patch.packet(100));
        startBackup(patch);
        // Only packet 100 is delivered, and nothing answers the backup's requests, so its 1000
        // receive timeout fires.
        backup.onPacketReceived(first);
        // The timeout queues packets 101 to 104; 101 is then recovered.
        long end = System.currentTimeMillis() + 3000;
        while (backup.getMissingCount() < 4 && System.currentTimeMillis() < end) Thread.sleep(20);
        // Recovers 101 through the resend connection, which leaves 102 to 104 outstanding.
        backup.missingConnection.onPacketReceived(new PacketData(patch.packet(101)));
        // Sleeps past the 1000 receive timeout so another timeout runs; the count must stay at 3,
        // with neither 101 nor an already queued packet added again.
        Thread.sleep(1200);

        assertEquals(3, backup.getMissingCount());
    }

    @Test
    public void resumeAfterTooManyMissingBlocksAsksForTheNextBlock() throws Exception {
        StandInPatch patch = new StandInPatch(0);
        patch.major = 5;
        patch.minor = 0;
        patch.addSession(100, 200);
        PatchConfig.backupBlockSize = 1024;
        PacketDataCompressed[] blocks = new PacketDataCompressed[3];
        for (int k = 0; k < 3; k++) {
            blocks[k] = new PacketDataCompressed(patch.block(100 + k));
        }
        startBackup(patch);
        for (PacketDataCompressed block : blocks) {
            backup.onPacketReceived(block);
        }
        // The timeout finds 197 blocks outstanding and requests again from the last one kept.
        byte[] again = request();

        assertEquals(3, again[0]);
        // Bytes 7 to 10 carry 103, the block after 102, which is the last one kept.
        assertArrayEquals(Utils.intToBytes(103), Arrays.copyOfRange(again, 7, 11));
    }

    @Test
    public void liveTimeoutDisconnectsAndReportsError() throws Exception {
        LivePatchConnection connection = LivePatchConnection.getInstance();
        connection.patchData = data;
        connection.callBack = recorder();
        // A 300 receive timeout lets the silent patch make the connection time out well within the
        // 5 s join.
        connection.socket = new LivePatchSocket(data, 300);
        connection.socket.callback = connection;
        connection.lastPacketTime = -1;
        connection.connected = true;
        Thread thread = new Thread(connection);
        thread.start();
        thread.join(5000);

        assertFalse(thread.isAlive());
        assertFalse(connection.connected);
        assertNull(connection.socket);
        assertTrue(calls.contains("onError"));
        // The start command reached the patch.
        DatagramPacket start = new DatagramPacket(new byte[64], 64);
        // No socket timeout is set here; the start command was sent before the thread ended, so it
        // is already waiting in silentPatch's buffer.
        silentPatch.receive(start);
        assertEquals(1, start.getData()[0]);
    }

    @Test
    public void findTimeoutRemovesHandledCallbackAndDropsBadDatagrams() throws Exception {
        // Binds an ephemeral port only to learn a free number, then closes it so the find socket
        // can bind that number.
        try (DatagramSocket free = new DatagramSocket()) {
            FindPatchSocket.port = free.getLocalPort();
        }
        // A 1000 receive timeout makes onTimeout fire within the 3 s poll.
        FindPatchSocket.timeout = 1000;
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        final AtomicBoolean seen = new AtomicBoolean();
        FindPatchConnection.IConnectionCallBack callback = new FindPatchConnection.IConnectionCallBack() {
            @Override
            public boolean onPacketReceived(BroadcastData broadcast) {
                events.add(broadcast);
                seen.set(true);
                // Returning false keeps the callback registered after a broadcast, so the later
                // timeout still reaches it.
                return false;
            }

            @Override
            public boolean onTimeout() {
                // Removed once handled; before the broadcast a timeout is not handled.
                boolean handled = seen.get();
                if (handled) events.add("timeout");
                return handled;
            }

            @Override
            public boolean onError(String message) {
                events.add(message);
                return false;
            }
        };
        FindPatchConnection.getInstance().registerCallback(callback);
        byte[] broadcast = new StandInPatch(0).broadcast();
        byte[] wrongMagic = broadcast.clone();
        wrongMagic[0] = 0;
        try (DatagramSocket sender = new DatagramSocket()) {
            // A 10-byte datagram and a copy with its first byte zeroed are sent before the good
            // broadcast. Since the first event must be the BroadcastData, neither of them may
            // produce any callback, onError included.
            for (byte[] datagram : new byte[][]{new byte[10], wrongMagic, broadcast}) {
                sender.send(new DatagramPacket(datagram, datagram.length, local, FindPatchSocket.port));
            }
        }

        Object first = events.poll(3, TimeUnit.SECONDS);
        assertTrue(first instanceof BroadcastData);
        assertFalse(((BroadcastData) first).isCorrupted());
        assertEquals("timeout", events.poll(3, TimeUnit.SECONDS));
        // Handled, so it is no longer registered.
        assertFalse(FindPatchConnection.getInstance().unregisterCallback(callback));
        // The last good broadcast stays available after the timeout.
        assertNotNull(FindPatchConnection.getInstance().getLastBroadcast());
    }
}
