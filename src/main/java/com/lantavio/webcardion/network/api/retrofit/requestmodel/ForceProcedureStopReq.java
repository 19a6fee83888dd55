/*
 * Gson-serialized body for a manual procedure stop: a termination flag, an optional log file name
 * and the list of session entries.
 */
package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ForceProcedureStopReq {

    /**
     * Defaults to the string "true", so it is sent as a JSON string rather than a boolean even if
     * the setter is never called.
     */
    @SerializedName("manually_terminated")
    private String manuallyTerminated="true";

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    @SerializedName("log_file")
    private String logFileName;

    /**
     * Serialized under the singular key session. It is null until setSessions is called.
     */
    @SerializedName("session")
    private ArrayList<SessionInfo>sessions;

    public ArrayList<SessionInfo> getSessions() {
        return sessions;
    }

    public void setSessions(ArrayList<SessionInfo> sessions) {
        this.sessions = sessions;
    }

    public String getManuallyTerminated() {
        return manuallyTerminated;
    }

    public void setManuallyTerminated(String manuallyTerminated) {
        this.manuallyTerminated = manuallyTerminated;
    }
}
