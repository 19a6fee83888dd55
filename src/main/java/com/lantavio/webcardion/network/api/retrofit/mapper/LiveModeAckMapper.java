/*
 * Declares acknowledging a live-mode request for a device id. The Void Callback receives no body,
 * only whether the call succeeded.
 */
package com.lantavio.webcardion.network.api.retrofit.mapper;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.LiveModeAckRequest;

import retrofit2.Callback;

public interface LiveModeAckMapper {
    void acknowledgeLiveMode(String deviceId, LiveModeAckRequest liveModeAckRequest, Callback<Void> callback);
}
