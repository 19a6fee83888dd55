/*
 * Handles a patch scan run by FindPatchInteractor. Each broadcast is checked against the saved
 * hotspot SSID, its firmware version and channel settings are applied, and the service then either
 * connects or asks the patch to change its channel frequency. While the scan runs,
 * updatePatchStatus re-enables the hotspot once per sync interval and holds early statuses at 1.
 * On cancel, the hotspot, connection and wake lock are torn down under the service's callbackLock.
 * onPatchFound returns true only after it has called connectToPatch.
 */
package com.lantavio.webcardio.service;

import android.text.TextUtils;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.domain.interactor.FindPatchInteractor;
import com.lantavio.webcardio.domain.interactor.interactorimpl.FindPatchInteractorImpl;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.patch.PatchDataConnection;
import com.lantavio.webcardio.patch.SetChannelFrequencyRequestTask;
import com.lantavio.webcardio.plotting.PlottingManager;

class FindPatchCallback implements FindPatchInteractor.ResponseCallback {
    final WebcardioService service;

    FindPatchCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public final boolean onPatchFound(BroadcastData broadcastData) {
        // A broadcast is accepted only if the saved ap_ssid starts with its patch name. A null
        // broadcast or one from another patch returns false without changing any state.
        if (broadcastData == null || !PreferencesManager.getString(service, "ap_ssid").startsWith(broadcastData.getPatchName())) {
            if (broadcastData != null) {
                Log.info(WebcardioService.logTag, "Broadcast received from some other path :" + broadcastData.getPatchName());
            } else {
                Log.info(WebcardioService.logTag, "findPatch : onPatchReceived : BroadcastData is NULL");
            }
            return false;
        }
        if (!broadcastData.isBackAvailable()) {
            if (broadcastData.sessionCount == 0) {
                PreferencesManager.putLong(service, "last_packet_time", -1L);
                Log.info(WebcardioService.logTag, LogMessages.compose("last", "pkt", "timestamp"), Integer.valueOf(-1));
            }
        }
        String versionCode = broadcastData.getVersionCode();
        // Compression support follows the version of every accepted broadcast. The version is
        // stored as firmware_version only in assistant mode and only when it is not empty.
        WebcardioService.updateCompressionSupport(versionCode);
        if (service.isAssistantMode && !TextUtils.isEmpty(versionCode)) {
            PreferencesManager.putString(service, "firmware_version", versionCode);
        }
        // Use the frequency of the first valid channel
        for (int i = 0; i < broadcastData.getChannelValid().length; i++) {
            // If no entry equals 1, PatchConfig.channelFrequency keeps the value it held before
            // this broadcast.
            if (((broadcastData.getChannelValid())[i]) == 1) {
                PatchConfig.channelFrequency = (broadcastData.getChannelFrequency())[i];
                break;
            }
        }
        int channelFreq = PreferencesManager.getInt(service, "user_selected_channel_frequency", -1);
        // A missing preference (-1) becomes 8 and is saved. The frequency-change event is
        // therefore logged only while no choice is stored.
        if (channelFreq < 0) {
            WebcardioLoggly.logEvent("Frequency_Change_Requested", "244->122");
            channelFreq = 8;
            PreferencesManager.putInt(service, "user_selected_channel_frequency", channelFreq);
        }
        // A connection is made only when the patch already uses the chosen frequency, for example
        // stored 8 and first valid channel 8. A stored 0 also connects. Connecting resets the
        // shared aggregation retryCount and reports result 1005.
        if (channelFreq <= 0 || channelFreq == PatchConfig.channelFrequency) {
            WebcardioService.retryCount = 0;
            service.initPatchConfig(broadcastData);
            service.connectToPatch(broadcastData);
            PlottingManager.getInstance().notifyReceivers();
            service.sendResult(1005);
            return true;
        }
        // Otherwise a SetChannelFrequencyRequestTask runs on a new thread, and no connection is
        // made for this broadcast.
        PatchDataConnection connection = new PatchDataConnection(broadcastData);
        Log.info(PatchDataConnection.logTag, "Inside sendSetChannelFrequencyRequest:" + channelFreq);
        new Thread(new SetChannelFrequencyRequestTask(connection, channelFreq)).start();
        return false;
    }

    @Override
    public final boolean shouldContinueScan() {
        return updatePatchStatus();
    }

    @Override
    public final boolean isCancelled() {
        // callbackLock is held for the whole teardown so that it cannot interleave with other code
        // locking on it. isCancelled always reports true.
        synchronized (WebcardioService.callbackLock) {
            Log.info(WebcardioService.logTag, LogMessages.compose("err", "find", "patch", "tm o"));
            service.setHotspotEnabled(false);
            new FindPatchInteractorImpl().stopConnectionIfRunning();
            service.releaseWakeLock();
        }
        return true;
    }

    /**
     * Always returns false, so the scan goes on. It also re-enables the hotspot once per sync
     * interval and moves early statuses to 1.
     */
    private boolean updatePatchStatus() {
        int patchStatus = PreferencesManager.getInt(service, "Patch_status", -1);
        // lastHotspotResetTime is shared service state. For example, with a 900000 ms sync
        // interval the hotspot is switched on at most once every 15 minutes of scanning.
        if (System.currentTimeMillis() - service.lastHotspotResetTime > service.syncIntervalMillis) {
            Log.info(WebcardioService.logTag, "Try Enabling Hotspot after " + (service.syncIntervalMillis / 60000L) + " mins");
            service.setHotspotEnabled(true);
            service.lastHotspotResetTime = System.currentTimeMillis();
        }
        // Statuses -1 through 2 are set to 1 and reported on every call. Status 3 and higher are
        // left unchanged.
        switch (patchStatus) {
            case -1:
            case 0:
            case 1:
            case 2:
                PreferencesManager.putInt(service, "Patch_status", 1);
                Log.debug(WebcardioService.logTag, LogMessages.compose("patch", "satx", "set", "to"), 1);
                service.sendResult(1);
                break;
        }
        return false;
    }
}
