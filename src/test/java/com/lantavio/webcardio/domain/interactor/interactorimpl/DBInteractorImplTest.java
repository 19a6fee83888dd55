/*
 * Robolectric tests that store ECG packets through DBInteractorImpl into the provider's database
 * and read them back through the asynchronous readFromLocalDB callback. setUp clears the DBHelper
 * singleton so each test gets a fresh database, registers the provider, and sends AsyncTask work
 * to a paused executor. read() then drains that executor and the main looper, so the callback has
 * fired before any assertion runs. tearDown puts back the static PatchConfig compression settings
 * that the compressed-block tests change.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.RawData;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.db.provider.DBHelper;
import com.lantavio.webcardio.db.provider.WebcardioProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DBInteractorImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds background work until runAll, so the read runs only when read() asks for it.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final DBInteractorImpl interactor = new DBInteractorImpl();
    /**
     * Filled by the read callback with its four arguments in order: list, count, pointer and
     * missing flag.
     */
    private Object[] loaded;

    @Before
    public void setUp() {
        // Without this reset, a helper cached by an earlier test could keep that test's database
        // instead of the one Robolectric set up for this test.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        Robolectric.setupContentProvider(WebcardioProvider.class, "com.wizmobi.lantavio.provider");
        ShadowPausedAsyncTask.overrideExecutor(background);
        // PatchConfig fields are static and shared by all tests, so they are set again before each
        // one.
        PatchConfig.timeDiff = 1000;
        PatchConfig.channelFrequency = 12;
    }

    @After
    public void tearDown() {
        PatchConfig.isCompressionEnabled = false;
        PatchConfig.referenceEpoch = 0;
    }

    private void read(long from) {
        // Cleared so a callback that never fires cannot leave the previous read's values behind.
        loaded = null;
        interactor.readFromLocalDB(context, from, (list, count, pointer, missing) -> loaded = new Object[]{list, count, pointer, missing});
        // The background step must run before the main looper idles, because the callback is
        // delivered on the main thread only after the background work has finished.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows(android.net.Uri uri) {
        // try-with-resources closes the cursor after it is counted.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void livePacketsAreStoredAndReadBackAsSixtyFourConsecutivePackets() {
        long first = 1_600_000_000_000L;
        // 64 packets one second apart; the first byte of each packet's channel 0 data is its index
        // i.
        for (int i = 0; i < 64; i++) {
            PacketData packet = new PacketData.PacketDataBuilder().setCh0Count((short) 2)
                    .setChannel0Data(new byte[]{(byte) i, 0, 0, 0}).build();
            packet.time = first + i * 1000L;
            interactor.insertToLocalDB(context, packet, null);
        }

        // Starting one second before the first packet includes that packet, so all 64 come back.
        read(first - 1000);

        List<RawData> list = (List<RawData>) loaded[0];
        assertEquals(64, list.size());
        // The pointer is the time of the last packet read: first + 63 * 1000.
        assertEquals(first + 63_000L, loaded[2]);
        assertEquals(false, loaded[3]);
        // Bytes written to channel 0 come back in channel1Data, so the packet at index 5 carries
        // 5.
        assertEquals(5, list.get(5).channel1Data[0]);
        // The aggregated packets are then deleted by their times.
        interactor.deleteData(context, list.subList(0, 10));
        // 64 stored minus the 10 deleted leaves 54 rows.
        assertEquals(54, rows(WebcardioProvider.rawUri));
    }

    @Test
    public void compressedBlocksAreStoredAndReadBackAsOneBlockOf15625Samples() {
        PatchConfig.isCompressionEnabled = true;
        PatchConfig.referenceEpoch = 1_600_000_000_000L;
        for (int i = 0; i < 5; i++) {
            // 3125 * 2 bytes of data for a channel count of 3125; only the first byte is set, to
            // the block number plus one.
            byte[] samples = new byte[3125 * 2];
            samples[0] = (byte) (i + 1);
            // Start indices 1, 3126, 6251, 9376 and 12501 make five back-to-back blocks.
            interactor.insertToLocalDB(context, new PacketData.PacketDataBuilder().setCh0SampleIndex(1 + i * 3125L)
                    .setCh0Count((short) 3125).setChannel0Data(samples).build(), null);
        }

        read(-1);

        List<RawData> list = (List<RawData>) loaded[0];
        assertEquals(5, list.size());
        // Five blocks of 3125 give 15625 samples, and the next sample index is 1 + 15625 = 15626.
        assertEquals(15625, loaded[1]);
        assertEquals(15626L, loaded[2]);
        // The block at index 2 was written with first byte 2 + 1 = 3.
        assertEquals(3, list.get(2).channel1Data[0]);
    }

    @Test
    public void aFailedBlockReadWithoutReferenceEpochStillAnswersAsAnEmptyRead() {
        PatchConfig.isCompressionEnabled = true;
        PatchConfig.referenceEpoch = 0;

        // With no reference epoch the block read fails, yet the callback still fires with a null
        // list, the requested start as the pointer and a false missing flag.
        read(15626);

        assertNull(loaded[0]);
        assertEquals(15626L, loaded[2]);
        assertFalse((Boolean) loaded[3]);
    }
}
