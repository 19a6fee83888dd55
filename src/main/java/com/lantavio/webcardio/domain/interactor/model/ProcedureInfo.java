package com.lantavio.webcardio.domain.interactor.model;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.SessionInfo;

import java.util.ArrayList;

/**
 * Plain holder of one procedure's values. Every field is public and mutable. Boxed fields stay
 * null until set, and isCompleted starts false.
 */
public class ProcedureInfo {

    public String procedureId;

    public Integer priority;

    public String patientName;

    public String startTime;

    public String status;

    public Integer instanceId;

    public Double durationHours;

    public String token;

    public ArrayList<SessionInfo> sessions;

    public long durationMillis;

    public boolean isCompleted = false;

    public String endTime;

    public String note;

    public Integer sessionCount;

    public boolean isLive;

    public String userId;

    public String label;

    public boolean isActive;

    public Long timestamp;

}
