/*
 * Holds a battery level fraction and charging flags.
 */
package com.lantavio.webcardio.common.models;

public class DeviceBatteryInfo {
    public float level;

    /**
     * @return battery percentage
     */
    public final int getPercent() {
        // Truncates: level 0.456 gives 45.
        return (int) (level * 100);
    }

    public boolean usbCharging;
    public boolean isCharging;
    public boolean acCharging;

}
