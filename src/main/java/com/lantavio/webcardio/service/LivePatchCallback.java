/*
 * Bridges live patch connection events into the service. It answers the interactor's questions
 * about sleep time, restart credentials and stored packet times from preferences. It also reacts
 * to packets, errors, session starts and patch state changes. handlePacket is the main path: it
 * refreshes remaining time, acknowledges Bluetooth server connections, forwards live samples to
 * plot receivers, gates on the correction factor and stores valid packets. Several handlers return
 * early once the procedure is complete.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.bluetooth.BTConnectionManager;
import com.lantavio.webcardio.bluetooth.BTServerConnection;
import com.lantavio.webcardio.bluetooth.BTServerConnectionCallbackImpl;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.domain.interactor.LivePatchInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.patch.FindPatchConnection;
import com.lantavio.webcardio.plotting.PlotDataReceiver;
import com.lantavio.webcardio.plotting.PlottingManager;

import java.util.Calendar;

class LivePatchCallback implements LivePatchInteractor.ResponseCallback {
    final WebcardioService service;
    final BroadcastData connectedBroadcast;
    /**
     * A one-element array, so the flag persists across packets and is visible to any other holder
     * of the same array. handlePacket sets it once updateCorrectionFactor succeeds.
     */
    final boolean[] updatedCorrectionFactor;

    LivePatchCallback(WebcardioService service, BroadcastData connectedBroadcast, boolean[] updatedCorrectionFactor) {
        this.service = service;
        this.connectedBroadcast = connectedBroadcast;
        this.updatedCorrectionFactor = updatedCorrectionFactor;
    }

    @Override
    public long getSleepDuration() {
        Calendar calendar = Calendar.getInstance();
        int patchSleepTime = PreferencesManager.getInt(service, "patch_sleep_time", -1);
        long procedureCompleteTime = PreferencesManager.getLong(service, "procedure_complete_time", -1L);
        int patchSyncTimemSelectedbyUser = PreferencesManager.getInt(service, "patch_app_sync_time_selected_by_user", -1);
        // In live ECG mode the stored patch_sleep_time, possibly -1, is returned unscaled.
        // Otherwise the calculated duration is divided by 1000.
        return AppUtils.isUserInLiveEcgMode(service) ? patchSleepTime :
                Utils.calculateSleepDuration(calendar, patchSleepTime, procedureCompleteTime, patchSyncTimemSelectedbyUser) / 1000;
    }

    @Override
    public void updateCheckTime() {
        // The value stored here is the check_time that AggregationReadCallback compares against
        // the first packet's time, and it resets it to -1.
        PreferencesManager.putLong(service, "check_time", System.currentTimeMillis());
    }

    @Override
    public void updateRemainingTime() {
        BroadcastData broadcastData = FindPatchConnection.getInstance().getLastBroadcast();
        if (broadcastData != null) {
            // Backup remaining time is used when the patch advertises backup data, and sync
            // remaining time otherwise. A null broadcast leaves remainingTime unchanged.
            service.remainingTime = broadcastData.isBackAvailable ? service.getBackupRemainingTime(broadcastData) : service.getSyncRemainingTime(broadcastData);
        }
    }

    @Override
    public boolean handlePacket(Constants.PacketType type, PacketData packetData, boolean fd) {
        // Returning false here, before any insert, drops every packet once the procedure is
        // complete.
        if (service.isProcedureComplete()) {
            return false;
        }
        BroadcastData broadcastData = FindPatchConnection.getInstance().getLastBroadcast();
        // Remaining time switches to backup only in compressed mode, when the latest broadcast has
        // valid backup data and currentSessionId is -1.
        if (PatchConfig.isCompressionEnabled
                && broadcastData != null && broadcastData.isBackAvailable && !broadcastData.isBackupInvalid()
                && service.currentSessionId == -1L) {
            service.remainingTime = service.getBackupRemainingTime(connectedBroadcast);
        }
        service.logCompressionRatio(connectedBroadcast);
        if (service.resultReceiver != null) {
            service.sendResult(0);
        }
        if (service.btConnectionManager != null) {
            BTConnectionManager manager = service.btConnectionManager;
            // Only a server-side connection whose callback is BTServerConnectionCallbackImpl gets
            // PATCH_CONNECT_ACK, and it is sent for each packet handled, not just the first.
            if (manager.connection != null && manager.connection instanceof BTServerConnection
                    && manager.callback instanceof BTServerConnectionCallbackImpl) {
                BTServerConnectionCallbackImpl serverCallback = (BTServerConnectionCallbackImpl) manager.callback;
                Log.info("BT_TEST_15", "Server Patch Connected");
                serverCallback.manager.sendMessage("PATCH_CONNECT_ACK");
            }
        }
        if (type == Constants.PacketType.LIVE) {
            // Live packets whose identifier falls in the backup range are not plotted. Receivers
            // get the raw bytes while the receivers lock is held.
            if (!connectedBroadcast.isPatchDataInBackupRange(packetData.getPacketIdentifier())) {
                PlottingManager plottingManager = PlottingManager.getInstance();
                byte[] unprocessedPatchData = packetData.getUnprocessedPatchData();
                android.util.Log.v(PlottingManager.TAG, "data received");
                if (unprocessedPatchData != null) {
                    synchronized (plottingManager.receivers) {
                        for (PlotDataReceiver receiver : plottingManager.receivers) {
                            receiver.onDataReceived(unprocessedPatchData);
                        }
                    }
                }
            }
            // In compressed mode, live packets are held back until the correction factor updates.
            // A failed update returns true before the packet is stored. The first success triggers
            // backup recovery once, since the array flag then stays true.
            if (!updatedCorrectionFactor[0] && PatchConfig.isCompressionEnabled) {
                updatedCorrectionFactor[0] = service.updateCorrectionFactor();
                if (updatedCorrectionFactor[0]) {
                    service.handleBackupRecovery(broadcastData);
                } else {
                    return true;
                }
            }
            // last_live_pkt_rcvd_time is written only for live packets that passed the correction
            // factor gate.
            PreferencesManager.putLong(service, "last_live_pkt_rcvd_time", packetData.getTime());
        }
        // Old patches mark dummy packets with 255, new patches with -1 on either channel
        boolean isValidData = packetData.isValidData() && ((!PatchConfig.isCompressionEnabled && packetData.ch0Count != 255)
                || (PatchConfig.isCompressionEnabled && (packetData.ch0Count != -1
                && packetData.ch1Count != -1)));
        if (isValidData) {
            Log.info(WebcardioService.logTag, LogMessages.compose("atmpting", "insert", type, "pkt", "to", "db"), packetData.toString());
            // The validity test and the insert run for every packet type, not only LIVE.
            service.insertPacket(packetData);
        } else {
            Log.debug(WebcardioService.logTag, LogMessages.compose("rejectd", "dumy", type, "pkt"), packetData.getTime());
        }

        // Outside assistant mode, true is returned for fd packets and in confirmed live ECG mode.
        // Otherwise the procedure completes if its time is over, or the patch is sent to long
        // sleep, and false is returned.
        if (!service.isAssistantMode) {
            if (fd) {
                return true;
            }
            boolean isUserInLiveMode = false;
            if (AppUtils.isUserInLiveEcgMode(service) && AppUtils.isLiveModeConfirmed(service)) {
                isUserInLiveMode = true;
            }

            Log.info(WebcardioService.logTag, "isUserInLiveMode" + isUserInLiveMode);

            if (isUserInLiveMode) {
                return true;
            } else if (service.isProcedureTimeOver(packetData.getTime())) {
                service.completeProcedure();
            } else {
                WebcardioService.changePatchState(Constants.PatchState.LONG_SLEEP);
            }
            return false;
        } else {
            // In assistant mode each MISSING packet increments patch_packet_miss_cnt, and true is
            // returned until procedure time is over.
            if (type == Constants.PacketType.MISSING) {
                int missedCount = PreferencesManager.getInt(service, "patch_packet_miss_cnt", 0);
                PreferencesManager.putInt(service, "patch_packet_miss_cnt", missedCount + 1);
            }
            return !service.isProcedureTimeOver(packetData.getTime());
        }
    }


    @Override
    public void onError(final String error) {
        // The error ends the connection, so the connection and session info is logged first.
        service.logLastConnectionInfo();
        service.logSessionInfo();
        WebcardioService.logRestartInfo(service, error);
        synchronized (WebcardioService.callbackLock) {
            if (service.isAssistantMode) {
                // isRestartModeEnabled reads patch_restart_mode_enabled. A reconnect is scheduled only when
                // that flag is false.
                boolean isRestartModeEnabled = isRestartModeEnabled();
                if (!isRestartModeEnabled) {
                    JobScheduleUtils.scheduleConnectPatch(service);
                }
            } else if (!service.isProcedureComplete()) {
                Log.info(WebcardioService.logTag, LogMessages.compose("err", "connect", "patch"), error);
                // A missing Patch_status reads as -1 here, unlike the -2 default in
                // AggregationReadCallback. A LONG_SLEEP change sets it to 2, after which errors
                // are only logged.
                int currentPatchState = PreferencesManager.getInt(service, "Patch_status", -1);
                // A missing state (-1), 0 and 1 lead to a reconnect, Patch_status 1 and result 1.
                // A state of 2 or above is only logged.
                if (currentPatchState < 2) {
                    JobScheduleUtils.scheduleConnectPatch(service);
                    PreferencesManager.putInt(service, "Patch_status", 1);
                    Log.debug(WebcardioService.logTag, LogMessages.compose("patch", "satx", "set", "to"), 1);
                    service.sendResult(1);
                } else {
                    Log.info(WebcardioService.logTag, "IS_CHECK_SLEEP");
                }
            }
            // Plot receivers are told plotting stopped on every error, including after procedure
            // completion and in assistant mode.
            PlottingManager plottingManager = PlottingManager.getInstance();
            synchronized (plottingManager.receivers) {
                for (PlotDataReceiver receiver : plottingManager.receivers) {
                    receiver.onPlottingStateChanged(false);
                }
            }
        }
    }

    @Override
    public String getLastDisconnectedPacketTime() {

        // The new format keeps last_disconnected_packet_time as a string. The old format keeps it
        // as a long, and -1 (absent) returns null. setLastDisconnectedPacketTime writes the string form and
        // onLastPacketWithoutLoss writes the long form.
        if (PatchConfig.isCompressionEnabled) {
            return PreferencesManager.getString(service, "last_disconnected_packet_time", null);
        } else {
            long lastDisconnectedPacketTime = PreferencesManager.getLong(service, "last_disconnected_packet_time", -1L);
            if (lastDisconnectedPacketTime != -1) {
                return String.valueOf(lastDisconnectedPacketTime);
            }
        }

        return null;
    }

    @Override
    public boolean isLongSleepEnabled() {
        // Any stored patch sleep time other than -1 counts as long sleep enabled.
        return PreferencesManager.getInt(service, "patch_sleep_time", -1) != -1;
    }

    @Override
    public void onLastPacketWithoutLoss(Constants.PacketType type, long timeStamp) {
        if (service.isProcedureComplete()) {
            return;
        }
        // LIVE and MISSING no-loss marks update last_packet_time. Any other type writes
        // last_disconnected_packet_time as a long.
        if (type == Constants.PacketType.LIVE || type == Constants.PacketType.MISSING) {
            PreferencesManager.putLong(service, "last_packet_time", timeStamp);
            Log.warn(WebcardioService.logTag, LogMessages.compose("last", "pkt", "timestamp"), timeStamp);
        } else {
            PreferencesManager.putLong(service, "last_disconnected_packet_time", timeStamp);
        }
    }

    @Override
    public void onSessionStart(PacketData packetData) {
        if (packetData != null) {
            // first_packet_time is overwritten at every session start. first_live_packet_time and
            // time_zone are written only while the stored value is still -1.
            PreferencesManager.putLong(service, "first_packet_time", packetData.getTime());
            long firstLivePacketInfo = PreferencesManager.getLong(service, "first_live_packet_time", -1L); // packet time for old patch && sample index for new patch
            if (firstLivePacketInfo == -1) {
                firstLivePacketInfo = PatchConfig.isCompressionEnabled ? packetData.getCh0SampleIndex() : packetData.getTime();
                PreferencesManager.putLong(service, "first_live_packet_time", firstLivePacketInfo);
                PreferencesManager.putString(service, "time_zone", Calendar.getInstance().getTimeZone().getID());
            }
            Log.info(WebcardioService.logTag, LogMessages.compose("first", "pkt", "info"), firstLivePacketInfo);
        }
    }

    @Override
    public String getRestartSSID() {
        // The SSID falls back to null when absent, while the password uses the overload without a
        // default.
        return PreferencesManager.getString(service, "handover_ap_name", null);
    }

    @Override
    public String getRestartPassword() {
        return PreferencesManager.getString(service, "handover_ap_password");
    }

    @Override
    public void setLastDisconnectedPacketTime(String packetTime) {
        // After completion the stored string form is no longer overwritten, matching the guard in
        // onLastPacketWithoutLoss.
        if (service.isProcedureComplete()) {
            return;
        }
        Log.warn(WebcardioService.logTag, LogMessages.compose("last", "pkt", "timestamp"), packetTime);
        PreferencesManager.putString(service, "last_disconnected_packet_time", packetTime);
    }

    @Override
    public boolean isRestartModeEnabled() {
        return PreferencesManager.getBoolean(service, "patch_restart_mode_enabled");
    }

    @Override
    public void onPatchStateChanged(Constants.PatchState state, long time) {
        // RESTART schedules its check even after the procedure completes. LONG_SLEEP is acted on
        // only before completion: it sets Patch_status 2 and schedules the sleep check.
        if(state == Constants.PatchState.RESTART){
            JobScheduleUtils.scheduleCheckPatchRestartMode(service);
        }
        else if (!service.isProcedureComplete()) {

            if (state == Constants.PatchState.LONG_SLEEP) {
                Log.info(WebcardioService.logTag, LogMessages.compose("sleep", "patch", "duratn"), time);
                Log.info(WebcardioService.logTag, LogMessages.compose("sleep", "patch", "complete"), System.currentTimeMillis());
                PreferencesManager.putInt(service, "Patch_status", 2);
                Log.debug(WebcardioService.logTag, LogMessages.compose("patch", "satx", "set", "to"), 2);
                JobScheduleUtils.scheduleCheckPatchSleepMode(service);
            }
        }
        // TURN_OFF is checked separately from the branches above, so it is handled whether or not
        // the procedure is complete. Its request time is stored before the turn-off check is
        // scheduled.
        if (state == Constants.PatchState.TURN_OFF) {
            Log.info(WebcardioService.logTag, LogMessages.compose("turn off", "patch", "complete"), System.currentTimeMillis());
            PreferencesManager.putLong(service, "turnoff_request_time", System.currentTimeMillis());
            JobScheduleUtils.scheduleCheckPatchTurnOff(service);
        }
    }
}
