/*
 * Covers the byte conversions in Utils, log folder clearing and gzip compression, sleep duration
 * arithmetic, byte formatting and PubSubService delivery. The conversion checks pin the
 * little-endian wire layout in both directions, with the two-byte readers taking the high byte
 * first. The file test works in the real Constants.LOG_DIRECTORY and creates its own files there.
 * Subscriptions are registered through static calls, so the pub/sub test removes its listeners in
 * a finally block to keep them from reaching later tests.
 */
package com.lantavio.webcardio.common.utils;

import com.lantavio.webcardio.common.PubSubService;
import com.lantavio.webcardio.common.models.FormattedBytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void wireFieldsArePatchLittleEndianAndTimesEchoBack() {
        long time = 0x0102030405060708L;
        byte[] bytes = Utils.longToBytes(time);
        // The lowest byte, 0x08, comes first: little-endian.
        assertEquals(0x08, bytes[0]);
        // the keep-alive echoes a packet time read by bytesToLong through longToBytes
        assertEquals(time, Utils.bytesToLong(bytes));
        // the long sleep takes the first four bytes as the duration
        assertEquals(3600, Utils.bytesToLong(Arrays.copyOf(Utils.longToBytes(3600), 4)));
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, Utils.intToBytes(0x12345678));
        assertArrayEquals(new byte[]{(byte) 0xF4, 0x00}, Utils.shortToBytes((short) 244));
        // callers hand the two-byte readers the high byte first
        assertEquals(244, Utils.bytesToShort(new byte[]{0x00, (byte) 0xF4}));
        // High byte first, 0x10 then 0x04 read as 0x1004, which is 4100.
        assertEquals(4100, Utils.bytesToInt(new byte[]{0x10, 0x04}));
        // Upper-case hex, two digits per byte, no separator.
        assertEquals("34F2", Utils.bytesToHex(new byte[]{0x34, (byte) 0xF2}));
    }

    @Test
    public void logFolderKeepsLogFilesAndCompressesOne() throws Exception {
        File folder = new File(Constants.LOG_DIRECTORY);
        File sub = new File(folder, "export");
        // mkdirs also creates the log directory; it returns true only if export did not exist yet.
        assertTrue(sub.mkdirs());
        write(new File(folder, "log.txt"), "line 1\nline 2\n");
        write(new File(folder, "Compressed_old.gz"), "old");
        write(new File(sub, "db"), "db");

        // Clearing removes the subfolder with its file and the old .gz archive, keeping only
        // log.txt.
        assertTrue(Utils.clearFolder(folder));
        assertEquals(Arrays.asList("log.txt"), Arrays.asList(folder.list()));

        // Both names are resolved inside the log directory: the log.txt written there is read, and
        // the archive is created beside it.
        assertTrue(Utils.compressFile("log.txt", "Compressed_new.gz"));
        InputStream in = new GZIPInputStream(new FileInputStream(new File(folder, "Compressed_new.gz")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) out.write(b);
        in.close();
        assertEquals("line 1\nline 2\n", out.toString("UTF-8"));
        // A missing source gives false instead of an exception.
        assertFalse(Utils.compressFile("missing.txt", "x.gz"));
    }

    @Test
    public void sleepLastsUntilTheSyncHourButNotPastTheProcedureEnd() {
        Calendar now = Calendar.getInstance();
        now.set(2024, Calendar.MARCH, 5, 10, 30, 0);
        now.set(Calendar.MILLISECOND, 0);
        long hour = 3600 * 1000L;

        // From 10:30 to the 14:00 sync hour is 3.5 h.
        assertEquals(3 * hour + hour / 2, Utils.calculateSleepDuration(now, 7200, -1, 14));
        // Hour 10 has already passed today, so the sleep runs to tomorrow's 10:00: 23.5 h.
        assertEquals(23 * hour + hour / 2, Utils.calculateSleepDuration(now, 7200, -1, 10));
        // With no sync hour and no end, the given 7200 s apply: 2 h.
        assertEquals(2 * hour, Utils.calculateSleepDuration(now, 7200, -1, -1));
        // A procedure ending half an hour from now cuts the 3.5 h to 0.5 h.
        assertEquals(hour / 2, Utils.calculateSleepDuration(now, 7200, now.getTimeInMillis() + hour / 2, 14));
        // An end already past yields 0, never a negative duration.
        assertEquals(0, Utils.calculateSleepDuration(now, 3600, now.getTimeInMillis() - 1000, -1));
    }

    @Test
    public void bytesAreShownInTheLargestWholeUnit() {
        // 3 * 1024^3 / 2 bytes is 1.5 GiB, printed with two decimals.
        FormattedBytes total = Utils.formatBytes(3L * 1024 * 1024 * 1024 / 2);
        assertEquals(FormattedBytes.Units.GB, total.units);
        assertEquals("1.50 GB", total.value);
        // 256 MiB forced into GB units is a quarter.
        assertEquals("0.25 GB", Utils.formatInUnit(256L * 1024 * 1024, total.units));
        // 1023 bytes is one short of a KB, so it stays in B.
        assertEquals(FormattedBytes.Units.B, Utils.formatBytes(1023).units);
    }

    /** Notes each event; a one-shot listener unsubscribes itself on its first. */
    private static class Listener<T> extends PubSubService.Subscriber<T> {
        /**
         * All listeners write into one list, so its order shows which listeners were reached and
         * when.
         */
        final List<Object> events;
        final boolean oneShot;

        Listener(Class<T> type, List<Object> events, boolean oneShot) {
            super(type);
            this.events = events;
            this.oneShot = oneShot;
        }

        @Override
        public <D extends T> void onEvent(D data) {
            events.add(data);
            // Leaving from inside onEvent is what the publish test exercises.
            if (oneShot) PubSubService.unsubscribe(this);
        }

        @Override
        public void onTimeout() {
        }
    }

    @Test
    public void publishReachesSubscribersOfItsTypeOrWiderThatMayLeaveOnTheEvent() {
        List<Object> events = new ArrayList<>();
        // The Integer listener stays subscribed; the Number and Object listeners are one-shot.
        List<Listener<?>> listeners = Arrays.<Listener<?>>asList(new Listener<>(Integer.class, events, false),
                new Listener<>(Number.class, events, true), new Listener<>(Object.class, events, true));
        for (Listener<?> listener : listeners) PubSubService.subscribe(listener);
        PubSubService.Publisher<Number> publisher = new PubSubService.Publisher<>(Number.class);
        publisher.value = 2.5;
        try {
            PubSubService.publish(publisher);
            PubSubService.publish(publisher);
        } finally {
            for (Listener<?> listener : listeners) PubSubService.unsubscribe(listener);
        }
        // Both values come from the first publish: the Number and Object listeners each take it
        // and leave, the Integer listener never matches a Number publisher, so the second publish
        // reaches no one.
        assertEquals(Arrays.<Object>asList(2.5, 2.5), events);
    }

    /**
     * Writes the text as UTF-8, replacing any file already there.
     */
    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
