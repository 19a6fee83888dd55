/*
 * Drives the patch connection process through state kept in preferences rather than in fields.
 * startDeviceConnect sets Patch_status to 1 and raises the patch_connect_started flag, stores
 * access point credentials, schedules the connect job and starts the service notification with
 * statusReceiver. A result code of 0 marks the connection complete and clears the in-progress
 * flag, and cancelConnection resets the id, the status and the flag and asks the service to stop.
 * setView must come before any other call.
 */
package com.lantavio.webcardio.presenter.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.presenter.PatchConnectPresenter;
import com.lantavio.webcardio.service.JobScheduleUtils;
import com.lantavio.webcardio.service.WebcardioService;
import com.lantavio.webcardio.view.PatchConnectView;

public class PatchConnectPresenterImpl implements PatchConnectPresenter {

    private static final String logTag = "PatchConnectPresenterImpl";
    private PatchConnectView connectView;

    @Override
    public void setView(Object view) {

        connectView = (PatchConnectView) view;
    }

    @Override
    public boolean isPatchConnectInProgress() {

        // The flag is set by startDeviceConnect and cleared either by a successful result or by
        // cancelConnection.
        return PreferencesManager.getBoolean(connectView.getContext(), "patch_connect_started");
    }

    @Override
    public String getDeviceId() {
        return PreferencesManager.getString(connectView.getContext(), "patch_id");
    }

    @Override
    public int getPatchStatus() {
        // Returns -1 when no status is stored, which is also the value cancelConnection writes.
        return PreferencesManager.getInt(connectView.getContext(), "Patch_status", -1);
    }

    @Override
    public boolean startDeviceConnect(String deviceId) {
        PreferencesManager.putInt(connectView.getContext(), "Patch_status", 1);
        PreferencesManager.putBoolean(connectView.getContext(), "patch_connect_started", true);
        // A service that is not running is only logged, and the connect continues in either case.
        boolean isServiceStatus = Utils.isServiceRunning(WebcardioService.class, connectView.getContext());
        if (!isServiceStatus) {
            Log.d(logTag, LogMessages.compose("service", "not", "start"));
        }
        // access point credentials are derived from the device id
        String SSID = PatchUtils.appendApSuffix(connectView.getContext(), deviceId);
        String password = PatchUtils.getApPassword(connectView.getContext(), deviceId);
        PreferencesManager.putString(connectView.getContext(), "ap_ssid", SSID);
        PreferencesManager.putString(connectView.getContext(), "ap_password", password);
        PreferencesManager.putBoolean(connectView.getContext(), "enable_hotspot_in_connect_patch", true);
        JobScheduleUtils.scheduleConnectPatch(connectView.getContext());
        WebcardioService.startNotification(connectView.getContext(), true, statusReceiver);
        // The result is always true; progress and failure are reported through statusReceiver.
        return true;
    }

    /**
     * The Handler is created when the presenter is constructed, so results are delivered on the
     * thread that built it.
     */
    private ResultReceiver statusReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(logTag, "On Result Received.... " + resultCode);
            switch (resultCode) {
                case 0:
                    // The success view appears only if the connect is still in progress, so an
                    // earlier cancel suppresses it while the flags are still updated.
                    if (isPatchConnectInProgress())
                        connectView.showConnectSuccess();
                    PreferencesManager.putBoolean(connectView.getContext(), "patch_connect_complete", true);
                    PreferencesManager.putBoolean(connectView.getContext(), "patch_connect_started", false);
                    break;
                case 1:
                    break;
                // Code 8 shows the connect error, and code 1 and any other code are ignored.
                case 8:
                    connectView.showConnectError();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void cancelConnection() {
        Log.d("DEC12", "Cancel Connection");
        // The patch id is reset to an empty string rather than removed.
        PreferencesManager.putString(connectView.getContext(), "patch_id", "");
        PreferencesManager.putInt(connectView.getContext(), "Patch_status", -1);
        PreferencesManager.putBoolean(connectView.getContext(), "patch_connect_started", false);
        WebcardioService.requestStop(connectView.getContext());
    }

    @Override
    public void turnOffPatch() {
        JobScheduleUtils.scheduleTurnOffPatch(connectView.getContext());
    }

}
