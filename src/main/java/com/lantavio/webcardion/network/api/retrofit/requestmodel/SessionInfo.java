/*
 * Gson model of one session. The annotations fix the JSON keys id, start and end, and plain
 * getters and setters fill and read them.
 */
package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

/**
 * One patch connection session: its id and its start and end times.
 */
public class SessionInfo {

    @SerializedName("id")
    private String id;

    /**
     * Unset times stay 0, since they are primitives.
     */
    @SerializedName("start")
    private long start;

    @SerializedName("end")
    private long end;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    @Override
    public String toString() {
        // Prints a JSON-like form with the id in single quotes; a null id prints as id='null'.
        return "{" +
                "id='" + id + '\'' +
                ", start=" + start +
                ", end=" + end +
                '}';
    }
}
