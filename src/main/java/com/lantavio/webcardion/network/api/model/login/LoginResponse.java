/*
 * Gson model of the login reply: token, result, expiry, staff name and id, hospital id, a session
 * token, an error message and a nested Item. Each field carries @Expose and an explicit JSON key.
 * Only getters exist, so the values come from deserialization alone.
 */
package com.lantavio.webcardion.network.api.model.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("result")
    private String result;
    @Expose
    @SerializedName("expire")
    private long expire;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("staff_id")
    private String staffId;
    @Expose
    @SerializedName("sessionToken")
    private String sessionToken;

    public String getErrorMessage() {
        return errorMessage;
    }

    @Expose
    @SerializedName("errorMessage")
    private String errorMessage;
    @Expose
    @SerializedName("hospital_id")
    private String hospitalId;

    public Item getItem() {
        return item;
    }

    /**
     * The JSON key is capitalized "Item", so a lowercase "item" key in the reply leaves this null.
     */
    @Expose
    @SerializedName("Item")
    private Item item;

    public String getSessionToken() {
        return sessionToken;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public String getStaffId() {
        return staffId;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getResult() {
        return result;
    }

    public long getExpire() {
        return expire;
    }
}
