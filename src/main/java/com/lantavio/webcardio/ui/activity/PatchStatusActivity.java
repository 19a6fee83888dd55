/*
 * Shows the state of a patch procedure in a colored status card and offers the actions around it:
 * diary entry, finishing and wiping the procedure, a password-guarded manual stop, hospital id
 * correction, language change and database export. On creation it sends users without a started
 * procedure to SplashActivity. Otherwise it registers itself as the PatchStatusView of a
 * PatchStatusPresenterImpl and asks the presenter to connect the patch. On each resume it asks the
 * presenter to redraw from the stored "Patch_status" value. The presenter answers through the
 * on... callbacks, and the status callbacks pick a color scheme through setStatusState, a message
 * and a card height. Shared preferences carry state between this screen, the presenter and
 * WebcardioService, and most menu and dialog decisions are re-read from them.
 */
package com.lantavio.webcardio.ui.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.NetworkUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.db.DBManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.presenter.PatchStatusPresenter;
import com.lantavio.webcardio.presenter.impl.PatchStatusPresenterImpl;
import com.lantavio.webcardio.service.JobScheduleUtils;
import com.lantavio.webcardio.service.WebcardioService;
import com.lantavio.webcardio.ui.activity.assistant.ECGPlottingActivity;
import com.lantavio.webcardio.ui.dialog.DialogHelper;
import com.lantavio.webcardio.ui.fragment.HolterDiarySaveFragment;
import com.lantavio.webcardio.ui.fragment.OnFragmentInteractionListener;
import com.lantavio.webcardio.view.PatchStatusView;

import java.io.File;
import java.util.Locale;

public class PatchStatusActivity extends BaseActivity implements View.OnClickListener, OnFragmentInteractionListener
        , PatchStatusView {

    static final String TAG = PatchStatusActivity.class.getSimpleName();
    /**
     * True between onResume and onPause. The turn-off-hotspot dialog and the live ECG launch are
     * only started while it is true.
     */
    private boolean isResumed;
    private TextView statusText, lastSyncTimeText;
    private RelativeLayout progressLayout;
    private CardView statusCard;
    private Button restartButton;
    private boolean showMenu = true;
    private PatchStatusPresenter presenter;
    private PowerManager powerManager;

    private AlertDialog hospitalIdDialog;
    private AlertDialog stopRecordingDialog;
    private TextView deskTextView;
    private String deskText;
    /**
     * Created along with the activity, so its posts run on the main thread. It carries the delayed
     * and repeated hospital id dialog.
     */
    private Handler handler = new Handler();
    private AlertDialog aboutOrHelpDialog;
    private AlertDialog turnOffHotspotDialog;
    /**
     * Posted from onCreate and from the dialog's own empty-input path. onPause removes it, so a
     * pending post does not open a dialog on a paused screen.
     */
    private Runnable hospitalIdRunnable = new Runnable() {
        @Override
        public void run() {
            showHospitalIdDialog();
        }
    };
    private TextView endTimeText;
    /**
     * Read from preferences in onCreate, and again in onNewIntent when the end time is reported as
     * updated. It is formatted into the end time label on every resume.
     */
    private long procedureEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new PatchStatusPresenterImpl();

        // The splash screen starts in a cleared task, so back cannot return here. Finishing inside
        // onCreate skips onStart and onResume, so onResume never runs with the views unset.
        boolean isRegistered = PreferencesManager.getBoolean(this, "procedure_started", false);
        if (!isRegistered) {
            Intent splashIntent = new Intent(this, SplashActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(splashIntent);
            finish();
        } else {
            presenter.setView(this);

            setContentView(R.layout.activity_patch_status);
            setTitle(R.string.app_name);
            setupToolbar();
            statusText = findViewById(R.id.textView);
            progressLayout = findViewById(R.id.progress_layout);
            lastSyncTimeText = findViewById(R.id.last_sleep_time);
            deskTextView = findViewById(R.id.desk_tv);
            statusCard = findViewById(R.id.status_layout);
            deskText = getString(R.string.txt_home_desk);

            // The span starts two characters past the first colon, skipping the colon and the
            // character after it. For "Desk: ABC" the colon is at index 4, so the span covers
            // "ABC" from index 6. Tapping it opens the dialer prefilled with the desk number
            // resource; it does not place the call.
            Utils.setClickableSpan(deskTextView, deskText, deskText.substring(deskText.indexOf(":") + 2), new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    String deskNumber = getString(R.string.desk_number);
                    intent.setData(Uri.parse("tel:" + deskNumber));
                    startActivity(intent);
                }
            });

            restartButton = findViewById(R.id.restart);
            restartButton.setOnClickListener(this);

            // Connect the Patch Device
            presenter.connectPatch();

            // Only applies when the screen is launched from the hospital id failure notification
            // and the failure flag is still set. The dialog is posted one second later through the
            // handler, and onPause cancels it if the user leaves first.
            if (getIntent().getAction() != null &&
                    getIntent().getAction().equals(Constants.NOTIFICATION_HOSPITAL_ID_FAILED_ACTION) &&
                    PreferencesManager.getBoolean(this, "hospital_reg_failed", false)) {
                handler.postDelayed(hospitalIdRunnable, 1 * 1000);
            }

            endTimeText = findViewById(R.id.end_time);
            procedureEndTime = PreferencesManager.getLong(this, "procedure_display_complete_time");
            Log.debug(TAG, "Procedure End time: " + procedureEndTime);

            WebcardioLoggly.logEvent("Screen", "Patch Status Screen");

            super.launchPermissionDispatcher();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the direct call from onNewIntent, so a changed end time
        // shows up at once.
        String endTime = Utils.formatDateTime(procedureEndTime);
        endTimeText.setText(String.format("%s%s", getString(R.string.msg_end_time), endTime));


        isResumed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (powerManager == null) {
                powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            }
        }

        // Hide the Card  View
        statusCard.setVisibility(View.GONE);
        // Reset the Status In onResumes and update accordingly
        int patchStatus = PreferencesManager.getInt(this, "Patch_status", 1);
        presenter.updatePatchStatusUI(patchStatus, null);

        // Update the FCM device token.
        presenter.updateFcmToken();

        presenter.confirmExtendedDuration();
    }

    @Override
    public void onPause() {
        isResumed = false;
        // Removes only a pending post; a dialog that is already showing stays open.
        handler.removeCallbacks(hospitalIdRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.debug(TAG, "onDestroy called");
        super.onDestroy();
        // Each helper first checks for a showing dialog, so dialogs that were never opened are
        // skipped.
        DialogHelper.dismissEnableHotspotDialog();
        DialogHelper.dismissLanguageDialog();
        dismissTurnOffHotspotDialog();
        dismissAboutOrHelp();
        dismissStopRecordingDialog();
        if (hospitalIdDialog != null && hospitalIdDialog.isShowing()) {
            hospitalIdDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug(TAG, "onNewIntent called");
        // Without this extra, a new intent changes nothing on screen. onResume is called directly
        // so the end time label is redrawn with the reloaded value.
        if (intent.getBooleanExtra("is_procedure_end_time_updated", false)) {
            procedureEndTime = PreferencesManager.getLong(this, "procedure_display_complete_time");
            Log.debug(TAG, "New Procedure End time :" + procedureEndTime);
            onResume();
        }
        super.onNewIntent(intent);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.restart: {
                // Statuses below 4 open the patient diary, and 4 and above finish the procedure.
                // The log is flushed and the service stop requested before FinishingTask runs, so
                // both happen before preferences and files are deleted.
                int patchStatus = AppUtils.getPatchStatus(this);
                if (patchStatus < 4) {
                    startActivity(new Intent(this, PatientDiaryActivity.class));
                } else {
                    // Finish the procedure
                    Log.flush();
                    WebcardioService.requestStop(this);
                    // Clean up the user details from the app
                    new FinishingTask(this).execute();
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (showMenu) {
            getMenuInflater().inflate(R.menu.menu_patch_status, menu);
        }

        // The stop-recording item stays only for statuses 1 and 3, and only while no manual stop
        // has been confirmed. Status 2 removes it, and so does status 3 with the force-stop flag
        // set. Every invalidateOptionsMenu call elsewhere re-runs this check.
        int patchStatus = PreferencesManager.getInt(this, "Patch_status", 1);
        boolean isForceProcedureStop = PreferencesManager.getBoolean(this, "is_force_procedure_stop", false);
        if (isForceProcedureStop ||
                ((patchStatus != 1) && (patchStatus != 3))) {
            menu.removeItem(R.id.action_stop_recording);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.about: {
                showAboutOrHelp("about");
                break;
            }
            case R.id.help: {
                showAboutOrHelp("help");
                break;
            }
            case R.id.action_stop_recording: {

                // Keeps a second stop dialog from opening over a showing one. The field is not
                // cleared on dismiss, so isShowing is what decides.
                if ((stopRecordingDialog == null || !stopRecordingDialog.isShowing())) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);

                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        View view = inflater.inflate(R.layout.dialog_confirm_procedure_stop, null);
                        final TextView passwordField = view.findViewById(R.id.et_password);
                        final TextInputLayout layout = view.findViewById(R.id.til_password);
                        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissStopRecordingDialog();
                            }
                        });

                        // Typing clears any earlier error. The floating hint is off while the
                        // field is empty and back on once it has text.
                        passwordField.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                layout.setErrorEnabled(false);
                                layout.setError(null);
                                // Focus will be in password EditText
                                if (TextUtils.isEmpty(passwordField.getText().toString())) {
                                    layout.setHintEnabled(false);
                                } else {
                                    layout.setHintEnabled(true);
                                }
                            }
                        });

                        // An empty entry and a wrong entry each show an error and leave the dialog
                        // open; only a match with the manual_termination_pswd resource stops the
                        // procedure. The force-stop flag is stored before the menu is invalidated,
                        // so the rebuilt menu drops the stop item. The service then receives the
                        // stop action through startService.
                        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideSoftKeyboard(v);
                                passwordField.clearFocus();
                                String password = passwordField.getText().toString();
                                if (TextUtils.isEmpty(password)) {
                                    layout.setErrorEnabled(true);
                                    layout.setError(getString(R.string.enter_pwd));
                                } else if (password.equals(getString(R.string.manual_termination_pswd))) {
                                    dismissStopRecordingDialog();
                                    Log.debug(TAG, "Manual Procedure Stop");
                                    PreferencesManager.putBoolean(PatchStatusActivity.this,
                                            "is_force_procedure_stop", true);

                                    invalidateOptionsMenu();

                                    Intent intent = new Intent(PatchStatusActivity.this, WebcardioService.class);
                                    intent.setAction("com.lantavio.webcardio.ACTION_STOP_PROCEDURE");
                                    startService(intent);

                                } else {
                                    layout.setErrorEnabled(true);
                                    layout.setError(getString(R.string.incorrect_pwd));
                                }
                            }
                        });

                        // dismissStopRecordingDialog only acts on a showing dialog, so calling it
                        // from this listener after the dialog has closed does nothing further.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dismissStopRecordingDialog();
                            }
                        });

                        view.setPadding(15, 15, 15, 15);
                        builder.setView(view);
                        // Nothing is shown once the activity is finishing; the same check guards
                        // the other dialogs here.
                        if (!isFinishing()) {
                            stopRecordingDialog = builder.show();
                        }
                    }
                }
                break;
            }
            case R.id.change_language: {
                // Picking a language recreates the activity so resources are reloaded. If recreate
                // throws IllegalArgumentException, the activity is finished and started again with
                // its current intent instead.
                DialogHelper.showLanguageDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            PatchStatusActivity.this.recreate();
                        } catch (IllegalArgumentException ignored) {

                            PatchStatusActivity.this.finish();
                            PatchStatusActivity.this.startActivity(PatchStatusActivity.this.getIntent());
                        }
                    }
                });
                break;
            }

            case R.id.sql_dump: {
                // Export the Database
                try {
                    // The export is named by the patch id and the current time in milliseconds as
                    // a decimal string. A false result and any exception both show the failure
                    // toast.
                    boolean export = DBManager.exportDatabase(getApplicationContext(),
                            presenter.getPatchId(), System.currentTimeMillis() + "");
                    if (export) {
                        super.showToast(R.string.msg_db_export_successful);
                    } else {
                        super.showToast(R.string.msg_db_export_failed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    super.showToast(R.string.msg_db_export_failed);
                }
                break;
            }
        }

        // Handled items still fall through to the base class, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Final cleanup after the user finishes the procedure. A non-cancelable progress dialog covers
     * the wait while preferences are cleared and the Webcardio folder on external storage is
     * deleted off the main thread. Then the task is removed and the process killed, so the next
     * launch starts with no in-memory state from this procedure.
     */
    private class FinishingTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private ProgressDialog progressDialog;

        FinishingTask(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Preferences are cleared before files are deleted. Once cleared, "procedure_started"
            // reads false, so a later launch of this screen goes to SplashActivity.
            PreferencesManager.clearPreferencesNow(context);
            Utils.deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Webcardio"));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            super.onPostExecute(aVoid);
            // finishAndRemoveTask removes the app's task from the recents list before the process
            // ends.
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public final void showHospitalIdDialog() {
        // Skips when the dialog is already showing. When the repost from an empty entry runs, the
        // old dialog has closed, so this check passes.
        if (hospitalIdDialog == null || !hospitalIdDialog.isShowing()) {
            invalidateOptionsMenu();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.dialog_hospitalid_edit, null);
            final EditText hospitalIdEditText = view.findViewById(R.id.et_hospital_id);
            builder.setView(view);
            //noinspection ConstantConditions
            hospitalIdEditText.setText(PreferencesManager.getString(this, "hospital_id", null));
            builder.setPositiveButton(R.string.lbl_change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String hospitalId = hospitalIdEditText.getText().toString();
                    // An empty id leaves the stored id, the failure flag and its notification
                    // unchanged and schedules no registration. The dialog closes on any button,
                    // so it is shown again after the toast.
                    if (!TextUtils.isEmpty(hospitalId)) {
                        // Clear Hospital Reg failed notification
                        PreferencesManager.putBoolean(PatchStatusActivity.this, "hospital_reg_failed", false);
                        // The stored failure flag and the notification with id 3001 are cleared
                        // together. After that the new id is stored and patient registration is
                        // scheduled.
                        NotificationManager notificationManager =
                                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

                        notificationManager.cancel(3001);

                        PreferencesManager.putString(PatchStatusActivity.this, "hospital_id", hospitalId);
                        JobScheduleUtils.schedulePatientRegistration(PatchStatusActivity.this);
                        dialog.cancel();
                        invalidateOptionsMenu();
                    } else {
                        Toast.makeText(PatchStatusActivity.this, "Please enter correct hospital id", Toast.LENGTH_LONG)
                                .show();
                        handler.post(hospitalIdRunnable);
                    }
                }
            });
            builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Not cancelable, so only the two buttons close it.
            builder.setCancelable(false);
            if (!isFinishing()) {
                hospitalIdDialog = builder.show();
            }
        }
    }

    /**
     * condition picks the content: "about" shows the logo and version line, "help" shows the
     * customer care link, and any other value returns without showing a dialog. Both share one
     * field, so only one of them can be open at a time.
     */
    private void showAboutOrHelp(String condition) {
        if (aboutOrHelpDialog == null || !aboutOrHelpDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                View view = inflater.inflate(R.layout.dialog_about_or_help, null);

                view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAboutOrHelp();
                    }
                });

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dismissAboutOrHelp();
                    }
                });

                builder.setView(view);
                switch (condition) {
                    case "about": {

                        view.findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
                        TextView tvVersion = view.findViewById(R.id.tv_version);
                        tvVersion.setVisibility(View.VISIBLE);
                        // The fixed version string fills the placeholder of the version resource,
                        // formatted with the default locale.
                        tvVersion.setText(String.format(Locale.getDefault(), getString(R.string.version), "4.1.624.173"));
                        break;
                    }
                    case "help":
                        TextView tvCustomerCare = view.findViewById(R.id.tv_customer_care);
                        tvCustomerCare.setVisibility(View.VISIBLE);

                        // Uses the same span rule as the desk text in onCreate, but here the
                        // dialog is closed before the dialer opens.
                        Utils.setClickableSpan(tvCustomerCare, deskText, deskText.substring(deskText.indexOf(":") + 2), new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                dismissAboutOrHelp();

                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                String deskNumber = getString(R.string.desk_number);
                                intent.setData(Uri.parse("tel:" + deskNumber));
                                startActivity(intent);
                            }
                        });

                        break;
                    default:
                        return;
                }


                if (!isFinishing()) {
                    aboutOrHelpDialog = builder.show();
                }
            }
        }
    }

    /**
     * Cancels, dismisses and clears the field, so the next showAboutOrHelp builds a fresh dialog.
     */
    private void dismissAboutOrHelp() {
        if (aboutOrHelpDialog != null && aboutOrHelpDialog.isShowing()) {
            aboutOrHelpDialog.cancel();
            aboutOrHelpDialog.dismiss();
            aboutOrHelpDialog = null;
        }
    }

    private void showTurnOffHotspotDialog() {
        boolean isAutomaticMode = PreferencesManager.getBoolean(this, "is_automatic_mode_supported");
        boolean isTurnOffHotspotInstructionHandled =
                PreferencesManager.getBoolean(this, "turn_off_hotspot_instruction_handled", false);

        // Shows the hint only in manual mode, only if it has not been handled yet, and only while
        // resumed. The handled flag is stored before the dialog is shown, so the hint appears once
        // until onPatchWaiting clears the flag again.
        if (!isAutomaticMode && !isTurnOffHotspotInstructionHandled) {
            if (turnOffHotspotDialog == null || !turnOffHotspotDialog.isShowing()) {
                if (isResumed) {
                    PreferencesManager.putBoolean(this, "turn_off_hotspot_instruction_handled", true);
                    turnOffHotspotDialog = DialogHelper.showAlertDialog(this,
                            getString(R.string.turn_off_hotspot),
                            getString(R.string.turn_off_hotspot_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        }
    }

    private void dismissTurnOffHotspotDialog() {
        if (turnOffHotspotDialog != null && turnOffHotspotDialog.isShowing()) {
            turnOffHotspotDialog.dismiss();
            turnOffHotspotDialog.cancel();
            turnOffHotspotDialog = null;
        }
    }

    /**
     * Only dismisses; the field keeps the old dialog, which the isShowing checks then treat as
     * closed.
     */
    public final void dismissStopRecordingDialog() {
        if (stopRecordingDialog != null && stopRecordingDialog.isShowing()) {
            stopRecordingDialog.dismiss();
        }
    }

    @Override
    public final void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public final void onProcedureConnected(Bundle bundle) {

        // The ECG screen opens only if live ECG mode is enabled and selected, that screen is not
        // already resumed, and this one is. Otherwise the connected state is drawn here. Request
        // code 12345 is the one onPatchWaiting uses to close that screen.
        if (AppUtils.isLiveEcgModeEnabled(this) &&
                AppUtils.isUserInLiveEcgMode(this) &&
                !ECGPlottingActivity.isResumed &&
                isResumed) {

            // Open the ECGPlotting Activity.
            Intent intent = new Intent(this, ECGPlottingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 12345);
        } else {
            setStatusState(2);
            statusText.setText(R.string.patch_connected_message);
            progressLayout.setVisibility(View.VISIBLE);

            boolean isLongSleepEnabled = PreferencesManager.getBoolean(PatchStatusActivity.this,
                    "is_long_sleep_enabled", false);
            int sleepInMilliseconds = PreferencesManager.getInt(PatchStatusActivity.this,
                    "patch_sleep_time", -1);

            // The long-sleep flag is turned on once a sleep time has been stored, with -1 meaning
            // none is stored. Nothing here turns it off.
            if (!isLongSleepEnabled && sleepInMilliseconds != -1) {
                PreferencesManager.putBoolean(PatchStatusActivity.this,
                        "is_long_sleep_enabled", true);
            }

            // Dismiss the stop recording dialog
            dismissStopRecordingDialog();

            // Set Remaining time
            if (bundle != null) {
                if (bundle.containsKey("remaining_time")) {
                    // The singular unit is used only for exactly 1: a value of 1 gives the prefix,
                    // "1" and the minute resource, while 5 gives the prefix, "5" and minutes.
                    // Because the key is known to exist, the fallback 1 only applies when the
                    // stored value is not an int.
                    int remainingTime = bundle.getInt("remaining_time", 1);
                    StringBuilder builder = new StringBuilder();
                    builder.append(getString(R.string.time_remaining))
                            .append(remainingTime)
                            .append(getString(remainingTime == 1 ? R.string.minute : R.string.minutes));

                    lastSyncTimeText.setText(builder.toString());
                    lastSyncTimeText.setVisibility(View.VISIBLE);
                }
            }
            resetStatusCardHeight();
        }
    }

    @Override
    public final void onPatchDisconnected() {
        Log.error(TAG, "Disconnected");
        // Red card with white text and no progress indicator.
        setStatusState(0);
        statusText.setText(R.string.error_message_disconnected);
        progressLayout.setVisibility(View.GONE);
        resetStatusCardHeight();
    }

    @Override
    public final void onPatchSleepMode() {

        progressLayout.setVisibility(View.GONE);
        setStatusState(1);
        // The message ends with the stored sleep request time, formatted. The hotspot hint may
        // follow.
        String expectedTime = Utils.formatTime(PreferencesManager.getLong(this, "sleep_request_time"));

        statusText.setText(String.format("%s%s", getString(R.string.msg_patch_sleep_mode_expected_reconnecte_at),
                expectedTime));
        resetStatusCardHeight();

        showTurnOffHotspotDialog();
    }

    @Override
    public final void onPatchTurnedOff() {
        // The restart button turns into a finish button. A tap goes through onClick, where the
        // stored patch status decides between the diary and the cleanup.
        restartButton.setVisibility(View.VISIBLE);
        restartButton.setText(R.string.finish);

        progressLayout.setVisibility(View.GONE);
        setStatusState(1);


        long patchReconnectTime = PreferencesManager.getLong(this, "turnoff_request_time");
        String turnedOffTime = Utils.formatDateTime(patchReconnectTime);

        statusText.setText(String.format("%s%s", getString(R.string.msg_patch_turned_off_at), turnedOffTime));

        resetStatusCardHeight();
    }

    @Override
    public final void onProcedureInProgress() {

        showTurnOffHotspotDialog();

        restartButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        Log.debug("NETWORK_CHANGE", "View onProcedureInProgress");

        setStatusState(1);

        //Check if patch registration has failed.
        boolean isPatchRegFailed =
                PreferencesManager.getBoolean(PatchStatusActivity.this, "patch_reg_failed", false);
        // A failed patch registration takes precedence over the network message. Otherwise the
        // text depends on whether a network is available right now.
        if (!isPatchRegFailed) {
            if (!NetworkUtils.isNetworkAvailable(PatchStatusActivity.this)) {
                statusText.setText(getString(R.string.msg_patch_procedure_in_progress_no_internet));
            } else {
                statusText.setText(getString(R.string.msg_patch_procedure_in_progress));
            }
        } else {
            statusText.setText(R.string.patch_reg_failed);
        }
        resetStatusCardHeight();
    }

    @Override
    public final void onPatchWaiting() {

        // Closes the ECG screen started with request code 12345 when live ECG mode is on.
        if (AppUtils.isLiveEcgModeEnabled(this) && AppUtils.isUserInLiveEcgMode(this)) {
            finishActivity(12345);
        }

        progressLayout.setVisibility(View.GONE);
        boolean isAutomaticMode = PreferencesManager.getBoolean(this, "is_automatic_mode_supported", false);

        // Makes the hotspot hint eligible again for the next sleep or in-progress state, and
        // closes any hint still open.
        PreferencesManager.putBoolean(this, "turn_off_hotspot_instruction_handled", false);
        dismissTurnOffHotspotDialog();

        setStatusState(1);
        // The manual mode message gets a 150 dp card; automatic mode uses the 100 dp height from
        // resetStatusCardHeight.
        if (isAutomaticMode) {
            statusText.setText(getString(R.string.patch_waiting_message));
            resetStatusCardHeight();
        } else {
            // Show the manual mode message
            statusText.setText(getString(R.string.patch_waiting_message_manual_mode));
            ViewGroup.LayoutParams layoutParams = statusCard.getLayoutParams();
            layoutParams.height = dpToPx(this, 150F);
            statusCard.setLayoutParams(layoutParams);
        }
    }

    /**
     * Every status callback except the manual waiting case sets 100 dp here, which shrinks the
     * card back after the 150 dp waiting layout.
     */
    private void resetStatusCardHeight() {
        ViewGroup.LayoutParams layoutParams = statusCard.getLayoutParams();
        layoutParams.height = dpToPx(this, 100F);
        statusCard.setLayoutParams(layoutParams);
    }

    /**
     * Multiplies by screen density and truncates: 100 dp at density 2.0 gives 200 px, and 150 dp
     * at 1.33 gives 199.5, stored as 199.
     */
    private static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public final void showLastSyncTime(String formattedTime) {
        // Null or empty hides the label with INVISIBLE, so it still keeps its space in the layout.
        if (TextUtils.isEmpty(formattedTime)) {
            lastSyncTimeText.setVisibility(View.INVISIBLE);
        } else {
            lastSyncTimeText.setText(String.format("%s%s", getString(R.string.last_sync_time), formattedTime));
            lastSyncTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final Context getContext() {
        // Returns the application context, which is not tied to this activity's lifetime.
        return getApplicationContext();
    }

    /**
     * @param currentStatus Set the Status of Patch
     */
    private void setStatusState(int currentStatus) {
        // 0 gives red with white text, 1 the primary color with black text, and 2 dark green with
        // white text. Any other value only shows the card and refreshes the menu, keeping the
        // previous colors. The menu refresh re-runs the stop item check for the new status.
        invalidateOptionsMenu();
        statusCard.setVisibility(View.VISIBLE);
        switch (currentStatus) {
            case 0: {
                statusCard.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                statusText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.ap_white));
                break;
            }
            case 1:
                statusCard.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color
                        .colorPrimary));
                statusText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.ap_black));
                break;
            case 2:
                statusCard.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_green));
                statusText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.ap_white));
                break;
        }
    }

    @Override
    public final void onStepSelected(int step) {
        // Step 1 pops back to and including the first back-stack entry, which empties the fragment
        // back stack. Step 0 puts HolterDiarySaveFragment into fragment_container and adds it to
        // the back stack, so back removes it. Other steps do nothing.
        switch (step) {
            case 1: {
                FragmentManager manager = getSupportFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                break;
            }
            case 0:
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        HolterDiarySaveFragment.newInstance()).addToBackStack(null).commit();
                break;
        }
    }

    @Override
    public final void onEmptyAction() {
        // This method is not used in this Activity.
    }
}
