/*
 * Connects an ECGView to a live ECG plot and manages the patch procedure data behind it.
 * loadECGView creates the ECGPlottingView, and showECGControls fills in that view's control
 * fields; every listener shares the view. changePlottingState registers this receiver with the
 * PlottingManager singleton on START and removes it on STOP, so onDataReceived and
 * onPlottingStateChanged reach the plot only between those calls and only while it is attached.
 * The other methods build the handover model, work out procedure start and end times and store
 * them in preferences, and may send a clear-session request for backed-up sessions. setView must
 * be called first, because those methods use ecgView without a null check.
 */
package com.lantavio.webcardio.presenter.impl;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantavio.webcardio.common.PatchVariant;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.db.DBManager;
import com.lantavio.webcardio.domain.interactor.interactorimpl.FindPatchInteractorImpl;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.model.HandOverModel;
import com.lantavio.webcardio.patch.ClearSessionRequestTask;
import com.lantavio.webcardio.patch.PatchDataConnection;
import com.lantavio.webcardio.plotting.DomainSeekBarListener;
import com.lantavio.webcardio.plotting.ECGPlottingView;
import com.lantavio.webcardio.plotting.InvertColorsCheckedListener;
import com.lantavio.webcardio.plotting.NoOpCheckedListener;
import com.lantavio.webcardio.plotting.PlotACheckedListener;
import com.lantavio.webcardio.plotting.PlotBCheckedListener;
import com.lantavio.webcardio.plotting.PlotCCheckedListener;
import com.lantavio.webcardio.plotting.PlotDCheckedListener;
import com.lantavio.webcardio.plotting.PlotDataReceiver;
import com.lantavio.webcardio.plotting.PlotECheckedListener;
import com.lantavio.webcardio.plotting.PlotFCheckedListener;
import com.lantavio.webcardio.plotting.PlotVisibilityCheckedListener;
import com.lantavio.webcardio.plotting.PlottingManager;
import com.lantavio.webcardio.plotting.R;
import com.lantavio.webcardio.plotting.RangeSeekBarListener;
import com.lantavio.webcardio.plotting.ResetClickListener;
import com.lantavio.webcardio.plotting.RespGainSeekBarListener;
import com.lantavio.webcardio.presenter.ECGPlottingPresenter;
import com.lantavio.webcardio.view.ECGView;

import java.text.DecimalFormat;
import java.util.UUID;

/**
 * Extending PlotDataReceiver lets PlottingManager deliver packets and connection changes through
 * the two final callbacks at the end of the class.
 */
public class ECGPlottingPresenterImpl extends PlotDataReceiver implements ECGPlottingPresenter {

    private static final String logTag = "ECGPlottingPresenterImpl";
    private ECGView ecgView;
    /**
     * Stays null until loadECGView runs with a view set, and every method that touches it first
     * checks for null and window attachment.
     */
    private ECGPlottingView plottingView;

    @Override
    public void setView(Object view) {
        // Any object that is not an ECGView throws ClassCastException here.
        this.ecgView = (ECGView) view;
    }

    @Override
    public void loadECGView(IBinder clientViewBinder) {
        // Without a view, no plotting view is created, so later plotting calls do nothing.
        if (ecgView != null) {
            plottingView = new ECGPlottingView(ecgView.getContext());
            ecgView.setECGView(plottingView);
        }
    }

    @Override
    public void showECGControls() {
        // The controls popup is built only while the plot is attached to a window; otherwise the
        // call does nothing.
        if (plottingView != null && plottingView.isAttachedToWindow()) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) plottingView.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            View controlsView = LayoutInflater.from(plottingView.context).inflate(R.layout.choose_graph, null);
            plottingView.settingsPopup = new PopupWindow(plottingView.context);
            // Integer math gives two thirds of the screen width, so a 1080 px wide screen gives a
            // 720 px popup.
            plottingView.settingsPopup.setWidth(screenWidth * 2 / 3);
            plottingView.settingsPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            plottingView.settingsPopup.setFocusable(true);
            plottingView.settingsPopup.setContentView(controlsView);
            plottingView.settingsPopup.setOutsideTouchable(false);
            plottingView.settingsPopup.setBackgroundDrawable(new ColorDrawable());
            // TOP with END puts the popup in the top corner on the end side, with zero offsets.
            plottingView.settingsPopup.showAtLocation(controlsView, Gravity.TOP | Gravity.END, 0, 0);
            plottingView.plotContainer = (LinearLayout) controlsView.findViewById(R.id.linearLayout3);
            CheckBox logCheckBox = (CheckBox) controlsView.findViewById(R.id.checkBoxLog);
            plottingView.plotVisibilitySwitch = (SwitchCompat) controlsView.findViewById(R.id.respSwitch);
            plottingView.plotASwitch = (SwitchCompat) controlsView.findViewById(R.id.leadISwitch);
            plottingView.plotBSwitch = (SwitchCompat) controlsView.findViewById(R.id.leadIISwitch);
            plottingView.plotCSwitch = (SwitchCompat) controlsView.findViewById(R.id.leadIIISwitch);
            plottingView.plotDSwitch = (SwitchCompat) controlsView.findViewById(R.id.avRSwitch);
            plottingView.plotESwitch = (SwitchCompat) controlsView.findViewById(R.id.avLSwitch);
            plottingView.plotFSwitch = (SwitchCompat) controlsView.findViewById(R.id.avFSwitch);
            plottingView.invertColorsSwitch = (SwitchCompat) controlsView.findViewById(R.id.swithTheme);
            plottingView.domainLabel = (TextView) controlsView.findViewById(R.id.timeDuration);
            plottingView.domainSeekBar = (SeekBar) controlsView.findViewById(R.id.seekBarTime);
            plottingView.rangeSeekBar = (SeekBar) controlsView.findViewById(R.id.seekBarAmplitude);
            plottingView.resetButton = (Button) controlsView.findViewById(R.id.resetView);
            plottingView.resetButton.setOnClickListener(new ResetClickListener(plottingView));
            // The switches are preset from the plotting view's current flags before any listener
            // is attached further down, so these setChecked calls trigger no listener.
            if (plottingView.respEnabled) {
                plottingView.plotASwitch.setChecked(true);
            }
            // Lead II and lead III switches are only shown when the patch supports them
            if (PatchConfig.activeCh0) {
                if (plottingView.plotBEnabled) {
                    plottingView.plotBSwitch.setChecked(true);
                }
            } else {
                // GONE removes the switch from the layout entirely, and the plotBEnabled flag is
                // left unchanged.
                plottingView.plotBSwitch.setVisibility(View.GONE);
            }
            if (PatchConfig.activeCh1) {
                if (plottingView.plotCEnabled) {
                    plottingView.plotCSwitch.setChecked(true);
                }
            } else {
                plottingView.plotCSwitch.setVisibility(View.GONE);
            }
            if (plottingView.plotDEnabled) {
                plottingView.plotDSwitch.setChecked(true);
            }
            if (plottingView.plotEEnabled) {
                plottingView.plotESwitch.setChecked(true);
            }
            if (plottingView.plotFEnabled) {
                plottingView.plotFSwitch.setChecked(true);
            }
            plottingView.invertColorsSwitch.setChecked(plottingView.invertColors);
            // The labels use formatted string resources filled with the current seconds, millivolt
            // and gain values.
            plottingView.domainLabel.setText(plottingView.context.getString(R.string.sec, plottingView.domainSeconds));
            plottingView.rangeLabel = (TextView) controlsView.findViewById(R.id.tvAmplitide);
            plottingView.rangeLabel.setText(plottingView.context.getString(R.string.mv, plottingView.rangeMv));
            plottingView.respGainLabel = (TextView) controlsView.findViewById(R.id.tvAmplitideResp);
            plottingView.respGainLabel.setText(plottingView.context.getString(R.string.mv, plottingView.respRangeGain));
            // Listeners are attached only after every initial value is set, so the presets above
            // cause no callbacks.
            logCheckBox.setOnCheckedChangeListener(new NoOpCheckedListener(plottingView));
            plottingView.invertColorsSwitch.setOnCheckedChangeListener(new InvertColorsCheckedListener(plottingView));
            plottingView.plotVisibilitySwitch.setOnCheckedChangeListener(new PlotVisibilityCheckedListener(plottingView));
            plottingView.plotASwitch.setOnCheckedChangeListener(new PlotACheckedListener(plottingView));
            plottingView.plotBSwitch.setOnCheckedChangeListener(new PlotBCheckedListener(plottingView));
            plottingView.plotCSwitch.setOnCheckedChangeListener(new PlotCCheckedListener(plottingView));
            plottingView.plotDSwitch.setOnCheckedChangeListener(new PlotDCheckedListener(plottingView));
            plottingView.plotESwitch.setOnCheckedChangeListener(new PlotECheckedListener(plottingView));
            plottingView.plotFSwitch.setOnCheckedChangeListener(new PlotFCheckedListener(plottingView));
            // Progress starts at zero while the seconds start at one, so 5 seconds maps to
            // progress 4; the amplitude bar uses the same offset.
            plottingView.domainSeekBar.setProgress(plottingView.domainSeconds - 1);
            plottingView.domainSeekBar.setOnSeekBarChangeListener(new DomainSeekBarListener(plottingView));
            plottingView.rangeSeekBar = (SeekBar) controlsView.findViewById(R.id.seekBarAmplitude);
            plottingView.rangeSeekBar.setProgress(plottingView.rangeMv - 1);
            plottingView.rangeSeekBar.setOnSeekBarChangeListener(new RangeSeekBarListener(plottingView));
            plottingView.respGainSeekBar = (SeekBar) controlsView.findViewById(R.id.seekBarAmplitudeResp);
            // Unlike the other two bars, the respiration gain is used as the progress with no
            // offset.
            plottingView.respGainSeekBar.setProgress(plottingView.respRangeGain);
            plottingView.respGainSeekBar.setOnSeekBarChangeListener(new RespGainSeekBarListener(plottingView));
        }
    }

    @Override
    public HandOverModel getHandoverMessage() {
        HandOverModel handOverModel = new HandOverModel();
        handOverModel.setPatchId(PreferencesManager.getString(ecgView.getContext(), "patch_id"));
        handOverModel.setSSID(PreferencesManager.getString(ecgView.getContext(), "patch_id"));

        // sleep duration is kept in minutes and sent to the patch in seconds
        int sleepDuration = PreferencesManager.getInt(ecgView.getContext(), "procedure_sleep_duration", -1);
        // -1 means no duration has been stored; automatic mode then gets 60 minutes, and otherwise
        // 720 minutes is used and the sync-time preference is also set to 7.
        if (sleepDuration == -1) {
            if (PreferencesManager.getBoolean(ecgView.getContext(), "is_automatic_mode_supported")) {
                sleepDuration = 60;
            } else {
                sleepDuration = 720;
                PreferencesManager.putInt(ecgView.getContext(), "patch_app_sync_time_selected_by_user", 7);
            }
        }
        // Minutes become seconds here, so 60 becomes 3600.
        handOverModel.setSleepTime(sleepDuration * 60);
        // The password is a prefix of a random UUID string, whose length is 36, so the resource
        // length must be between 0 and 36 or substring throws.
        String appPassword = UUID.randomUUID().toString().substring(0, ecgView.getContext().getResources().getInteger(com.lantavio.webcardio.R.integer.ssid_gen_passwd_length));
        handOverModel.setPassword(appPassword);
        handOverModel.setToken(PreferencesManager.getString(ecgView.getContext(), "session_token", null));
        handOverModel.setTokenExpire(PreferencesManager.getLong(ecgView.getContext(), "device_token_expire", -1L));
        handOverModel.setName("");
        // These acquisition settings are fixed constants and are not read from preferences.
        handOverModel.setDigGain(51);
        handOverModel.setIaGain(13107);
        handOverModel.setSampleFreq(52340);
        handOverModel.setChannelConfig(4352);
        // A new random password is made on each call, so each call overwrites the stored handover
        // credentials.
        PreferencesManager.putString(ecgView.getContext(), "handover_ap_password", handOverModel.getPassword());
        PreferencesManager.putString(ecgView.getContext(), "handover_ap_name", handOverModel.getSSID());
        return handOverModel;
    }

    @Override
    public void initializeProcedureInfo(HandOverModel handOverModel) {

        // The patch variant comes from the latest broadcast, and its value string is stored so it
        // can be read later.
        BroadcastData broadcastData = new FindPatchInteractorImpl().getLatestBroadcast();
        PatchVariant patchVariant = broadcastData.getPatchVariant();
        PreferencesManager.putString(ecgView.getContext(), "patch_variant", patchVariant.value);
        Log.info(logTag, "Patch Variant: " + patchVariant);

        // The default duration unit of 3 is converted with Utils.getProcedureDurationInSec; the
        // reusable case replaces it with 1.
        int procedureDuration = 3;
        int procedureDurationInSec = Utils.getProcedureDurationInSec(procedureDuration);
        switch (patchVariant) {
            case REUSABLE:
                // a reusable patch is identified by its patch id followed by the two-digit procedure instance
                String patchId = PreferencesManager.getString(ecgView.getContext(), "patch_id");
                int procedureInstance = broadcastData.getProcedureInstance();
                // "#00" pads to at least two digits, so instance 7 becomes "07" and patch id P
                // becomes "P07", while instance 123 stays "123".
                String recentlyStartedReusablePatchId = ((new DecimalFormat("#00")).format(procedureInstance));
                String reusablePatchId = (patchId + recentlyStartedReusablePatchId);

                Log.info(logTag, "Reusable Patch ID: " + reusablePatchId);
                PreferencesManager.putInt(ecgView.getContext(), "procedure_instance", procedureInstance);
                PreferencesManager.putString(ecgView.getContext(), "1br_reusable_patch_id", reusablePatchId);
                procedureDuration = 1;
                procedureDurationInSec = Utils.getProcedureDurationInSec(procedureDuration);
                break;
            default:
                break;
        }

        // With compression enabled, 300 seconds are added on top of the converted duration.
        if (PatchConfig.isCompressionEnabled) {
            procedureDurationInSec += 300;
        }
        Log.info(logTag, "procedureDurationInSec: " + procedureDurationInSec);

        // The handover name is stored under both user_email and user_name; getHandoverMessage sets
        // it to an empty string.
        PreferencesManager.putString(ecgView.getContext(), "user_email", handOverModel.getName());
        PreferencesManager.putString(ecgView.getContext(), "user_name", handOverModel.getName());
        PreferencesManager.putString(ecgView.getContext(), "patch_id", handOverModel.getPatchId());
        PreferencesManager.putInt(ecgView.getContext(), "patch_sleep_time", handOverModel.getSleepTime());
        long procedureStartTime;
        long procedureCompleteTime;
        boolean isRecoveryMode = PreferencesManager.getBoolean(ecgView.getContext(), "is_recovery_mode", false);
        // Recovery mode reuses the stored start time and extended end time; a fresh start stamps
        // the current patch time and clears the end time so it is computed below.
        if (isRecoveryMode) {
            procedureStartTime = PreferencesManager.getLong(ecgView.getContext(), "procedure_start_time_");
            procedureCompleteTime = PreferencesManager.getLong(ecgView.getContext(), "extended_end_time");
            // A stored start of 0 means no start was saved, so it is derived from the first
            // backed-up session when the backup is valid and non-empty, and otherwise from the
            // current time.
            if (procedureStartTime == 0) {
                if (broadcastData.isBackAvailable && !broadcastData.isBackupInvalid() && broadcastData.sessionCount > 0) {
                    if (PatchConfig.isCompressionEnabled) {
                        // With compression, the first session start is scaled by
                        // PatchUtils.sampleDuration() and added to the broadcast reference epoch
                        // before conversion to patch time; without compression it is used as is.
                        procedureStartTime = PatchUtils.toPatchTime((long) (broadcastData.getReferenceEpoch() + (broadcastData.sessionDuration[0][0] * PatchUtils.sampleDuration())));
                    } else {
                        procedureStartTime = broadcastData.sessionDuration[0][0];
                    }
                    Log.info(logTag, "Procedure Start Time calculated from Session :" + procedureStartTime);
                } else {
                    procedureStartTime = PatchUtils.toPatchTime(System.currentTimeMillis());
                    Log.info(logTag, "Procedure Start Time :" + procedureStartTime);
                }
            }

            // Without compression, aggregation resumes from the last aggregation time stored in
            // the database.
            if (!PatchConfig.isCompressionEnabled) {
                long nextAggregationPointer = DBManager.getLastAggregationTime(ecgView.getContext());
                Log.info(logTag, "nextAggregationPointer :" + nextAggregationPointer);
                PreferencesManager.putLong(ecgView.getContext(), "aggregation_start_time", nextAggregationPointer);
            }
        } else {
            procedureStartTime = PatchUtils.toPatchTime(System.currentTimeMillis());
            PreferencesManager.putLong(ecgView.getContext(), "procedure_start_time_", procedureStartTime);
            procedureCompleteTime = 0;
        }

        // An end time of 0 is filled in as start plus the duration in milliseconds, so 3600
        // seconds adds 3,600,000.
        if (procedureCompleteTime == 0) {
            procedureCompleteTime = procedureStartTime + (procedureDurationInSec * 1000);
        }

        PreferencesManager.putInt(ecgView.getContext(), "procedure_duration", procedureDuration);

        // The same end time is written under both the complete and the display keys.
        PreferencesManager.putLong(ecgView.getContext(), "procedure_complete_time", procedureCompleteTime);
        PreferencesManager.putLong(ecgView.getContext(), "procedure_display_complete_time", procedureCompleteTime);

    }

    @Override
    public void deleteSession(BroadcastData broadcastData) {
        boolean isRecoveryMode = PreferencesManager.getBoolean(ecgView.getContext(), "is_recovery_mode");
        // Recovery mode or a broadcast with no backup only shows the progress indicator and sends
        // nothing.
        if (isRecoveryMode || !broadcastData.isBackAvailable()) {
            Log.info("Delete Session", "no bkup");
            ecgView.setProgressVisible(true);
            return;
        }
        Log.info("Delete Session", "bkup available");
        // This guard runs before sessionDuration[0][0] is indexed below, so a null array or a
        // count of zero or less never reaches it.
        if (broadcastData.sessionDuration == null || broadcastData.sessionCount <= 0) {
            Log.info("Delete Session", "no session duration");
            ecgView.setProgressVisible(true);
            return;
        }
        Log.info("Delete Session", "broadcast :" + broadcastData);
        long firstSessionStart = broadcastData.sessionDuration[0][0];
        // With the default of -1, meaning no live packet has been recorded, a non-negative session
        // start is never less than it, so no clear request is sent.
        long firstPacketTime = PreferencesManager.getLong(ecgView.getContext(), "first_live_packet_time", -1L);
        Log.info("Delete Session", "firstSessionStart: " + firstSessionStart + ",firstPacket: " + firstPacketTime);
        // backed up sessions older than the first live packet are cleared on the patch
        if (firstSessionStart < firstPacketTime) {
            // The progress indicator is hidden, the sessions are logged, and the clear request
            // then runs on a new thread instead of the calling one.
            ecgView.setProgressVisible(false);
            for (int i = 0; i < broadcastData.sessionCount; i++) {
                long start = broadcastData.sessionDuration[i][0];
                long end = broadcastData.sessionDuration[i][1];
                Log.debug("Delete Session", LogMessages.compose("bkup", "session"), "[" + i + "] " + start + "::" + end);
            }
            PatchDataConnection patchDataConnection = new PatchDataConnection(broadcastData);
            Log.info(PatchDataConnection.logTag, "Inside sendClearSessionRequest");
            new Thread(new ClearSessionRequestTask(patchDataConnection)).start();
        }
    }

    @Override
    public void changePlottingState(PlottingState state) {
        switch (state) {
            case START:
                PlottingManager plottingManager = PlottingManager.getInstance();
                // The contains check keeps this receiver from being registered twice, which would
                // deliver each packet twice.
                if (!plottingManager.receivers.contains(this)) {
                    plottingManager.receivers.add(this);
                }
                break;
            case STOP:
                // Only the enabled series B and C are emptied from the front and redrawn; the
                // receiver is removed even when the plot is detached.
                if (plottingView != null && plottingView.isAttachedToWindow()) {
                    Log.debug(logTag, "stop plotting");
                    plottingView.stopPlotting();
                    if (plottingView.plotBEnabled) {
                        while (plottingView.seriesB.size() > 0) {
                            plottingView.seriesB.removeFirst();
                        }
                        plottingView.plotB.redraw();
                    }
                    if (plottingView.plotCEnabled) {
                        while (plottingView.seriesC.size() > 0) {
                            plottingView.seriesC.removeFirst();
                        }
                        plottingView.plotC.redraw();
                    }
                }
                PlottingManager.getInstance().receivers.remove(this);
                break;
            case RESTART:
                if (plottingView != null && plottingView.isAttachedToWindow()) {
                    Log.debug(logTag, "restart plotting");
                    // RESTART resets the plot indices and counters and marks the plot for setup,
                    // but it does not register the receiver, so after a STOP a START is also
                    // needed before data arrives again.
                    plottingView.restartTimerPending = true;
                    plottingView.running = true;
                    plottingView.indexB = 0;
                    plottingView.indexC = 0;
                    plottingView.indexD = 0;
                    plottingView.indexE = 0;
                    plottingView.indexF = 0;
                    plottingView.respIndex = 0;
                    plottingView.lastTimestamp = 0L;
                    plottingView.packetCount = 0;
                    plottingView.needsSetup = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDataReceived(byte[] buffer) {
        // Packets that arrive while the plot is missing or detached are dropped, not buffered.
        if (plottingView != null && plottingView.isAttachedToWindow()) {
            Log.debug(logTag, "onPlotDataReceived:");
            plottingView.setData(buffer);
        }
    }

    @Override
    public final void onPlottingStateChanged(boolean isConnected) {
        if (plottingView != null && plottingView.isAttachedToWindow()) {
            Log.debug(logTag, "onPatchConnectionChanged: " + isConnected);
            plottingView.setConnected(isConnected);
        }
    }

}
