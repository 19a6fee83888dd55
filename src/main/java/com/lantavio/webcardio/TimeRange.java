package com.lantavio.webcardio;

/**
 * Start and end times with a label; toString leaves out the label.
 */
public class TimeRange {

    private long startTime;
    private long endTime;
    private String label;

    public long getEndTime() {
        return endTime;
    }

    public String getLabel() {
        return label;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "{" +
                "StartTime=" + startTime +
                ", EndTime=" + endTime +
                '}';
    }

}
