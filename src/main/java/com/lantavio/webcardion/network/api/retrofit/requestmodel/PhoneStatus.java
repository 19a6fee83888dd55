/*
 * Snapshot of the phone's condition for the status update call. Gson writes it using the
 * snake_case key given on each field.
 */
package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PhoneStatus {

    @SerializedName("battery_percentage")
    public int batteryLevel;

    /**
     * An int rather than a boolean, sent under is_charging.
     */
    @SerializedName("is_charging")
    public int chargeStatus;

    @SerializedName("network_type")
    public String networkType;

    /**
     * Storage and RAM sizes travel as strings, so any units or formatting come from whoever fills
     * them in.
     */
    @SerializedName("shared_storage")
    public String sharedStorageSize;
    @SerializedName("internal_ram")
    public String internalRAM;

    @SerializedName("last_live_pkt_time")
    public long lastLivePktTime;

    @SerializedName("last_sleep_time")
    public long lastSleepTime;

    /**
     * Sent under the key session. toString leaves this list out.
     */
    @SerializedName("session")
    public List<SessionInfo>cloudSessions;

    @Override
    public String toString() {
        return "PhoneStatus{" +
                "batteryLevel=" + batteryLevel +
                ", chargeStatus=" + chargeStatus +
                ", networkType='" + networkType + '\'' +
                ", sharedStorageSize='" + sharedStorageSize + '\'' +
                ", internalRAM='" + internalRAM + '\'' +
                ", lastLivePktTime=" + lastLivePktTime +
                ", lastSleepTime=" + lastSleepTime +
                '}';
    }
}
