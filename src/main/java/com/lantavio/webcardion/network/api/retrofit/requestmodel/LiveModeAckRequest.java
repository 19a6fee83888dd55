/*
 * Gson body that acknowledges a live-mode request, identified by its request id and device id.
 */
package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

public class LiveModeAckRequest {

    @SerializedName("request_id")
    public long requestId;

    @SerializedName("device_id")
    public String deviceId;

    /**
     * Defaults to true, so the acknowledgement confirms live mode unless the caller sets it to
     * false. It is sent as confirmed_live_mode_status.
     */
    @SerializedName("confirmed_live_mode_status")
    public boolean isLiveModeEnabled = true;

    @Override
    public String toString() {
        // Output starts with a bare brace, without the class name that the other models print.
        return "{" +
                "requestId=" + requestId +
                ", deviceId='" + deviceId + '\'' +
                ", isLiveModeEnabled=" + isLiveModeEnabled +
                '}';
    }
}
