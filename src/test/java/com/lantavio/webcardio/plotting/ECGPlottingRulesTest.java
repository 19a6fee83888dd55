package com.lantavio.webcardio.plotting;

import com.lantavio.webcardio.common.utils.PatchConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * How live packets become plot samples through the native library: lead derivation, gap markers
 * and the window size from the sample rate. The JVM loads libndk1 into one Robolectric sandbox
 * only, so every test that creates an ECGPlottingView runs with native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ECGPlottingRulesTest {

    private static final int GAP = 65536;
    private static final long T0 = 1_700_000_000_000L;
    private ECGPlottingView view;

    @Before
    public void setUp() {
        PatchConfig.activeCh0 = PatchConfig.activeCh1 = true;
        PatchConfig.channelFrequency = 12;
        PatchConfig.timeDiff = 1000;
    }

    @After
    public void tearDown() {
        view.stopPlotting();
        PatchConfig.activeCh0 = PatchConfig.activeCh1 = false;
        PatchConfig.channelFrequency = 12;
        PatchConfig.timeDiff = 1000;
    }

    /**
     * A live packet of 244 samples per channel (channel 0 = lead III, channel 1 = lead II).
     */
    static byte[] packet(long time, int count, int[] ch0, int[] ch1) {
        ByteBuffer out = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort(4, (short) count).putShort(6, (short) count).putLong(20, time);
        out.putShort(28, (short) 36).putShort(30, (short) (36 + 2 * count));
        out.position(36);
        for (int i = 0; i < count; i++) out.putShort((short) ch0[i % ch0.length]);
        for (int i = 0; i < count; i++) out.putShort((short) ch1[i % ch1.length]);
        return out.array();
    }

    private static List<Integer> ints(Collection<Number> queue) {
        List<Integer> list = new ArrayList<>();
        for (Number n : queue) list.add(n.intValue());
        return list;
    }

    /** A view that queues samples without the refresh timer draining them. */
    private ECGPlottingView quietView(int packetSize, int windowSize) {
        view = new ECGPlottingView(RuntimeEnvironment.getApplication());
        view.needsSetup = false;
        view.packetSize = packetSize;
        view.windowSize = windowSize;
        return view;
    }

    @Test
    public void limbLeadsAreDerivedFromLeadsIIAndIII() {
        quietView(24, 480);
        view.respEnabled = view.plotDEnabled = view.plotEEnabled = view.plotFEnabled = true;
        int[] leadIII = {60, -40, 0, 122, -8, 2};
        int[] leadII = {-30, 84, 6, 200, 10, -2};
        view.setData(packet(T0, 244, leadIII, leadII));

        List<Integer> i = new ArrayList<>(), avR = new ArrayList<>(), avL = new ArrayList<>(), avF = new ArrayList<>();
        for (int k = 0; k < 6; k++) {
            int leadI = leadII[k] - leadIII[k];
            i.add(leadI);
            avR.add(-(leadI + leadII[k]) / 2);
            avL.add((leadI - leadIII[k]) / 2);
            avF.add((leadII[k] + leadIII[k]) / 2);
        }
        assertEquals(244, view.queueB.size());
        assertEquals(toList(leadII), ints(view.queueB).subList(0, 6));
        assertEquals(toList(leadIII), ints(view.queueC).subList(0, 6));
        assertEquals(i, ints(view.respQueue).subList(0, 6));
        assertEquals(avR, ints(view.queueD).subList(0, 6));
        assertEquals(avL, ints(view.queueE).subList(0, 6));
        assertEquals(avF, ints(view.queueF).subList(0, 6));

        // With one channel the patch sends, it is plotted as lead II.
        PatchConfig.activeCh1 = false;
        view.queueB.clear();
        view.setData(packet(T0 + 1000, 244, leadIII, new int[]{0}));
        assertEquals(toList(leadIII), ints(view.queueB).subList(0, 6));
    }

    private static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int v : values) list.add(v);
        return list;
    }

    @Test
    public void gapsAndEmptyPacketsAreQueuedAsBreaks() {
        // 122 Hz: 2000 ms packets, 120 plotted samples a second, a 10 s window.
        PatchConfig.timeDiff = 2000;
        quietView(12, 1200);
        int[] samples = {5};
        view.setData(packet(T0, 244, samples, samples));
        view.setData(packet(T0 + 2000, 244, samples, samples));
        assertEquals(0, Collections.frequency(ints(view.queueB), GAP));

        // One packet lost: 2 s of gap at 120 samples a second, and the library's break.
        view.setData(packet(T0 + 6000, 244, samples, samples));
        List<Integer> b = ints(view.queueB);
        assertEquals(241, Collections.frequency(b, GAP));
        assertEquals(241, Collections.frequency(ints(view.queueC), GAP));
        assertEquals(GAP, (int) b.get(488));
        assertEquals(5, (int) b.get(488 + 241));

        // A longer gap fills at most one window.
        view.setData(packet(T0 + 60000, 244, samples, samples));
        assertEquals(241 + 1200 + 1, Collections.frequency(ints(view.queueB), GAP));

        // A packet with no channel samples is a break.
        view.setData(packet(T0 + 62000, 0, samples, samples));
        assertEquals(241 + 1201 + 1, Collections.frequency(ints(view.queueB), GAP));
    }

    @Test
    public void windowFollowsSampleRateAndRestoredSettings() {
        PatchConfig.channelFrequency = 8;
        view = new ECGPlottingView(RuntimeEnvironment.getApplication());
        int[] samples = {5};
        view.setData(packet(T0, 244, samples, samples));
        assertEquals(12, view.packetSize);
        assertEquals(240, view.windowSize);

        // A new connection at 244 Hz, with the settings restored from a recreated screen.
        PatchConfig.channelFrequency = 12;
        ECGConfig config = new ECGConfig();
        config.domainSeconds = 5;
        config.rangeMv = 3;
        config.plotBEnabled = config.plotCEnabled = true;
        view.setEcgConfig(config);
        // The restored 5 s span applies at once, at 120 samples a second.
        assertEquals(120 * 5, view.windowSize);
        view.setConnected(true);
        view.setData(packet(T0 + 1000, 244, samples, samples));
        assertEquals(24, view.packetSize);
        assertEquals(1200, view.windowSize);
        assertEquals(3, view.rangeMv);
    }
}
