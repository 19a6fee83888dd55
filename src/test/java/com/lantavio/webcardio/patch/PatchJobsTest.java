package com.lantavio.webcardio.patch;

import android.database.Cursor;
import android.os.Looper;

import com.lantavio.stubs.patch.StandInPatch;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.db.provider.DBHelper;
import com.lantavio.webcardio.db.provider.WebcardioProvider;
import com.lantavio.webcardio.domain.interactor.FindPatchInteractor;
import com.lantavio.webcardio.domain.interactor.LivePatchInteractor;
import com.lantavio.webcardio.domain.interactor.interactorimpl.DBInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.FindPatchInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.LivePatchInteractorImpl;
import com.lantavio.webcardio.patch.socket.FindPatchSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The patch jobs through the app's own connection classes against the stand-in patch on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchJobsTest {

    private StandInPatch patch;
    /** Packets the connection handed on, with their type. */
    private final List<Object[]> packets = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the static helper so that each test opens the database of its own application
        // rather than one left over from an earlier test in the same sandbox.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        // Borrows a free ephemeral port number for the find socket, then closes it so that socket
        // can bind the number.
        try (DatagramSocket free = new DatagramSocket()) {
            FindPatchSocket.port = free.getLocalPort();
        }
        // A 2000 find timeout instead of the 30000 that tearDown restores.
        FindPatchSocket.timeout = 2000;
        patch = new StandInPatch(FindPatchSocket.port);
        // Whatever the broadcast reports as packet duration becomes PatchConfig.timeDiff in
        // find().
        patch.packetDuration = 100;
        patch.broadcastInterval = 100;
    }

    @After
    public void tearDown() {
        LivePatchConnection.getInstance().disconnect();
        FindPatchConnection.getInstance().running = false;
        FindPatchConnection.instance = null;
        BaseBackupPatchDataConnection.instance = null;
        FindPatchSocket.port = 5001;
        FindPatchSocket.timeout = 30000;
        patch.close();
        PatchConfig.activeCh0 = PatchConfig.activeCh1 = PatchConfig.isCompressionEnabled = false;
        PatchConfig.timeDiff = 1000;
        PatchConfig.backupBlockSize = 0;
    }

    /**
     * Finds the stand-in and sets PatchConfig from its broadcast as the service does.
     */
    private BroadcastData find() throws Exception {
        patch.start();
        final AtomicReference<BroadcastData> found = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        new FindPatchInteractorImpl().findPatch(new FindPatchInteractor.ResponseCallback() {
            @Override
            public boolean shouldContinueScan() {
                return false;
            }

            @Override
            public boolean onPatchFound(BroadcastData broadcastData) {
                found.set(broadcastData);
                latch.countDown();
                return true;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
        // Fails the test if no patch is found within 5 s.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        BroadcastData data = found.get();
        // A channel is active only when its valid flag is exactly 1.
        PatchConfig.activeCh0 = data.getChannelValid()[0] == 1;
        PatchConfig.activeCh1 = data.getChannelValid()[1] == 1;
        PatchConfig.timeDiff = data.getPacketDuration();
        PatchConfig.backupBlockSize = data.getCompressedBlockSize();
        PatchConfig.isCompressionEnabled = patch.isNewFormat();
        return data;
    }

    /**
     * Connects as the service does; every packet is stored through the data layer and kept.
     */
    private void connect(BroadcastData data) {
        LivePatchInteractor.ResponseCallback callback = (LivePatchInteractor.ResponseCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{LivePatchInteractor.ResponseCallback.class}, (proxy, method, args) -> {
                    // Dispatches by method name; unmatched methods get null, so only methods
                    // returning void or an object may fall through to default.
                    switch (method.getName()) {
                        case "handlePacket":
                            // Keeps each packet's type next to the packet, so count() and the
                            // tests can pick packets out by type.
                            packets.add(new Object[]{args[0], args[1]});
                            // Stores every packet, so storedRows() sees what the connection handed
                            // on.
                            new DBInteractorImpl().insertToLocalDB(RuntimeEnvironment.getApplication(), (PacketData) args[1], null);
                            return true;
                        case "isLongSleepEnabled":
                            return true;
                        case "getSleepDuration":
                            return 120L;
                        case "isRestartModeEnabled":
                            return false;
                        default:
                            return null;
                    }
                });
        new LivePatchInteractorImpl().connect(data, -1, callback);
    }

    private int count(Constants.PacketType type) {
        int count = 0;
        for (Object[] packet : packets) {
            if (packet[0] == type) count++;
        }
        return count;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives each condition up to 15 s of real time before failing.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // The backup starts from the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    private static int storedRows() {
        // Counts every row at rawUri, where storesLivePacketsAndKeepsAlive expects the stored
        // packets to appear.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(WebcardioProvider.rawUri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void findsPatchOnThisMachine() throws Exception {
        BroadcastData data = find();
        assertEquals("SIM001", data.getPatchName());
        assertEquals(patch.getCommandPort(), data.getDstPort());
        assertTrue(data.getAddress().isLoopbackAddress());
    }

    @Test
    public void storesLivePacketsAndKeepsAlive() throws Exception {
        connect(find());
        // The first packet only seeds the connection's times.
        await(() -> storedRows() >= 3);
        assertTrue(patch.awaitCommand(4, 3000));
        assertTrue(patch.lastKeepAlive > 0);
    }

    @Test
    public void requestsAndReceivesMissingPacket() throws Exception {
        patch.dropLivePacket(3);
        connect(find());
        await(() -> count(Constants.PacketType.MISSING) == 1);
        assertTrue(patch.hasCommand(2));
        PacketData missing = null;
        for (Object[] packet : packets) {
            // Takes the last MISSING packet; the await above made sure there is exactly one.
            if (packet[0] == Constants.PacketType.MISSING) missing = (PacketData) packet[1];
        }
        assertTrue(missing.isValidData());
    }

    @Test
    public void downloadsAndDeletesBackupSession() throws Exception {
        // A 5-packet session that starts 30 packets before the current one.
        patch.addSession(patch.packetNow() - 30, 5);
        connect(find());
        await(() -> patch.deletedSessions == 1);
        // Each of the 5 session packets must be handed on exactly once as BACKUP.
        assertEquals(5, count(Constants.PacketType.BACKUP));
        assertEquals(0, patch.sessionCount());
    }

    @Test
    public void downloadsAndDeletesCompressedBackupSession() throws Exception {
        patch.major = 5;
        patch.minor = 0;
        downloadsAndDeletesBackupSession();
    }

    @Test
    public void sleepTurnOffAndClearSessionReachPatch() throws Exception {
        patch.addSession(patch.packetNow() - 30, 5);
        BroadcastData data = find();
        connect(data);
        // Runs the clear-session task directly on the test thread, over a PatchDataConnection
        // built from the same broadcast.
        new ClearSessionRequestTask(new PatchDataConnection(data)).run();
        LivePatchConnection.getInstance().sendStateChange(Constants.PatchState.LONG_SLEEP);
        new LivePatchInteractorImpl().sendTurnOffRequest();
        assertTrue(patch.awaitCommand(5, 3000));
        // 120 is the value the connect() proxy returns from getSleepDuration.
        assertEquals(120, patch.sleepSeconds);
        assertEquals(0, patch.sessionCount());
    }
}
