/*
 * Mutable holder for procedure, session and device values, with public fields and no behaviour.
 * Callers fill the fields directly and pass the object on. Wrapper-typed fields such as Integer,
 * Double and Long stay null until set, while primitive fields fall back to 0 or false.
 */
package com.lantavio.webcardio.domain.interactor.model;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.SessionInfo;

import java.util.ArrayList;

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

    /**
     * A primitive long, so it reads 0 when unset, unlike durationHours, which stays null.
     */
    public long durationMillis;

    /**
     * Starts false and only changes when a caller assigns it.
     */
    public boolean isCompleted = false;

    public String endTime;

    public String note;

    public Integer sessionCount;

    public boolean isLive;

    public String userId;

    public String label;

    public boolean isActive;

    public Long timestamp;

    // Values the registration, live mode and procedure complete callers set and the interactors send.

    public String deviceId;

    /**
     * Primitive int, so it defaults to 0 when a caller never sets it; patchType behaves the same.
     */
    public int deviceType;

    public String deviceKey;

    public int patchType;

    public boolean isRecovery;

    /**
     * Sync interval in hours, sent as sync_interval.
     */
    public Integer sleepDuration;

    public String appVersion;

    public Integer procedureDuration;

    public String firmwareVersion;

    public String phoneDetails;

    public Double samplingFrequency;

    public Long procedureStartTime;

    public Integer channelCount;

    public String verifiedPhone;

    public String timeZone;

    public String language;

    public String sessionToken;

    /**
     * Defaults to 0 when no live mode request id has been assigned.
     */
    public long liveModeRequestId;

    public boolean liveModeEnabled;

    public String logFileName;

    public boolean isForceStop;

    /**
     * Kept separate from the sessions list, so the two lists can hold different entries.
     */
    public ArrayList<SessionInfo> cloudSessions;

}
