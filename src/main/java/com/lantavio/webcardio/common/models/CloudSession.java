package com.lantavio.webcardio.common.models;

import com.google.gson.annotations.SerializedName;

/**
 * A recording session reported to the cloud. Written to the session file as JSON with the keys
 * id, start and end.
 */
public class CloudSession {

    public String id;
    @SerializedName("start")
    public long connectTime;
    @SerializedName("end")
    public long disconnectTime;
    public boolean updated;

    public CloudSession(String id, long connectTime, long disconnectTime) {
        this.id = id;
        this.connectTime = connectTime;
        this.disconnectTime = disconnectTime;
    }

    @Override
    public String toString() {
        return "[" + id + "," + connectTime + "," + disconnectTime + "," + updated + "]";
    }
}
