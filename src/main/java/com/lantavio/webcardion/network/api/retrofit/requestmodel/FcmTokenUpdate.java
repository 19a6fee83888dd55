/*
 * Gson-mapped body for saving the push token, sent and also received as the reply.
 */
package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

public class FcmTokenUpdate {

    /**
     * Written as device_id, although the field is named patchId.
     */
    @SerializedName("device_id")
    public String patchId;

    @SerializedName("fcm_reg_id")
    public String fcmToken;

    /**
     * Has no annotation, so its JSON key is simply result.
     */
    public String result;

    @Override
    public String toString() {
        return "FcmTokenUpdate{" +
                "patchId=" + patchId +
                ", fcmToken=" + fcmToken +
                ", result=" + result +
                '}';
    }
}
