/*
 * Runs the ECG screen: it hosts a plotting view supplied by ECGPlottingPresenterImpl, starts and
 * stops plotting with the activity lifecycle, and lets the user start a recording procedure or, in
 * live-ECG mode, stop the live view and set a sleep duration. Outside live mode it registers with
 * FindPatchConnection for patch packets, shows the reuse count of reusable patches and passes each
 * packet to presenter.deleteSession. A 30-minute Handler timer sets timeoutElapsed, and the next
 * packet after that opens a 9-second countdown dialog that calls startProcedure. startProcedure
 * schedules patient registration and waits up to 30 seconds for a RegDeviceResponse; endProcedure
 * then requests the procedure start and finishes with RESULT_OK. The cancel path finishes with
 * RESULT_CANCELED, and an instance rebuilt from saved state finishes with result 2005.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PatchVariant;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.PubSubService;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.common.utils.NetworkUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogglyLog;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.model.HandOverModel;
import com.lantavio.webcardio.patch.FindPatchConnection;
import com.lantavio.webcardio.patch.LivePatchConnection;
import com.lantavio.webcardio.plotting.ECGConfig;
import com.lantavio.webcardio.plotting.ECGPlottingView;
import com.lantavio.webcardio.presenter.ECGPlottingPresenter;
import com.lantavio.webcardio.presenter.impl.ECGPlottingPresenterImpl;
import com.lantavio.webcardio.service.JobScheduleUtils;
import com.lantavio.webcardio.service.WebcardioService;
import com.lantavio.webcardio.ui.activity.BaseActivity;
import com.lantavio.webcardio.ui.dialog.DialogHelper;
import com.lantavio.webcardio.view.ECGView;
import com.lantavio.webcardion.network.api.model.RegDeviceResponse;

import java.util.Timer;
import java.util.TimerTask;

public class ECGPlottingActivity extends BaseActivity implements View.OnClickListener, FindPatchConnection.IConnectionCallBack, ECGView {
    /**
     * Static flag, true between onResume and onPause; onPacketReceived reads it to decide whether
     * to bring the screen to the front before showing the auto-start dialog.
     */
    public static boolean isResumed;
    static final String TAG;
    /**
     * Set by timeoutRunnable 30 minutes after it was last posted; the next packet reads it and
     * clears it on the UI thread.
     */
    boolean timeoutElapsed;
    Runnable timeoutRunnable;
    Handler handler;
    AlertDialog warningDialog;
    /**
     * Dialog to show start procedure automatically.
     */
    AlertDialog autoStartDialog;
    private LinearLayout ecgContainer;
    private ECGPlottingPresenter presenter;
    private ECGPlottingView ecgView;
    private Dialog progressDialog;
    private CountDownTimer autoStartTimer;
    /**
     * Restored from saved state; because onSaveInstanceState always stores true, any instance
     * rebuilt from a saved state ends itself with result 2005.
     */
    private boolean isForceStopped = false;
    /**
     * Plot configuration restored from saved state and applied to the plotting view in setECGView;
     * null when nothing was saved.
     */
    private ECGConfig ecgConfig = null;
    private CardView reuseCardView;
    private TextView patchReuseCountView;

    private PubSubService.Subscriber<RegDeviceResponse> regSubscriber;
    /**
     * Latest packet received while holdBroadcasts is true; setProgressVisible(true) hands it to
     * LivePatchConnection.
     */
    private BroadcastData pendingBroadcast;

    private AlertDialog sleepDurationDialog;

    /**
     * True while the start button is disabled by setProgressVisible(false); packets arriving
     * meanwhile are kept in pendingBroadcast.
     */
    private boolean holdBroadcasts = false;
    /**
     * Procedure instance whose reuse count is on screen; -1 means none has been shown yet.
     */
    private int lastProcedureInstance = -1;

    static {
        TAG = ECGPlottingActivity.class.getSimpleName();
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed and the screen kept on so the plot stays visible during recording.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ecg_plotting);
        setTitle(R.string.ecg);
        ecgContainer = (LinearLayout) findViewById(R.id.ecgContainerLayout);
        presenter = new ECGPlottingPresenterImpl();
        presenter.setView(this);
        Button startBtn = (Button) findViewById(R.id.startHandover);
        startBtn.setOnClickListener(this);
        Button cancelBtn = (Button) findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(this);

        reuseCardView = (CardView) findViewById(R.id.cv_procedure_instance_count);
        patchReuseCountView = (TextView) findViewById(R.id.patch_reuse_count);
        // Restores the plot configuration and the force-stop marker written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ecg_config"))
                ecgConfig = (ECGConfig) savedInstanceState.getSerializable("ecg_config");
            if (savedInstanceState.containsKey("is_force_stopped")) {
                isForceStopped = savedInstanceState.getBoolean("is_force_stopped");
                Log.info(TAG, "IS_ECG_PLOTTING_ACTIVITY_FORCE_STOPPED: " + isForceStopped);
            }
        }

        // finish() does not end onCreate, so the remaining setup below still runs and onDestroy
        // later releases it.
        if (isForceStopped) {
            setResult(2005);
            finish();
        }

        WebcardioLoggly.logEvent("Screen", "ECG Screen");

        // In live-ECG mode the start button becomes the stop-live-view button and no packet
        // callback or auto-start timer is set up.
        if (AppUtils.isLiveEcgModeEnabled(this)) {
            startBtn.setText(R.string.stop_live_view);
            cancelBtn.setVisibility(View.GONE);
        } else {
            // A packet passed in the intent is handled like one from onPacketReceived: reuse count
            // first, then the presenter session step.
            if (getIntent().hasExtra("extra_broadcast_data")) {
                BroadcastData broadcast = (BroadcastData) getIntent().getSerializableExtra(
                        "extra_broadcast_data");
                showReuseCount(broadcast);
                presenter.deleteSession(broadcast);
            }

            handler = new Handler();
            // Unregistered in onDestroy; packets then arrive through onPacketReceived.
            FindPatchConnection.getInstance().registerCallback(this);
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    timeoutElapsed = true;
                }
            };
            // 1800000 ms is 30 minutes; the same delay is re-posted when the user stops an
            // auto-start.
            handler.postDelayed(timeoutRunnable, 1800000L);
        }
    }

    /**
     * Dismiss autoStartDialog and cancel autoStartTimer.
     */
    final void dismissAutoStartDialog() {
        if (autoStartDialog != null && autoStartDialog.isShowing()) {
            Log.info(TAG, "Autostart Dialog is dismissed");
            autoStartDialog.dismiss();
            autoStartDialog.cancel();
            autoStartDialog = null;
            if (autoStartTimer != null)
                autoStartTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // The presenter builds the plotting view once, using the container's window token, and
        // returns it through setECGView.
        if (ecgView == null)
            presenter.loadECGView(ecgContainer.getWindowToken());
        // Plotting is started on every resume, stopped in onStop and switched to RESTART in
        // onRestart.
        presenter.changePlottingState(ECGPlottingPresenter.PlottingState.START);
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.changePlottingState(ECGPlottingPresenter.PlottingState.STOP);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        presenter.changePlottingState(ECGPlottingPresenter.PlottingState.RESTART);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_advanced_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The chart item opens the presenter's plot controls; the patch item shows a popup with
        // patch details.
        if (item.getItemId() == R.id.chart) {
            presenter.showECGControls();
        } else if (item.getItemId() == R.id.patch) {

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            // Initialize a new instance of LayoutInflater service
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflate the custom layout/view
            View customView = inflater.inflate(R.layout.layout_patch_details, null);
            int screenWidth = metrics.widthPixels;
            // Popup width is two thirds of the screen width, e.g. 1080 px gives 720 px, with the
            // height wrapping its content.
            int popupWidth = (screenWidth * 2) / 3;
            // Initialize a new instance of popup window
            PopupWindow mPopupWindow = new PopupWindow(customView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            // Show the popup window at the top end of the screen
            mPopupWindow.showAtLocation(customView, Gravity.TOP | Gravity.END, 0, 0);
            Chronometer chrono = (Chronometer) customView.findViewById(R.id.chrono);
            TextView patchName = (TextView) customView.findViewById(R.id.tvpatchname);
            final TextView packatLosstext = (TextView) customView.findViewById(R.id.tvPacketlossCount);
            final TextView durationText = (TextView) customView.findViewById(R.id.tvDuration);
            final TextView batteryStatus = (TextView) customView.findViewById(R.id.batteryLevel);
            patchName.setText(PreferencesManager.getString(getApplicationContext(), "patch_id"));
            // The first packet time and battery level are read once when the popup opens; only the
            // packet-miss count is reread on each tick.
            final long time = PreferencesManager.getLong(getApplicationContext(), "first_packet_time", 0L);
            final int batteryLevel = PreferencesManager.getInt(getApplicationContext(), "patch_battery_level", 0);
            chrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Duration runs from the stored first packet time to the current wall clock
                    // and is refreshed on each chronometer tick.
                    long elapsedMillis = System.currentTimeMillis() - time;
                    durationText.setText(Utils.formatDuration(getApplicationContext(), elapsedMillis));
                    packatLosstext.setText(String.valueOf(PreferencesManager.getInt(getApplicationContext(), "patch_packet_miss_cnt", 0)));
                    // A stored battery level of 0 (also the default when none is stored) shows as
                    // "-".
                    if (batteryLevel == 0) {
                        batteryStatus.setText("-");
                    } else {
                        batteryStatus.setText(String.format("%s%s", batteryLevel, getString(R.string.percentage)));
                    }
                }
            });
            chrono.start();
        }
        // Both items still fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup releases the plot view, every pending Handler callback (including the 30-minute
        // timeout), open dialogs, the registration subscriber and the patch callback.
        ecgContainer.removeAllViews();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        dismissAutoStartDialog();
        DialogHelper.dismissLanguageDialog();
        dismissSleepDialog();
        PubSubService.unsubscribe(regSubscriber);
        FindPatchConnection.getInstance().unregisterCallback(this);
    }

    /**
     * The first non-null view is cast to ECGPlottingView and added to fill the container; later
     * calls only reapply ecgConfig, and a null view is ignored.
     */
    @Override
    public void setECGView(final View ecgView) {
        if (ecgView != null) {
            if (this.ecgView == null) {
                this.ecgView = (ECGPlottingView) ecgView;
                Log.debug(getClass().getSimpleName(), "view set ");
                ecgContainer.addView(ecgView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            this.ecgView.setEcgConfig(ecgConfig);
        }
    }

    @Override
    public final void setProgressVisible(final boolean isStartEnabled) {
        if (isStartEnabled) {
            if (holdBroadcasts) {
                LivePatchConnection.getInstance().patchData = pendingBroadcast;
                holdBroadcasts = false;
            }
        } else {
            holdBroadcasts = true;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.startHandover).setEnabled(isStartEnabled);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (AppUtils.isLiveEcgModeEnabled(this)) {
            Log.info(TAG, "Back button pressed");
            finishAffinity();
            overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
        }
    }

    /**
     * Shows the stored patch id in a toast.
     */
    public void findPatch(View view) {
        Toast.makeText(this, PreferencesManager.getString(getApplicationContext(), "patch_id"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onError(String message) {
        return false;
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void hideLoading() {
    }

    @Override
    public boolean onTimeout() {
        return false;
    }

    /**
     * The start button either drives live mode or starts a procedure; any other clicked view is
     * treated as the cancel button.
     */
    @Override
    public void onClick(View view) {
        Utils.hideKeyboard(view);
        if (view.getId() == R.id.startHandover) {
            if (AppUtils.isLiveEcgModeEnabled(this)) {
                // Stop procedure if already running.
                if (AppUtils.isUserInLiveEcgMode(this)) {
                    AppUtils.setUserInLiveEcgMode(this, false);
                    finish();
                } else {
                    // Skips building a second sleep dialog while one is already showing.
                    if (sleepDurationDialog == null || !sleepDurationDialog.isShowing()) {
                        @SuppressLint("InflateParams")
                        View dialogLayout = View.inflate(this, R.layout.dialog_set_sleep_duration, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        final TextView txtStatus = (TextView) dialogLayout.findViewById(R.id.tv_status);
                        final EditText etMin = (EditText) dialogLayout.findViewById(R.id.et_minutes);
                        final EditText etSec = (EditText) dialogLayout.findViewById(R.id.et_seconds);
                        final EditText etHrs = (EditText) dialogLayout.findViewById(R.id.et_hours);
                        Button btnSet = (Button) dialogLayout.findViewById(R.id.btn_set);
                        btnSet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                boolean isValidObserveDuration = true;
                                String msg = null;

                                String tempStr = etHrs.getText().toString();
                                // Empty fields count as 0, so only filled fields add to the total.
                                int hrs = TextUtils.isEmpty(tempStr) ? 0 : Integer.parseInt(tempStr);

                                tempStr = etMin.getText().toString();
                                int min = TextUtils.isEmpty(tempStr) ? 0 : Integer.parseInt(tempStr);

                                tempStr = etSec.getText().toString();
                                int sec = TextUtils.isEmpty(tempStr) ? 0 : Integer.parseInt(tempStr);
                                // Total in seconds, e.g. 1 h 5 min 30 s gives 3600 + 300 + 30 =
                                // 3930.
                                int sumTime_Seconds = (hrs * 60 * 60) + (min * 60) + sec;
                                long actualEndTime = PreferencesManager.getLong(ECGPlottingActivity.this, "procedure_complete_time");
                                // Observation time should be more than equal to 2 mins.
                                if (sumTime_Seconds < 120) {
                                    msg = getString(R.string.enter_duration_greater_than, "2 mins");
                                    isValidObserveDuration = false;
                                } else if (System.currentTimeMillis() + (sumTime_Seconds * 1000) > actualEndTime) {
                                    // Remaining whole minutes, rounded down, e.g. 125 min 40 s
                                    // left shows "125 mins".
                                    long timeRemaining = (actualEndTime - System.currentTimeMillis()) / 60000;
                                    msg = getString(R.string.enter_duration_less_than,
                                            timeRemaining + " mins");
                                    isValidObserveDuration = false;
                                } else if (sumTime_Seconds > 24 * 3600) {
                                    // Observation time should be less than 24hrs.
                                    msg = getString(R.string.enter_duration_less_than, "24 hrs");
                                    isValidObserveDuration = false;
                                }

                                // If observeDuration entered is a valid value.
                                if (isValidObserveDuration) {
                                    Log.info(TAG, "Sleep duration: " + sumTime_Seconds);
                                    // The duration is stored twice: in minutes (3930 s gives 65)
                                    // and in seconds.
                                    PreferencesManager.putInt(ECGPlottingActivity.this, "procedure_sleep_duration",
                                            sumTime_Seconds / 60);
                                    PreferencesManager.putInt(ECGPlottingActivity.this, "patch_sleep_time", sumTime_Seconds);
                                    AppUtils.setUserInLiveEcgMode(ECGPlottingActivity.this, false);
                                    dismissSleepDialog();
                                    ECGPlottingActivity.this.finish();
                                } else {
                                    // On invalid input the dialog stays open and shows the message
                                    // in red.
                                    txtStatus.setText(msg);
                                    txtStatus.setTextColor(ContextCompat.getColor(ECGPlottingActivity.this, R.color.red));
                                    txtStatus.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        Button btnCancel = (Button) dialogLayout.findViewById(R.id.btn_cancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissSleepDialog();
                            }
                        });

                        builder.setView(dialogLayout);
                        sleepDurationDialog = builder.create();
                        if (sleepDurationDialog != null) {
                            sleepDurationDialog.show();
                        }
                    }
                }
            } else {
                // A procedure starts only when Patch_status is 0; -1 is the default when no status
                // is stored, which shows the waiting toast.
                int status = PreferencesManager.getInt(this, "Patch_status", -1);
                if (status == 0) {
                    startProcedure();
                } else {
                    Toast.makeText(this, R.string.patch_waiting_message_start_recording,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Cancel asks for confirmation; confirming ends the screen with RESULT_CANCELED,
            // declining only closes the dialog.
            warningDialog = DialogHelper.showConfirmationDialog(this, getString(R.string.msg_warnging_restart), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WebcardioLoggly.logEvent("Replace_Patch_Confirmed", "Clicked from ECG Screen");
                            ECGPlottingActivity.this.setResult(RESULT_CANCELED);
                            ECGPlottingActivity.this.finish();
                            overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            warningDialog.dismiss();
                            warningDialog.cancel();
                        }
                    });
        }
    }

    /**
     * The presenter first records procedure info from its handover message. Without a network the
     * procedure is ended at once; otherwise registration is scheduled and the screen waits for a
     * RegDeviceResponse event or the 30-second timeout, either of which calls endProcedure unless
     * the activity is destroyed.
     */
    final void startProcedure() {
        if (presenter != null) {
            HandOverModel handOverModel = presenter.getHandoverMessage();
            presenter.initializeProcedureInfo(handOverModel);
        }
        // Check internet connection.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            endProcedure();
            return;
        }
        progressDialog = DialogHelper.createProgressDialog(this);
        progressDialog.show();
        JobScheduleUtils.schedulePatientRegistration(ECGPlottingActivity.this);
        final PubSubService.Subscriber<RegDeviceResponse> subscriber = new PubSubService.Subscriber<RegDeviceResponse>(RegDeviceResponse.class) {
            @Override
            public void onEvent(@Nullable RegDeviceResponse regDeviceResponse) {
                Log.info(TAG, "Patient Reg Success: " + regDeviceResponse);
                if (!isDestroyed()) {
                    // A response that enables live mode turns on both live-ECG flags before the
                    // screen finishes.
                    if (regDeviceResponse != null && regDeviceResponse.isLiveModeEnabled()) {
                        Log.info(TAG, "Live Mode Enabled: ");
                        AppUtils.setLiveEcgModeEnabled(ECGPlottingActivity.this, true);
                        AppUtils.setUserInLiveEcgMode(ECGPlottingActivity.this, true);
                    }
                    endProcedure();
                }
            }

            @Override
            public void onTimeout() {
                Log.info(TAG, "Patient Reg Failed");
                if (!isDestroyed()) {
                    endProcedure();
                }
            }
        };
        // Give up waiting for the registration response after 30 seconds.
        subscriber.timer = new Timer();
        subscriber.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the UI thread.
                subscriber.onTimeout();
            }
        }, 30000L);
        // Kept so onDestroy can unsubscribe it.
        regSubscriber = subscriber;
        PubSubService.subscribe(subscriber);
    }

    /**
     * Both the offline path and the registration outcome end here: the service is asked to start
     * the procedure, dialogs are closed and the screen returns RESULT_OK.
     */
    private void endProcedure() {
        WebcardioService.requestStartProcedure(this);
        DialogHelper.dismissLanguageDialog();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Nulls the field so the next stop-live-view click builds a fresh dialog.
     */
    final void dismissSleepDialog() {
        if (sleepDurationDialog != null && sleepDurationDialog.isShowing()) {
            sleepDurationDialog.dismiss();
            sleepDurationDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current plot configuration, or null before the view exists, and always marks
        // the instance as force-stopped.
        outState.putSerializable("ecg_config", ecgView != null ? ecgView.getEcgConfig() : null);
        outState.putBoolean("is_force_stopped", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPacketReceived(BroadcastData broadcast) {
        if (!AppUtils.isLiveEcgModeEnabled(this)) {
            LogglyLog.Builder logBuilder = new LogglyLog.Builder().withField("Broadcast", broadcast);
            logBuilder.serialize = true;
            WebcardioLoggly.log(logBuilder.build());
            if (holdBroadcasts) {
                pendingBroadcast = broadcast;
            }
            showReuseCount(broadcast);
            presenter.deleteSession(broadcast);

            if (timeoutElapsed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing timeoutElapsed and checking autoStartDialog for null keep later
                        // packets from opening a second dialog.
                        if (!isFinishing()) {
                            timeoutElapsed = false;
                            Log.info(TAG, "Autostart procedure confirmation " +timeoutElapsed);
                            if (autoStartDialog == null) {
                                // Brings the screen forward first when it is not in the resumed
                                // state.
                                if (!isResumed) {
                                    Utils.bringToFront(ECGPlottingActivity.this);
                                }
                                autoStartDialog = new AlertDialog.Builder(ECGPlottingActivity.this).create();
                                autoStartDialog.setTitle(R.string.app_name);
                                autoStartDialog.setCancelable(false);
                                autoStartDialog.setMessage(getString(R.string.proc_start_automatically_in) +
                                        "9 s");
                                // Counts 9 seconds in 1-second ticks, updating the message with
                                // the whole seconds left.
                                autoStartTimer = new CountDownTimer(9000L,
                                        1000L) {
                                    @Override
                                    public void onTick(long l) {
                                        autoStartDialog.setMessage(
                                                getString(R.string.proc_start_automatically_in)
                                                        + (l / 1000) + " s");
                                    }

                                    @Override
                                    public void onFinish() {
                                        Log.info(TAG, "Procedure Auto Started");
                                        dismissAutoStartDialog();
                                        // startProcedure finishes the screen with RESULT_OK through
                                        // endProcedure.
                                        startProcedure();
                                    }
                                };
                                // Stop cancels the countdown and re-arms the 30-minute timer, so
                                // the dialog can appear again after the next full interval.
                                autoStartDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.stop), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        Log.info(TAG, "Procedure Auto Start aborted");
                                        dismissAutoStartDialog();
                                        timeoutElapsed = false;
                                        // Removing before re-posting leaves a single pending
                                        // timeout runnable.
                                        handler.removeCallbacks(timeoutRunnable);
                                        handler.postDelayed(timeoutRunnable, 1800000L);
                                    }
                                });
                                autoStartDialog.show();
                                autoStartTimer.start();
                            }
                        }
                    }
                });
            }
        }
        return false;
    }

    /**
     * Updates the reuse card only for reusable patches whose procedure instance differs from the
     * one shown; e.g. instance 3 shows the reuse text with "3" highlighted in orange.
     * lastProcedureInstance is updated inside the UI-thread runnable.
     */
    private void showReuseCount(final BroadcastData broadcast) {
        // Show the reuse count whenever the procedure instance of a reusable patch changes
        if (broadcast.getPatchVariant() == PatchVariant.REUSABLE &&
                (lastProcedureInstance == -1 ||
                        lastProcedureInstance != broadcast.getProcedureInstance())) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lastProcedureInstance = broadcast.getProcedureInstance();
                    reuseCardView.setVisibility(View.VISIBLE);
                    final String patchReuseCountText = getString(R.string.patch_reuse_count, lastProcedureInstance);
                    Utils.setHighlightedText(patchReuseCountView, patchReuseCountText, String.valueOf(lastProcedureInstance),
                            ContextCompat.getColor(ECGPlottingActivity.this, R.color.orange_button_normal));
                }
            });
        }
    }
}
