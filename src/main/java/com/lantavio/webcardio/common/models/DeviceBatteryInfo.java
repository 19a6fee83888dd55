package com.lantavio.webcardio.common.models;

public class DeviceBatteryInfo {
    public float level;

    /**
     * @return battery percentage
     */
    public final int getPercent() {
        // Truncates toward zero: a level of 0.456 gives 45.
        return (int) (level * 100);
    }

    public boolean charging;
    public boolean lowBattery;
    /** Same as lowBattery: charging or full. */
    public boolean isCharging;
    public boolean present;

}
