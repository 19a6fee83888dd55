/*
 * Body for a normal procedure completion that carries only the log file name, which Gson writes
 * under the key log_file.
 */
package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

public class ProcedureCompleteReq {

    @SerializedName("log_file")
    private String logFileName;

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileNAme) {
        this.logFileName = logFileNAme;
    }
}
