package com.lantavio.webcardio.common.models;

import com.google.gson.annotations.SerializedName;

/**
 * SMS object to represent sms event
 */
public class SmsPhoneStatus {

    /**
     * Serialized under key fn; every new instance starts with "up".
     */
    @SerializedName("fn")
    public String function = "up";

}
