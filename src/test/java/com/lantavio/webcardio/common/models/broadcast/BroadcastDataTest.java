/*
 * Feeds broadcast bytes from a StandInPatch to BroadcastData.parseBroadcast, which returns a
 * subclass chosen by firmware version, and checks the fields read back. The session table holds
 * sample indexes and a block count for the new format and packet times for the old one. Two
 * further tests cover a broken magic byte and a backup flag whose session table is empty.
 */
package com.lantavio.webcardio.common.models.broadcast;

import com.lantavio.stubs.patch.StandInPatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BroadcastDataTest {

    /**
     * The loopback address serves as sender; the parsed data must keep this same object, as
     * assertSame checks.
     */
    private final InetAddress sender = InetAddress.getLoopbackAddress();

    private BroadcastData parse(StandInPatch patch) {
        return new BroadcastData().parseBroadcast(patch.broadcast(), sender);
    }

    /**
     * Each firmware version is read with its own layout. From 4.3 on the session table lies at
     * byte 128, past a signed byte's range.
     */
    @Test
    public void eachVersionParsesItsLayoutAndSessions() {
        // Each row holds major, minor and the class parseBroadcast must return; 4.0 and 4.1 share
        // one class.
        Object[][] versions = {{4, 0, BroadcastVer4_0.class}, {4, 1, BroadcastVer4_0.class}, {4, 2, BroadcastVer4_2.class},
                {4, 3, BroadcastVer4_3.class}, {4, 4, BroadcastVer4_4.class}, {5, 0, BroadcastVer5_0.class}};
        for (Object[] version : versions) {
            StandInPatch patch = new StandInPatch(0);
            patch.major = (Integer) version[0];
            patch.minor = (Integer) version[1];
            // One session of 5 packets starting at packet 1000.
            patch.addSession(1000, 5);
            BroadcastData data = parse(patch);

            assertSame(version[2], data.getClass());
            assertFalse(data.isCorrupted());
            assertEquals("SIM001", data.getPatchName());
            assertEquals(version[0] + "." + version[1] + ".7.42", data.getVersionCode());
            assertSame(sender, data.getAddress());
            assertEquals(1000, data.getPacketDuration());
            assertEquals(80, data.getCurrentBatteryLevel());
            assertArrayEquals(new int[]{1, 1, 0, 0}, data.getChannelValid());
            assertTrue(data.isBackAvailable());
            assertEquals(1, data.sessionCount);
            // Worked numbers: 1000 * 15625 / 64 = 244140.6, cut to 244140; the end 245360 equals
            // packet 1004's start, 245117, plus 243.
            if (patch.isNewFormat()) {
                // Sample indexes of packets 1000 to 1004, and the number of blocks.
                assertArrayEquals(new long[]{244140, 245360, 5}, data.sessionDuration[0]);
                assertTrue(data.isCompressionEnabled());
                assertEquals(1000, data.getBlockOffset());
                assertEquals(patch.epoch, data.getReferenceEpoch());
            } else {
                // Packets of 1000 ms put packets 1000 and 1004 at 1000000 and 1004000 ms past the
                // epoch.
                assertArrayEquals(new long[]{patch.epoch + 1000000, patch.epoch + 1004000}, data.sessionDuration[0]);
                assertFalse(data.isCompressionEnabled());
            }
        }
    }

    @Test
    public void wrongMagicIsCorruptedAndNoBackupMeansNoSessions() {
        byte[] bytes = new StandInPatch(0).broadcast();
        BroadcastData clean = new BroadcastData().parseBroadcast(bytes, sender);
        assertFalse(clean.isBackAvailable());
        assertEquals(0, clean.sessionCount);
        // Clearing byte 3 is the only change, and it alone turns the parse corrupted.
        bytes[3] = 0;
        assertTrue(new BroadcastData().parseBroadcast(bytes, sender).isCorrupted());
    }

    @Test
    public void backupFlagWithEmptySessionTableHasNoBackupRange() {
        byte[] bytes = new StandInPatch(0).broadcast();
        // Byte 81 raises the backup flag without adding a session, so the count stays 0 and packet
        // 1000 lies in no backup range.
        bytes[81] = 1;
        BroadcastData data = new BroadcastData().parseBroadcast(bytes, sender);
        assertEquals(0, data.sessionCount);
        assertFalse(data.isPatchDataInBackupRange(1000));
    }
}
