/*
 * Registration payload for a device, filled through public fields and turned into JSON by Gson
 * using the key on each field. Both registration calls in RegDeviceService send it.
 */
package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

public class RegDevice {

    @SerializedName("hospital_record_id")
    public String hospitalRecordId;

    @SerializedName("device_id")
    public String deviceId;

    /**
     * Sent as phone_model.
     */
    @SerializedName("phone_model")
    public String phoneDetails;
    /**
     * Despite the blank line, this annotation applies to appVersionName below, so that field goes
     * out as android_version.
     */
    @SerializedName("android_version")

    public String appVersionName;

    @SerializedName("firmware_version")
    public String firmwareVersion;

    /**
     * This and the other numeric fields use boxed types, so each can stay null, distinct from
     * zero, when no value is set.
     */
    @SerializedName("procedure_start_time")
    public Long procedureStartTime;

    @SerializedName("sync_interval")
    public Integer syncInterval;

    @SerializedName("duration")
    public Integer duration;

    @SerializedName("sampling_frequency")
    public Double samplingFrequency;

    @SerializedName("channel_count")
    public Integer channelCount;

    @SerializedName("doctor_name")
    public String doctorName;

    @SerializedName("doctor_email")
    public String doctorEmail;

    @SerializedName("patient_phone")
    public String patientPhone;

    @SerializedName("alternate_patient_phone")
    public String alternatePatientPhone;

    @SerializedName("verified_phone")
    public String verifiedPhone;

    @SerializedName("time_zone")
    public String timeZone;

    @SerializedName("sex")
    public String sex;

    @SerializedName("age")
    public Integer age;

    @SerializedName("weight")
    public Integer weight;

    @SerializedName("height")
    public Integer height;

    @SerializedName("language")
    public String language;

    /**
     * A primitive, so it is never null and defaults to false unless a caller sets it.
     */
    @SerializedName("recovery_mode")
    public boolean isRecoveryMode = false;
}
