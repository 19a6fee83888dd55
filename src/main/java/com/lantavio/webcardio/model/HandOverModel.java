/*
 * Holds the settings pushed to a patch in a hand-over: patch id, network SSID and password,
 * duration, token and its expiry, channel, gain, sample rate and sleep settings, plus a user name.
 * Gson maps each annotated field to the key in its annotation. The constructor fills defaults and
 * the setters overwrite them, except that setPassword does nothing while Constants.passwordLocked
 * is set.
 */
package com.lantavio.webcardio.model;

import com.lantavio.webcardio.common.utils.Constants;
import com.google.gson.annotations.SerializedName;

/**
 * Hand over service Model to push the details of the patch to be attached.
 */
public class HandOverModel {

    @SerializedName("patch_id")
    private String patchId;

    @SerializedName("ssid")
    private String SSID;

    @SerializedName("password")
    private String password;

    @SerializedName("duration")
    private int duration;

    @SerializedName("token")
    private String token;

    @SerializedName("token_expire")
    private long tokenExpire;

    @SerializedName("channel_config")
    private int channelConfig;

    /**
     * Held in digGain but read and written under the key dig_config.
     */
    @SerializedName("dig_config")
    private int digGain;

    @SerializedName("sample_freq")
    private int sampleFreq;

    @SerializedName("ia_gain")
    private int iaGain;

    @SerializedName("sleep_time")
    private int sleepTime;

    /**
     * With no annotation, Gson uses the field name, name, as its key.
     */
    private String name;

    /**
     * Defaults used until setters run; channelConfig, digGain, sampleFreq and iaGain are not set
     * here and so stay 0.
     */
    public HandOverModel() {
        patchId = "CX111AP";
        SSID = "CX111AP";
        password = "<PASSWORD>";

        duration = 600;
        token = "<TOKEN>";
        // Expiry starts at 0 and only changes through setTokenExpire.
        tokenExpire = 0L;

        sleepTime = 1800;

        name = "User";
    }

    public String getPatchId() {
        return patchId;
    }

    public void setPatchId(String patch) {
        this.patchId = patch;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // While Constants.passwordLocked is true the call is a no-op, and the current password,
        // the default included, is kept.
        if (!Constants.passwordLocked) {
            this.password = password;
        }
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTokenExpire() {
        return tokenExpire;
    }

    /**
     * The logTime argument becomes the token expiry, the value sent under token_expire.
     */
    public void setTokenExpire(long logTime) {
        this.tokenExpire = logTime;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public int getDigGain() {
        return digGain;
    }

    public void setDigGain(int digGain) {
        this.digGain = digGain;
    }

    public int getSampleFreq() {
        return sampleFreq;
    }

    public void setSampleFreq(int sampleFreq) {
        this.sampleFreq = sampleFreq;
    }

    public int getIaGain() {
        return iaGain;
    }

    public void setIaGain(int iaGain) {
        this.iaGain = iaGain;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, password and token included.
        return "HandOverModel{" +
                "patchId='" + patchId + '\'' +
                ", SSID='" + SSID + '\'' +
                ", password='" + password + '\'' +
                ", duration=" + duration +
                ", token='" + token + '\'' +
                ", tokenExpire=" + tokenExpire +
                ", channelConfig=" + channelConfig +
                ", digGain=" + digGain +
                ", sampleFreq=" + sampleFreq +
                ", iaGain=" + iaGain +
                ", sleepTime=" + sleepTime +
                ", name='" + name + '\'' +
                '}';
    }
}
