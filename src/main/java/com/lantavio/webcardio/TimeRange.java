/*
 * Gson-mapped time span with an id and a label; the JSON keys "start" and "end" fill startTime and
 * endTime, read through getStart and getEnd; toString shows only the two times.
 */
package com.lantavio.webcardio;

import com.google.gson.annotations.SerializedName;

public class TimeRange {

    private String id;
    @SerializedName("start")
    private long startTime;
    @SerializedName("end")
    private long endTime;
    private String label;

    public String getId() {
        return id;
    }

    public long getStart() {
        return startTime;
    }

    public long getEnd() {
        return endTime;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "{" +
                "StartTime=" + startTime +
                ", EndTime=" + endTime +
                '}';
    }

}
