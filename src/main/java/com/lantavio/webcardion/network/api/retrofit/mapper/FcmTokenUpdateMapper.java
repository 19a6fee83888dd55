/*
 * Declares sending an FcmTokenUpdate for a device id. The server's reply is parsed back into the
 * same type.
 */
package com.lantavio.webcardion.network.api.retrofit.mapper;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.FcmTokenUpdate;

import retrofit2.Callback;

public interface FcmTokenUpdateMapper {
    void sendFcmToken(String deviceId, FcmTokenUpdate fcmTokenUpdate, Callback<FcmTokenUpdate> callback);
}
