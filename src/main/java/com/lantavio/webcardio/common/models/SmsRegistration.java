package com.lantavio.webcardio.common.models;

import com.google.gson.annotations.SerializedName;

/**
 * SMS object to represent registration
 */
public class SmsRegistration {

    /**
     * Serialized under key fn; every new instance starts with "rd".
     */
    @SerializedName("fn")
    public String function = "rd";

}
