/*
 * Wraps symptom entries for the diary upload. Gson writes the map as a JSON object under symptoms,
 * with string-array values.
 */
package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class PatientDiaryReq {

    @SerializedName("symptoms")
    private final HashMap<String, String[]> symptoms;

    public PatientDiaryReq(HashMap<String, String[]> symptoms) {
        // Keeps the caller's map itself, so changes made to that map before serialization show up
        // in the body.
        this.symptoms = symptoms;
    }
}
