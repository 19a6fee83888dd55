/*
 * Queues byte arrays for later handling. Each call adds a copy of the 49-byte header, then each
 * sample's data for every channel enabled in PatchConfig. Channels are added in the order ch1,
 * ch0, ch2, ch3, each as one group across all samples. IAggregateCallBack lets a consumer receive
 * the filled deque.
 */
package com.lantavio.webcardio.aggregation;

import com.lantavio.webcardio.common.models.RawData;
import com.lantavio.webcardio.common.utils.PatchConfig;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class Aggregation {
    public static final String logTag = Aggregation.class.getSimpleName();
    /**
     * Entries pile up across calls, and nothing in this class removes them.
     */
    public final LinkedBlockingDeque<byte[]> pendingData = new LinkedBlockingDeque<>();
    /**
     * This must be set to at least 49 bytes before enqueueRawData. If it is null, arraycopy throws
     * a NullPointerException, and if it is shorter, an IndexOutOfBoundsException.
     */
    public byte[] header = null;

    public final void enqueueRawData(List<RawData> rawData) {
        // The header is copied, so later changes to the header do not alter entries already
        // queued.
        byte[] dataToEnqueue = new byte[49];
        System.arraycopy(header, 0, dataToEnqueue, 0, 49);
        pendingData.add(dataToEnqueue);


        if (PatchConfig.activeCh1) {
            // Channel arrays are queued by reference. Example: two samples with ch1 and ch0 active
            // give five entries: header, s1.ch1, s2.ch1, s1.ch0, s2.ch0.
            for (RawData data : rawData) {
                pendingData.add(data.channel1Data);
            }
        }

        if (PatchConfig.activeCh0) {
            for (RawData data : rawData) {
                pendingData.add(data.channel0Data);
            }
        }

        if (PatchConfig.activeCh2) {
            for (RawData data : rawData) {
                pendingData.add(data.channel2Data);
            }
        }

        if (PatchConfig.activeCh3) {
            for (RawData data : rawData) {
                pendingData.add(data.channel3Data);
            }
        }
    }

    public interface IAggregateCallBack {
        void onComplete();

        void onAggregated(LinkedBlockingDeque<byte[]> pendingData);
    }
}
