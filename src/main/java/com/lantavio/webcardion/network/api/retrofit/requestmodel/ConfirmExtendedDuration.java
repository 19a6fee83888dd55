/*
 * Gson-mapped body that is both sent and received when an extended duration is confirmed.
 */
package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

public class ConfirmExtendedDuration {

    /**
     * Goes out under the key device_id, although the Java field is named patchId.
     */
    @SerializedName("device_id")
    public String patchId;

    @SerializedName("confirmed_end_time")
    public long confirmedEndTime;

    /**
     * Has no SerializedName, so Gson uses the field name result as the JSON key.
     */
    public String result;

    @Override
    public String toString() {
        return "ConfirmExtendedDuration{" +
                "patchId=" + patchId +
                ", confirmedEndTime=" + confirmedEndTime +
                ", result=" + result +
                '}';
    }
}
