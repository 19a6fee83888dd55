/*
 * Declares confirming an extended duration for a device id. The same ConfirmExtendedDuration type
 * is both sent and received through the Callback.
 */
package com.lantavio.webcardion.network.api.retrofit.mapper;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.ConfirmExtendedDuration;

import retrofit2.Callback;

public interface ConfirmExtendedDurationMapper {
    void confirmExtendedDuration(String deviceId, ConfirmExtendedDuration confirmExtendedDuration, Callback<ConfirmExtendedDuration> callback);
}
