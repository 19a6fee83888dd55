package com.lantavio.webcardio.common.models;

/**
 * Class to store a data packet/ data block received from supply device
 */
public class RawData {

    //Channel 1 mV data
    public short ch0Count;
    public byte[] channel0Data;
    //Channel 2 mV data
    public short ch1Count;
    public byte[] channel1Data;
    public byte[] channel2Data;

    public byte[] channel3Data;

    /**
     * No constructor sets fields: arrays start null, counts and time zero; toString shows only
     * time.
     */
    public long time;

    public RawData() {

    }

    @Override
    public String toString() {
        return "" + time;
    }
}
