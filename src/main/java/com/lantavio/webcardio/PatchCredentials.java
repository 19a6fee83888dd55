package com.lantavio.webcardio;

import com.google.gson.annotations.SerializedName;

/**
 * Patch identity embedded in every compressed file. Under Gson, patchId maps to the JSON key
 * "patch_id" and token to "token".
 */
public class PatchCredentials {
    @SerializedName("patch_id")
    private
    String patchId;
    private
    String token;

    /**
     * @return patch id
     */
    public String getPatchId() {
        return patchId;
    }

    /**
     * @return token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param patchId attach file with patch id
     */
    public void setPatchId(String patchId) {
        this.patchId = patchId;
    }

    /**
     * @param token attach file with token
     */
    public void setToken(String token) {
        this.token = token;
    }
}
