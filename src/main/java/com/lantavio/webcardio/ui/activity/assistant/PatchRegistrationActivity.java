/*
 * Hosts the screen where a patch serial number is typed, checked and confirmed before the patch is
 * connected. The serial field filters its input and is validated through the presenter on every
 * edit. Submitting it, by button or Enter key, goes through verifyPatch, which shows a
 * confirmation dialog with stored patient details and then passes the serial to presenter.submit.
 * showVerificationResult resets the database and then either continues straight on, or, in
 * recovery mode, first re-registers the patch offline through OfflineRegisterDeviceInteractorImpl.
 * Recovery mode is a boolean preference switched on from the options menu after a password check,
 * and continueAfterRegistration picks the next screen from the automatic-mode and guided-procedure
 * preferences.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.VMPatientInfo;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.common.utils.DeviceInfoUtils;
import com.lantavio.webcardio.common.utils.NetworkUtils;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.db.DBManager;
import com.lantavio.webcardio.domain.interactor.OfflineRegisterDeviceInteractor;
import com.lantavio.webcardio.domain.interactor.interactorimpl.OfflineRegisterDeviceInteractorImpl;
import com.lantavio.webcardio.domain.interactor.model.PatientInfo;
import com.lantavio.webcardio.domain.interactor.model.ProcedureInfo;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.presenter.PatchRegistrationPresenter;
import com.lantavio.webcardio.presenter.impl.PatchRegistrationPresenterImpl;
import com.lantavio.webcardio.service.WebcardioService;
import com.lantavio.webcardio.ui.activity.BaseActivity;
import com.lantavio.webcardio.ui.dialog.DialogHelper;
import com.lantavio.webcardio.utils.AlphaNumericInputFilter;
import com.lantavio.webcardio.utils.Utils;
import com.lantavio.webcardio.view.PatchVerificationView;
import com.lantavio.webcardion.network.api.model.RegDeviceResponse;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.SessionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the PatchVerificationView for PatchRegistrationPresenterImpl, which is attached to this
 * activity through setView in onCreate.
 */
public class PatchRegistrationActivity extends BaseActivity implements PatchVerificationView {
    static final String TAG = PatchRegistrationActivity.class.getSimpleName();
    EditText serialNumberField;
    ProgressBar progressBar;
    PatchRegistrationPresenter presenter;
    AppCompatButton verifyButton;
    private TextInputLayout serialInputLayout;
    /**
     * Shared handler for the verify and edit-patient-info buttons; only its onClick does any work.
     */
    private WBCViewEventListener viewEventListener = new WBCViewEventListener();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    android.app.AlertDialog confirmDialog;
    private AlertDialog recoveryDialog;
    /**
     * Labels for the single-choice channel frequency dialog; index 1 maps to a stored
     * channelFrequency of 8 and index 0 to 12.
     */
    private CharSequence[] channelFrequencyOptions = {"244", "122"};
    android.app.AlertDialog channelFrequencyDialog;
    /**
     * -1 means unset for these three fields; within this class the duration and channel frequency
     * dialogs write them and read them back to pre-fill themselves.
     */
    int durationMinutes = -1;
    int sleepDurationMinutes = -1;
    int channelFrequency = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up right after setContentView, and the presenter is given this view
        // before any listener can call into it.
        setContentView(R.layout.activity_patch_registration);
        progressBar = (ProgressBar) findViewById(R.id.device_reg_progress);
        serialInputLayout = (TextInputLayout) findViewById(R.id.input_layout_patch_id);
        serialNumberField = (EditText) findViewById(R.id.et_patch_serial_number);
        presenter = new PatchRegistrationPresenterImpl();
        presenter.setView(this);
        verifyButton = (AppCompatButton) findViewById(R.id.btn_verify_patch);
        verifyButton.setOnClickListener(viewEventListener);
        // Recovery mode lives in preferences, so reopening the screen keeps the recovery title and
        // the Recover button text.
        if (PreferencesManager.getBoolean(this, "is_recovery_mode", false)) {
            setTitle(R.string.patch_recovery);
            verifyButton.setText(R.string.recover);
        } else {
            setTitle(R.string.device_information);
        }
        findViewById(R.id.btn_edit_patient_info).setOnClickListener(viewEventListener);
        // The layout's existing filters are kept, and three filters are inserted ahead of them so
        // they run first: alphanumeric, upper case, then the maximum length from
        // patch_serial_et_max. With InputFilter.AllCaps, typed "ab1" reaches the field as "AB1".
        ArrayList<InputFilter> filtersList = new ArrayList<>(Arrays.asList(serialNumberField.getFilters()));
        filtersList.add(0, new AlphaNumericInputFilter());
        filtersList.add(1, new InputFilter.AllCaps());
        InputFilter lengthFilter = new InputFilter.LengthFilter(getResources().getInteger(R.integer.patch_serial_et_max));
        filtersList.add(2, lengthFilter);
        InputFilter[] filtersArray = filtersList.toArray(new InputFilter[filtersList.size()]);
        serialNumberField.setFilters(filtersArray);
        serialNumberField.addTextChangedListener(new WBCTextWatcher(serialNumberField));
        // Enter or D-pad centre on key down submits the serial the same way as the verify button;
        // returning true consumes the event so the field gets no default key handling for it.
        serialNumberField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    verifyPatch();
                    return true;
                }
                return false;
            }
        });
        // WebcardioService is started on every creation of this screen.
        WebcardioService.start(this);
        String serialId = null;
        // A serial saved by onSaveInstanceState is restored first, and a patch_id extra in the
        // launching intent then replaces it. If the intent has extras but no patch_id, serialId
        // becomes null again, and the restored text set just above stays in the field.
        if (savedInstanceState != null) {
            serialId = savedInstanceState.getString("patch_id");
            if (serialId != null) {
                serialNumberField.setText(serialId);
            }
        }
        if (getIntent() != null && getIntent().getExtras() != null) {
            serialId = getIntent().getExtras().getString("patch_id");
        }
        if (serialId != null) {
            serialNumberField.setText(serialId);
        }
        WebcardioLoggly.logEvent("Screen", "Patch Registration Screen");
        progressBar = (ProgressBar) findViewById(R.id.device_reg_progress);
        Utils.tintProgressBar(this, progressBar);
        // Resets the stored user channel frequency selection to -1 each time the screen is
        // created.
        PreferencesManager.putInt(this, "user_selected_channel_frequency", -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the base class permission dispatcher on every resume, not only on first creation.
        super.launchPermissionDispatcher();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current text so onCreate can put it back when the activity is recreated.
        outState.putString("patch_id", serialNumberField.getText().toString());
    }

    /**
     * The database reset runs on an AsyncTask worker thread. onPostExecute then runs on the UI
     * thread, which is why the views can be changed there.
     */
    @Override
    public final void showVerificationResult() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                DBManager.resetDatabase(PatchRegistrationActivity.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                boolean isRecoveryMode = PreferencesManager.getBoolean(PatchRegistrationActivity.this, "is_recovery_mode", false);
                // The recovery flag is read again at this point, so a switch made from the menu
                // after onCreate still counts.
                if (isRecoveryMode) {
                    // Keeps the entered serial in the static PatchConfig.serialNumber before
                    // registering.
                    PatchConfig.serialNumber = serialNumberField.getText().toString();
                    WebcardioLoggly.logEvent("Patch_Recovery", "Recover Button Clicked :" + PatchConfig.serialNumber);
                    if (NetworkUtils.isNetworkAvailable(PatchRegistrationActivity.this)) {
                        //Do the patch registration and navigate to patch connection screen.
                        progressBar.setVisibility(View.VISIBLE);
                        // Input is disabled while the offline registration runs. Each interactor
                        // callback calls hideLoading, directly or through showRegistrationFailure,
                        // which enables it again.
                        verifyButton.setEnabled(false);
                        serialNumberField.setEnabled(false);
                        registerOfflinePatch();
                    } else {
                        // Without a network no registration is attempted. The dialog's button only
                        // dismisses it, and the user can tap Recover again.
                        DialogHelper.showNetworkConnectivityDialog(PatchRegistrationActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    // Outside recovery mode the screen goes on directly, with no extra
                    // registration request.
                    continueAfterRegistration();
                }
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Undoes what the recovery branch sets up: hides the progress bar and re-enables the button
     * and the serial field.
     */
    @Override
    public final void hideLoading() {
        progressBar.setVisibility(View.GONE);
        verifyButton.setEnabled(true);
        serialNumberField.setEnabled(true);
    }

    // true hides the input controls and shows the progress bar; false does the opposite
    private void setControlsVisible(boolean visible) {
        findViewById(R.id.btn_edit_patient_info).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.btn_verify_patch).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.input_layout_patch_id).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.device_reg_progress).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Gives the presenter the application context, which outlives this activity; that context
     * cannot be used for work that needs an activity, such as showing dialogs.
     */
    @Override
    public final Context getContext() {
        return getApplicationContext();
    }

    /**
     * Controls are hidden and the progress bar shown while the transition plays.
     * PatchConnectActivity receives the presenter's device id as patch_id and is started for
     * result with request code 108.
     */
    final void openPatchConnect() {
        setControlsVisible(true);
        Intent intent = new Intent(PatchRegistrationActivity.this, PatchConnectActivity.class);
        Bundle extras = new Bundle();
        extras.putString("patch_id", presenter.getDeviceId());
        intent.putExtras(extras);
        startActivityForResult(intent, 108);
        overridePendingTransition(R.anim.left_right_in, R.anim.left_right_out);

        // After 500 ms the controls come back, so if the user returns from the connect screen
        // without a result this screen is usable again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setControlsVisible(false);
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the connect screen (request 108) closes this screen too; any other result
        // leaves it open with the controls restored.
        if (requestCode == 108 && resultCode == Activity.RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dev_options, menu);
        // In recovery mode the menu entry that turns it on is removed; the duration and channel
        // frequency entries are removed in every case.
        if (PreferencesManager.getBoolean(this, "is_recovery_mode", false)) {
            menu.removeItem(R.id.menu_recovery_mode);
        }
        menu.removeItem(R.id.menu_duration);
        menu.removeItem(R.id.menu_channel_frequency);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing before the activity goes away avoids Android's
        // leaked-window error.
        dismissRecoveryDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_recovery_mode:
                // A new password dialog is built only when none is showing, so repeated taps do
                // not stack dialogs.
                if (recoveryDialog == null || !recoveryDialog.isShowing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Back and outside touches do not close it; it closes through Cancel, a
                    // correct password, or the dismiss listener.
                    builder.setCancelable(false);
                    LayoutInflater inflater = (LayoutInflater)
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        final View passwordDialogView = inflater.inflate(R.layout.dialog_confirm_procedure_stop, null);
                        ((TextView) passwordDialogView.findViewById(R.id.title_view)).setText(R.string.menu_recovery_mode);
                        final TextView passwordField = (TextView) passwordDialogView.findViewById(R.id.et_password);
                        final TextInputLayout passwordLayout = (TextInputLayout) passwordDialogView.findViewById(R.id.til_password);
                        passwordDialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissRecoveryDialog();
                            }
                        });
                        // Each edit clears the previous "enter password" or "incorrect password"
                        // error, and the floating hint is enabled only while there is text.
                        passwordField.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                passwordLayout.setErrorEnabled(false);
                                passwordLayout.setError(null);
                                String text = passwordField.getText().toString();
                                if (TextUtils.isEmpty(text)) {
                                    passwordLayout.setHintEnabled(false);
                                } else {
                                    passwordLayout.setHintEnabled(true);
                                }
                            }
                        });
                        passwordDialogView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideSoftKeyboard(v);
                                passwordField.clearFocus();
                                String password = passwordField.getText().toString();
                                // Empty input shows enter_pwd. Input equal to the
                                // manual_termination_pswd string resource turns recovery mode on.
                                // Anything else shows incorrect_pwd and keeps the dialog open.
                                if (TextUtils.isEmpty(password)) {
                                    passwordLayout.setErrorEnabled(true);
                                    passwordLayout.setError(getString(R.string.enter_pwd));
                                } else if (password.equals(getString(R.string.manual_termination_pswd))) {
                                    dismissRecoveryDialog();
                                    Log.info(TAG, "Recovery mode is enabled");
                                    // The flag is stored in preferences, where onCreate,
                                    // onCreateOptionsMenu and showVerificationResult read it.
                                    PreferencesManager.putBoolean(PatchRegistrationActivity.this, "is_recovery_mode", true);
                                    // Title and button text are changed in place because onCreate,
                                    // which normally sets them, does not run again.
                                    // invalidateOptionsMenu then makes onCreateOptionsMenu remove
                                    // the recovery entry.
                                    setTitle(R.string.patch_recovery);
                                    verifyButton.setText(R.string.recover);
                                    //Update the option menu item
                                    invalidateOptionsMenu();
                                } else {
                                    passwordLayout.setErrorEnabled(true);
                                    passwordLayout.setError(getString(R.string.incorrect_pwd));
                                }
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dismissRecoveryDialog();
                            }
                        });
                        passwordDialogView.setPadding(15, 15, 15, 15);
                        builder.setView(passwordDialogView);
                        // show() is skipped when the activity is finishing, and recoveryDialog
                        // then keeps its previous value.
                        if (!isFinishing())
                            recoveryDialog = builder.show();
                    }
                }
                break;
            case R.id.menu_channel_frequency:
                // Uses the same guard against opening a second dialog as the recovery dialog.
                if (channelFrequencyDialog == null || !channelFrequencyDialog.isShowing()) {
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("Select Channel Frequency");
                    // Pre-selects the previous choice: a stored 8 checks "122" at index 1, any
                    // other positive value checks "244" at index 0, and -1 checks nothing.
                    int checkedItem = -1;
                    if (channelFrequency > 0) {
                        checkedItem = channelFrequency == 8 ? 1 : 0;
                    }
                    builder.setSingleChoiceItems(channelFrequencyOptions, checkedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tapping an option stores it and closes the dialog at once, with no
                            // OK button. Picking "122" stores 8 and picking "244" stores 12.
                            if (which == 1) {
                                channelFrequency = 8;
                            } else {
                                channelFrequency = 12;
                            }
                            // channelFrequencyDialog is assigned from builder.create() before
                            // show, so it is set when this listener runs.
                            channelFrequencyDialog.dismiss();
                        }
                    });
                    channelFrequencyDialog = builder.create();
                    channelFrequencyDialog.setCanceledOnTouchOutside(false);
                    channelFrequencyDialog.show();
                }
                break;
            case R.id.menu_duration:
                // Builds a new dialog on every tap and pre-fills each field only when its value is
                // not -1.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Configuration");

                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.config_layout, null);
                final EditText durationField = (EditText) view.findViewById(R.id.duration);
                if (durationMinutes != -1)
                    durationField.setText(String.valueOf(durationMinutes));

                final EditText sleepDurationField = (EditText) view.findViewById(R.id.sleep_duration);
                if (sleepDurationMinutes != -1)
                    sleepDurationField.setText(String.valueOf(sleepDurationMinutes));

                builder.setView(view);
                DialogInterface.OnClickListener listenerSet = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Set parses both fields. Text that is empty after trimming resets the
                        // value to -1; otherwise Integer.valueOf gives the minutes, so " 30 "
                        // becomes 30.
                        hideKeyboard();
                        dialogInterface.cancel();
                        String duration = durationField.getText().toString().trim();
                        String sleepDuration = sleepDurationField.getText().toString().trim();
                        if (TextUtils.isEmpty(duration)) {
                            durationMinutes = -1;
                        } else {
                            durationMinutes = Integer.valueOf(duration);
                        }
                        if (TextUtils.isEmpty(sleepDuration)) {
                            sleepDurationMinutes = -1;
                        } else {
                            sleepDurationMinutes = Integer.valueOf(sleepDuration);
                        }
                    }
                };
                // positive button text and listener
                builder.setPositiveButton("Set", listenerSet);
                DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel closes the dialog and leaves durationMinutes and
                        // sleepDurationMinutes as they were.
                        dialogInterface.cancel();
                        hideKeyboard();
                    }
                };
                // negative button text and listener
                builder.setNegativeButton("Cancel", listenerCancel);
                builder.show();
                break;
        }
        // The base handler runs for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when no recovery dialog exists or it is already closed, so onDestroy, Cancel
     * and the dismiss listener can all call it.
     */
    public final void dismissRecoveryDialog() {
        if (recoveryDialog != null && recoveryDialog.isShowing()) {
            recoveryDialog.dismiss();
        }
    }

    /**
     * Reached from the verify button and from Enter on the serial field.
     */
    private void verifyPatch() {
        String deviceSerialID = serialNumberField.getText().toString();
        // validatePatchSerial returns 0 for a valid serial and otherwise a string resource id,
        // which is shown as the field error; nothing else happens until the serial passes.
        int error = presenter.validatePatchSerial(deviceSerialID);
        if (error != 0) {
            serialInputLayout.setError(getString(error));
            return;
        }
        // Patient details come from the presenter and are shown beside the serial, so the user can
        // check both before submitting.
        VMPatientInfo patientInfo = presenter.restorePatientInfo();
        if (patientInfo != null) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = layoutInflater.inflate(R.layout.dialog_confirm_information, null);
            confirmDialog = new android.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.lbl_confirm_device_info))
                    .setCancelable(true)
                    .setView(dialogView)
                    .create();

            // The keyboard is hidden before the dialog appears so it does not cover it.
            hideSoftKeyboard(serialNumberField);
            ((TextView) dialogView.findViewById(R.id.patch_id_value)).setText(serialNumberField.getText());
            ((TextView) dialogView.findViewById(R.id.patient_record_number_value)).setText(patientInfo.hospitalRecordNumber);

            // The doctor row is made visible only when a non-empty referring physician is stored.
            LinearLayout doctorIdField = (LinearLayout) dialogView.findViewById(R.id.doctor_id_field);
            String referringPhysician = patientInfo.referringPhysician;
            if (referringPhysician != null && !referringPhysician.isEmpty()) {
                doctorIdField.setVisibility(View.VISIBLE);
                ((TextView) dialogView.findViewById(R.id.doctor_id_value)).setText(
                        patientInfo.referringPhysician);
            }

            dialogView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both dialog buttons set confirmDialog to null on their first tap. A second
                    // tap then finds null and returns, so submit or closeScreen runs once per
                    // dialog.
                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    } else {
                        return;
                    }
                    String serialId = PatchRegistrationActivity.this.serialNumberField.getText().toString();
                    hideSoftKeyboard(serialNumberField);
                    // The serial is read again at tap time and handed to the presenter's submit.
                    presenter.submit(serialId);
                }
            });
            dialogView.findViewById(R.id.btn_edit_patient_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    } else {
                        return;
                    }
                    // Edit patient info finishes this screen, the same as the edit button on the
                    // main layout.
                    closeScreen();
                }
            });
            confirmDialog.show();
        } else {
            // With no patient info to restore, the user is sent to HomeActivity. NEW_TASK together
            // with CLEAR_TASK clears the existing task, so this screen is not left on the back
            // stack.
            Log.error("PatchRegistrationActivity", "An unexpected error occurred. patientInfo is NULL");
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Recovery-mode registration, called from showVerificationResult after the network check.
     * Patient and procedure data are read from preferences and sent through
     * OfflineRegisterDeviceInteractorImpl, and its callback decides between continuing and showing
     * the failure alert.
     */
    private void registerOfflinePatch() {
        Log.info(TAG, LogMessages.compose("patient", "register"));
        OfflineRegisterDeviceInteractorImpl interactor = new OfflineRegisterDeviceInteractorImpl();
        //Get patient info from shared preferences
        String record_no = PreferencesManager.getString(this, "hospital_record_number");

        PatientInfo patientInfo = null;
        // Without a stored hospital record number, patientInfo stays null and only procedure data
        // goes to the interactor.
        if (!TextUtils.isEmpty(record_no)) {
            patientInfo = new PatientInfo();
            patientInfo.hospitalRecordId = record_no;
            patientInfo.age = PreferencesManager.getInt(this, "patient_age");
            patientInfo.height = PreferencesManager.getInt(this, "patient_height");
            patientInfo.weight = PreferencesManager.getInt(this, "patient_weight");
            patientInfo.sex = PreferencesManager.getString(this, "patient_sex");
            patientInfo.patientPhone = PreferencesManager.getString(this, "patient_phone_number");
            patientInfo.doctorEmail = PreferencesManager.getString(this, "doctor_email");
            patientInfo.doctorName = PreferencesManager.getString(this, "doctor_name");
            patientInfo.alternatePatientPhone = PreferencesManager.getString(this, "alternate_patient_phone");
        }


        // The device id comes from the patch_id preference, defaulting to null, not from the text
        // field.
        String deviceId = PreferencesManager.getString(this, "patch_id", null);

        ProcedureInfo procedureInfo = new ProcedureInfo();
        procedureInfo.deviceId = deviceId;
        // isRecovery marks this as a recovery registration; deviceType is fixed at 3.
        procedureInfo.deviceType = 3;
        procedureInfo.isRecovery = true;
        // sleepDuration is 1 when automatic mode is supported and 12 otherwise.
        boolean isAPEnabled = PreferencesManager.getBoolean(this, "is_automatic_mode_supported");
        if (isAPEnabled) {
            procedureInfo.sleepDuration = 1;
        } else {
            procedureInfo.sleepDuration = 12;
        }
        String versionName = DeviceInfoUtils.getAppVersionName(this);
        // An empty or missing version name is sent as "NA".
        procedureInfo.appVersion = (TextUtils.isEmpty(versionName)) ? "NA" : versionName;

        String key = DeviceInfoUtils.getDeviceKey();

        procedureInfo.deviceKey = key;
        interactor.execute(patientInfo, procedureInfo, new OfflineRegisterDeviceInteractor.ResponseCallback() {
            @Override
            public final void onResponse(RegDeviceResponse response) {
                hideLoading();
                Log.info(TAG, "onRegistrationSuccess :" + response.toString());
                PreferencesManager.putBoolean(PatchRegistrationActivity.this, "patch_reg_failed", false);
                PreferencesManager.putString(PatchRegistrationActivity.this, "session_token", response.getToken());
                PreferencesManager.putLong(PatchRegistrationActivity.this, "device_token_expire", response.getExpire());
                PreferencesManager.putLong(PatchRegistrationActivity.this, "procedure_start_time_", response.getProcedureStartTime());
                long extendedEndTime = response.getExtendedEndTime();
                if (extendedEndTime > 0)
                    PreferencesManager.putLong(PatchRegistrationActivity.this, "extended_end_time", extendedEndTime);

                // Each returned session's start and end are inserted as a connection row; a null
                // or empty list inserts nothing.
                List<SessionInfo> sessionInfos = response.getSession();
                if (sessionInfos != null && sessionInfos.size() > 0) {
                    for (SessionInfo sessionInfo : response.getSession()) {
                        DBManager.insertConnection(PatchRegistrationActivity.this, sessionInfo.getStart(), sessionInfo.getEnd());
                    }
                }
                // Live ECG mode is set from the response before moving on.
                AppUtils.setLiveEcgModeEnabled(PatchRegistrationActivity.this, response.isLiveModeEnabled());

                continueAfterRegistration();
            }

            @Override
            public final void onSuccess() {
                showRegistrationFailure();
            }

            // Failure and error both end in the same alert, and the error text is not shown.
            @Override
            public final void onFailure() {
                showRegistrationFailure();
            }

            @Override
            public final void onError(String error) {
                showRegistrationFailure();
            }
        });
    }

    /**
     * Shared end of the normal and recovery paths. It hides loading, stores the AP SSID and
     * password derived from the presenter's device id, then picks the next step.
     */
    private void continueAfterRegistration() {
        hideLoading();
        String deviceId = presenter.getDeviceId();
        String apSSID = PatchUtils.appendApSuffix(this, deviceId);
        String apPassword = PatchUtils.getApPassword(this, deviceId);
        PreferencesManager.putString(this, "ap_ssid", apSSID);
        PreferencesManager.putString(this, "ap_password", apPassword);
        boolean isAPEnabled = PreferencesManager.getBoolean(this, "is_automatic_mode_supported", false);
        // There are four outcomes. Automatic mode with a guided procedure opens
        // InstructionActivity at TURN_ON_PATCH, and automatic mode alone opens the connect screen
        // directly. A guided procedure without automatic mode opens ConfigureHotspotActivity;
        // otherwise a hotspot dialog is shown, and its button opens the connect screen.
        if (isAPEnabled) {
            boolean isGuidedProcedure = PreferencesManager.getBoolean(this, "is_guided_procedure", false);
            if (isGuidedProcedure) {
                Intent intent = new Intent(this, InstructionActivity.class);
                intent.putExtra("instruction_id", InstructionActivity.InstructionId.TURN_ON_PATCH);
                // SINGLE_TOP stops a second copy of the target from being created when it is
                // already on top of the stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_right_in, R.anim.left_right_out);
            } else {
                openPatchConnect();
            }
        } else {
            boolean isGuidedProcedure = PreferencesManager.getBoolean(this, "is_guided_procedure", false);
            if (isGuidedProcedure) {
                Intent intent = new Intent(this, ConfigureHotspotActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_right_in, R.anim.left_right_out);
            } else {
                DialogHelper.showEnableHotspotDialog(PatchRegistrationActivity.this,
                        presenter.getDeviceId(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openPatchConnect();
                            }
                        });
            }
        }
    }


    /**
     * Hides the keyboard before finishing so it does not stay open over the previous screen, then
     * plays the reverse slide animation.
     */
    private void closeScreen() {
        hideSoftKeyboard(serialNumberField);
        finish();
        overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
    }

    /**
     * Re-enables the controls and shows the recovery-failed alert, whose only button dismisses it;
     * the user can then tap Recover again.
     */
    private void showRegistrationFailure() {
        hideLoading();
        DialogHelper.showResourceAlertDialog(PatchRegistrationActivity.this,
                R.string.msg_recovery_failed, R.string.msg_contact_customer_support,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * The focus, key and checked-change callbacks are empty, and onKey returns false so no key is
     * consumed.
     */
    private class WBCViewEventListener implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, CompoundButton.OnCheckedChangeListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_edit_patient_info:
                    closeScreen();
                    break;
                case R.id.btn_verify_patch:
                    verifyPatch();
                    break;
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }
    }

    /**
     * Keeps the view it was built for and uses that view's id to choose which field to check.
     */
    private class WBCTextWatcher implements TextWatcher {
        private View view;

        private WBCTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * After each edit the serial is validated, and a valid serial clears the error. The hint
         * is enabled only for non-empty text, and any non-empty text also clears the error, so an
         * error set by verifyPatch disappears on the next keystroke that leaves text in the field.
         */
        @Override
        public void afterTextChanged(Editable s) {
            EditText editText = null;
            TextInputLayout inputLayout = null;
            int validationResult = 0;
            switch (view.getId()) {
                case R.id.et_patch_serial_number:
                    validationResult = presenter.validatePatchSerial(serialNumberField.getText().toString());
                    inputLayout = serialInputLayout;
                    editText = serialNumberField;
                    break;
            }
            if (validationResult == 0) {
                inputLayout.setError(null);
                inputLayout.setErrorEnabled(false);
            }
            String text = editText.getText().toString();
            if (TextUtils.isEmpty(text)) {
                inputLayout.setHintEnabled(false);
            } else {
                inputLayout.setHintEnabled(true);
                inputLayout.setError(null);
            }
        }
    }
}
