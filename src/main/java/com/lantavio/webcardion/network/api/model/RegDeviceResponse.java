/*
 * Gson model of the device registration reply: result, code and reason, an auth token with its
 * expiry, a list of SessionInfo, procedure start and extended end times, and a live mode flag.
 * Fields without @SerializedName map by their Java names, and the three annotated ones map to
 * snake_case JSON keys. The getters and setters are plain accessors.
 */
package com.lantavio.webcardion.network.api.model;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.SessionInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegDeviceResponse {
    private String result;
    private int code;
    private String reason;
    private String token;
    private long expire;
    /**
     * Stays null when the reply has no session key, and toString guards for that case.
     */
    private List<SessionInfo> session;

    @SerializedName("procedure_start_time")
    private long procedureStartTime;

    @SerializedName("extended_end_time")
    private long extendedEndTime;

    /**
     * Starts at false through the field initializer, which runs in the implicit no-arg
     * constructor, so a reply without live_mode reads as false.
     */
    @SerializedName("live_mode")
    private boolean isLiveModeEnabled = false;

    public long getExtendedEndTime() {
        return extendedEndTime;
    }

    public void setExtendedEndTime(long extendedEndTime) {
        this.extendedEndTime = extendedEndTime;
    }

    public long getProcedureStartTime() {
        return procedureStartTime;
    }

    public void setProcedureStartTime(long procedureStartTime) {
        this.procedureStartTime = procedureStartTime;
    }

    public List<SessionInfo> getSession() {
        return session;
    }

    public void setSession(List<SessionInfo> session) {
        this.session = session;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }

    public String getReason() {
        return reason;
    }

    public String getToken() {
        return token;
    }

    public long getExpire() {
        return expire;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    @Override
    public String toString() {
        // Lists every field except the live mode flag, and a null session prints as NULL rather
        // than null.
        return "RegDeviceResponse{" +
                "result='" + result + '\'' +
                ", code=" + code +
                ", reason='" + reason + '\'' +
                ", token='" + token + '\'' +
                ", expire=" + expire +
                ", session=" + (session != null ? session.toString() : "NULL") +
                ", procedureStartTime=" + procedureStartTime +
                ", extendedEndTime=" + extendedEndTime +
                '}';
    }

    public boolean isLiveModeEnabled() {
        return isLiveModeEnabled;
    }

    /**
     * Returns this so calls can be chained, unlike the other setters, which return void.
     */
    public RegDeviceResponse setLiveModeEnabled(boolean liveModeEnabled) {
        isLiveModeEnabled = liveModeEnabled;
        return this;
    }
}
