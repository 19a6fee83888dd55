/*
 * Declares reporting a PhoneStatus snapshot for a device id. A Void Callback signals only success
 * or failure.
 */
package com.lantavio.webcardion.network.api.retrofit.mapper;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.PhoneStatus;

import retrofit2.Callback;

public interface PhoneStatusUpdateMapper {
    void sendPhoneStatus(String deviceId, PhoneStatus phoneStatus, Callback<Void> callback);
}
