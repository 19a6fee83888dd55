/*
 * Patient-information form for assistant mode. Nine fields are checked through the presenter, and
 * errors are shown on their TextInputLayouts; a valid form is built into a VMPatientInfo and
 * passed to presenter.submit. The form is saved through presenter.save in onPause and refilled
 * from presenter.restorePatientInfo in onResume, so both methods must keep the same
 * field-to-property mapping. Next validates every field, and if no language is set it opens a
 * single-choice dialog whose confirm listener sets the language and clicks Next again. One
 * WBCViewEventListener handles clicks, focus, dropdown picks and keyboard actions for all views,
 * while one WBCTextWatcher per field clears errors as the text changes.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.AppLanguage;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.VMPatientInfo;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.presenter.PatientInfoPresenter;
import com.lantavio.webcardio.presenter.impl.PatientInfoPresenterImpl;
import com.lantavio.webcardio.ui.activity.BaseActivity;
import com.lantavio.webcardio.ui.adapter.AutoTextSpinnerAdapter;
import com.lantavio.webcardio.view.PatientInfoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements PatientInfoView so the presenter can call back through getContext, hideLoading and
 * showPatientInfo.
 */
public class PatientInfoActivity extends BaseActivity implements PatientInfoView {

    private static final String TAG = PatientInfoActivity.class.getSimpleName();
    private EditText ageField;
    private EditText weightField;
    private EditText patientIdField;
    private EditText heightField;
    private EditText doctorEmailField;
    private EditText phoneField;
    private EditText alternatePhoneField;
    private EditText doctorNameField;
    private TextInputLayout ageLayout;
    private TextInputLayout weightLayout;
    private TextInputLayout heightLayout;
    private TextInputLayout patientIdLayout;
    private TextInputLayout doctorEmailLayout;
    private TextInputLayout genderLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout alternatePhoneLayout;
    private TextInputLayout doctorNameLayout;
    private PatientInfoPresenter presenter;
    private AutoCompleteTextView genderInput;
    private String selectedGender = null;
    /**
     * Language code chosen in the dialog, package-private so the dialog listeners can set it. When
     * it is null or empty, Next opens the dialog instead of submitting.
     */
    String selectedLanguage;
    /**
     * A single instance serves every view and branches on the view id.
     */
    private WBCViewEventListener viewEventListener = new WBCViewEventListener();
    /**
     * The order matters: index 0 maps to Gender.M and index 1 to Gender.F in onResume,
     * getSelectedGender and onItemClick, and the dropdown adapter is built from this same list.
     */
    private final List<String> genderOptions = Arrays.asList("Male", "Female");
    /**
     * The most recent language dialog, kept so dismissDialog can close it.
     */
    private AlertDialog alertDialog;
    /**
     * Package-private so LanguageConfirmListener can click it once a language is confirmed.
     */
    Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_info);
        setTitle(getResources().getString(R.string.patient_information));

        ageField = findViewById(R.id.et_patient_age);
        patientIdField = findViewById(R.id.et_patient_id);
        doctorEmailField = findViewById(R.id.et_doctor_email);
        weightField = findViewById(R.id.et_patient_weight);
        heightField = findViewById(R.id.et_patient_height);
        phoneField = findViewById(R.id.et_patient_phone);
        alternatePhoneField = findViewById(R.id.et_alternate_phone);
        doctorNameField = findViewById(R.id.et_doctor_name);

        ageLayout = findViewById(R.id.input_layout_patient_age);
        patientIdLayout = findViewById(R.id.input_layout_patient_id);
        doctorEmailLayout = findViewById(R.id.input_layout_doctor_email);
        weightLayout = findViewById(R.id.input_layout_patient_weight);
        heightLayout = findViewById(R.id.input_layout_patient_height);
        genderLayout = findViewById(R.id.input_layout_patient_gender);
        phoneLayout = findViewById(R.id.input_layout_patient_phone);
        alternatePhoneLayout = findViewById(R.id.input_layout_alternate_phone);
        doctorNameLayout = findViewById(R.id.input_layout_doctor_name);


        // setFilters replaces the whole array, so the existing filters are copied and AllCaps is
        // appended after them; a field with one filter ends up with two.
        InputFilter[] FilterArray = doctorNameField.getFilters();
        InputFilter[] newFilterArray = new InputFilter[FilterArray.length + 1];
        System.arraycopy(FilterArray, 0, newFilterArray, 0, FilterArray.length);
        newFilterArray[FilterArray.length] = new InputFilter.AllCaps();
        doctorNameField.setFilters(newFilterArray);

        nextButton = findViewById(R.id.btn_patient_info_next);
        genderInput = findViewById(R.id.tv_gender);

        AutoTextSpinnerAdapter autoTextAdapter = new AutoTextSpinnerAdapter(this, genderOptions);
        genderInput.setAdapter(autoTextAdapter);
        // TYPE_NULL stops typing into the gender field, so its value only comes from the dropdown.
        genderInput.setInputType(InputType.TYPE_NULL);

        nextButton.setOnClickListener(viewEventListener);
        genderInput.setOnClickListener(viewEventListener);
        weightField.setOnFocusChangeListener(viewEventListener);
        heightField.setOnFocusChangeListener(viewEventListener);
        ageField.setOnFocusChangeListener(viewEventListener);
        patientIdField.setOnFocusChangeListener(viewEventListener);
        doctorEmailField.setOnFocusChangeListener(viewEventListener);
        phoneField.setOnFocusChangeListener(viewEventListener);
        alternatePhoneField.setOnFocusChangeListener(viewEventListener);
        genderInput.setOnFocusChangeListener(viewEventListener);
        doctorNameField.setOnFocusChangeListener(viewEventListener);

        // Each watcher keeps its own field and branches on that field's id when the text changes.
        weightField.addTextChangedListener(new WBCTextWatcher(weightField));
        heightField.addTextChangedListener(new WBCTextWatcher(heightField));
        ageField.addTextChangedListener(new WBCTextWatcher(ageField));
        patientIdField.addTextChangedListener(new WBCTextWatcher(patientIdField));
        doctorEmailField.addTextChangedListener(new WBCTextWatcher(doctorEmailField));
        phoneField.addTextChangedListener(new WBCTextWatcher(phoneField));
        alternatePhoneField.addTextChangedListener(new WBCTextWatcher(alternatePhoneField));
        genderInput.addTextChangedListener(new WBCTextWatcher(genderInput));
        doctorNameField.addTextChangedListener(new WBCTextWatcher(doctorNameField));

        // setImportantForAutofill exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            alternatePhoneField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            doctorEmailField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        genderInput.setOnItemClickListener(viewEventListener);
        ageField.setOnEditorActionListener(viewEventListener);
        doctorEmailField.setOnEditorActionListener(viewEventListener);

        // The presenter must exist before onResume, which calls restorePatientInfo right after
        // this method.
        presenter = new PatientInfoPresenterImpl();
        presenter.setView(this);

        PreferencesManager.putBoolean(this, "is_assistant_mode", true);
        PreferencesManager.putBoolean(this, "patch_restart_mode_enabled", false);

        WebcardioLoggly.logEvent("Screen", "Patient Info Screen");
    }

    @Override
    public final void hideLoading() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null result means nothing was saved, so every field is blanked and focus goes to the
        // patient ID.
        VMPatientInfo patientInfo = presenter.restorePatientInfo();
        if (patientInfo != null) {
            // Clearing the language means the next press of Next opens the language dialog again,
            // even if a language was chosen before the pause.
            selectedLanguage = null;
            // Each setText fires that field's WBCTextWatcher, which clears the error once the
            // restored value passes and turns the hint on.
            patientIdField.setText(patientInfo.hospitalRecordNumber);
            doctorEmailField.setText(patientInfo.referringPhysician);

            // -1 is the "not entered" value written by onPause. For example, age 42 restores as
            // the text "42", while -1 skips setText and leaves the field as it is.
            if (patientInfo.age != -1) {
                ageField.setText(String.valueOf(patientInfo.age));
            }

            if (patientInfo.weight != -1) {
                weightField.setText(String.valueOf(patientInfo.weight));
            }

            if (patientInfo.height != -1) {
                heightField.setText(String.valueOf(patientInfo.height));
            }

            if (patientInfo.sex != null) {
                // Any other Gender value leaves both selectedGender and the field untouched.
                if (patientInfo.sex == VMPatientInfo.Gender.M) {
                    selectedGender = genderOptions.get(0);
                    genderInput.setText(selectedGender);
                } else if (patientInfo.sex == VMPatientInfo.Gender.F) {
                    selectedGender = genderOptions.get(1);
                    genderInput.setText(selectedGender);
                }
            }

            // The model holds the phone in patientName, the alternate phone in procedureName and
            // the doctor name in notes, matching what onPause and the Next path write.
            if (patientInfo.patientName != null) {
                phoneField.setText(patientInfo.patientName);
            }

            if (patientInfo.procedureName != null) {
                alternatePhoneField.setText(patientInfo.procedureName);
            }

            if (patientInfo.notes != null) {
                doctorNameField.setText(patientInfo.notes);
            }
        } else {
            patientIdField.setText(null);
            patientIdField.requestFocus();
            ageField.setText(null);
            phoneField.setText(null);
            weightField.setText(null);
            heightField.setText(null);
            doctorNameField.setText(null);
            doctorEmailField.setText(null);
            alternatePhoneField.setText(null);
            selectedGender = null;
            genderInput.setText(null);
        }
        super.launchPermissionDispatcher();
    }

    @Override
    public void onPause() {
        // Empty numeric fields are saved as -1, which onResume treats as nothing to restore.
        int age = -1, height = -1, weight = -1;
        if (!TextUtils.isEmpty(ageField.getText().toString().trim())) {
            age = Integer.valueOf(ageField.getText().toString());
        }
        if (!TextUtils.isEmpty(heightField.getText().toString().trim())) {
            height = Integer.valueOf(heightField.getText().toString());
        }
        if (!TextUtils.isEmpty(weightField.getText().toString().trim())) {
            weight = Integer.valueOf(weightField.getText().toString());
        }
        // Unlike the Next path, this saves the form whether or not it passes validation, so a
        // partly filled form survives a pause.
        final VMPatientInfo patientInfo = new VMPatientInfo(patientIdField.getText().toString().trim(), phoneField.getText().toString(),
                age, height, weight, getSelectedGender());

        patientInfo.referringPhysician = doctorEmailField.getText().toString().trim();
        patientInfo.notes = doctorNameField.getText().toString().trim();
        patientInfo.procedureName = alternatePhoneField.getText().toString().trim();
        // A null language is saved as null; onResume clears the language anyway whenever saved
        // info comes back.
        patientInfo.location = selectedLanguage;
        presenter.save(patientInfo);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a language dialog that is still open so its window does not outlive the activity.
        dismissDialog();
    }

    /**
     * Maps the chosen option back to the model: the first option gives M, any other non-null value
     * gives F, and no choice gives null.
     */
    private VMPatientInfo.Gender getSelectedGender() {
        if (selectedGender != null) {
            if (selectedGender.equals(genderOptions.get(0))) {
                return VMPatientInfo.Gender.M;
            } else {
                return VMPatientInfo.Gender.F;
            }
        }
        return null;
    }

    @Override
    public final Context getContext() {
        // Returns the application context rather than this activity, so the caller does not hold
        // on to this screen.
        return getApplicationContext();
    }

    @Override
    public final void showPatientInfo() {
        // Clears the recovery flag, then opens patch registration and passes along any extras this
        // activity was started with.
        PreferencesManager.putBoolean(this, "is_recovery_mode", false);
        Intent intent = new Intent(PatientInfoActivity.this, PatchRegistrationActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // SINGLE_TOP reuses PatchRegistrationActivity when it is already on top instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.left_right_in, R.anim.left_right_out);
    }

    /**
     * Asks for the patient's language. The items are the language codes stored as
     * preferred_language; the dialog lists their names in the same order.
     */
    private void showLanguageDialog() {
        List<AppLanguage> languages = AppLanguage.getAll();
        ArrayList<String> items = new ArrayList<>();
        // items and names share indices, so dialog row i maps to items.get(i) in the select
        // listener.
        CharSequence[] names = new CharSequence[languages.size()];
        for (int i = 0; i < languages.size(); i++) {
            items.add(languages.get(i).code);
            names[i] = languages.get(i).displayName;
        }
        // Both listeners get the same items list, so a tap and the confirm fallback draw from the
        // same codes.
        LanguageSelectListener selectListener = new LanguageSelectListener();
        selectListener.activity = this;
        selectListener.items = items;
        LanguageConfirmListener confirmListener = new LanguageConfirmListener();
        confirmListener.activity = this;
        confirmListener.items = items;
        BackKeyListener backKeyListener = new BackKeyListener();
        backKeyListener.activity = this;
        // Each call builds a new dialog and overwrites alertDialog. The checked index -1
        // preselects no row, so a confirm without a tap falls back to the first code; with
        // languages [en, es], that submits with location "en".
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.choose_language)
                .setSingleChoiceItems(names, -1, selectListener)
                .setPositiveButton(R.string.lbl_confirm, confirmListener)
                .setOnKeyListener(backKeyListener)
                .show();
    }

    /**
     * Does nothing when no dialog was built or it is already closed, so onDestroy and the dialog
     * listeners can all call it.
     */
    final void dismissDialog() {
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    /**
     * WBC Text Changed Listener for Edit Text Fields.
     */
    private class WBCTextWatcher implements TextWatcher {
        /**
         * The field this watcher reports on; its id picks the branch in afterTextChanged.
         */
        private View view;

        private WBCTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The watcher never sets an error. resId 0 clears one, and a non-zero id is ignored,
            // so errors only appear through validateField when a field loses focus or Next is
            // pressed.
            int resId = 0;
            TextInputLayout textInputLayout = null;
            EditText editText = null;
            switch (view.getId()) {

                case R.id.et_patient_age:
                    // These checks use the raw text, whereas validateField trims it first and
                    // lowercases the email.
                    resId = presenter.validateAge(ageField.getText().toString());
                    textInputLayout = ageLayout;
                    editText = ageField;
                    break;

                case R.id.et_patient_weight:
                    resId = presenter.validateWeight(weightField.getText().toString());
                    textInputLayout = weightLayout;
                    editText = weightField;
                    break;

                case R.id.et_alternate_phone:
                    final String alternatePhone = alternatePhoneField.getText().toString();
                    // Alternate phone and email are optional: empty text counts as valid and skips
                    // the presenter.
                    resId = alternatePhone.isEmpty() ? 0 : presenter.validatePhone(alternatePhone);
                    textInputLayout = alternatePhoneLayout;
                    editText = alternatePhoneField;
                    break;

                case R.id.et_doctor_email:
                    final String email = doctorEmailField.getText().toString();
                    resId = email.isEmpty() ? 0 : presenter.validateEmail(email);
                    textInputLayout = doctorEmailLayout;
                    editText = doctorEmailField;
                    break;

                case R.id.et_patient_height:
                    resId = presenter.validateHeight(heightField.getText().toString());
                    textInputLayout = heightLayout;
                    editText = heightField;
                    break;

                case R.id.et_patient_id:
                    resId = presenter.validatePatientID(patientIdField.getText().toString());
                    textInputLayout = patientIdLayout;
                    editText = patientIdField;
                    break;

                case R.id.tv_gender:
                    // Gender is checked here rather than in the presenter: any text passes, and
                    // empty text gives the choose-a-gender message.
                    resId = genderInput.getText().toString().isEmpty() ? R.string.msg_please_choose_a_gender : 0;
                    textInputLayout = genderLayout;
                    editText = genderInput;
                    break;

                case R.id.et_patient_phone:
                    final String phone = phoneField.getText().toString();
                    resId = presenter.validatePhone(phone);
                    textInputLayout = phoneLayout;
                    editText = phoneField;
                    break;

                case R.id.et_doctor_name:
                    final String name = doctorNameField.getText().toString();
                    resId = presenter.validateDoctorName(name);
                    textInputLayout = doctorNameLayout;
                    editText = doctorNameField;
                    break;
            }
            // textInputLayout stays null if the id matched no case, so a watcher must only be
            // attached to the nine fields handled above.
            if (resId == 0) {
                textInputLayout.setError(null);
                textInputLayout.setErrorEnabled(false);
            }
            // The floating hint is hidden while the field is empty and shown once it has text;
            // typing the first digit of an age turns it on.
            if(TextUtils.isEmpty(editText.getText().toString())){
                textInputLayout.setHintEnabled(false);
            } else{
                textInputLayout.setHintEnabled(true);
            }
        }
    }

    /**
     * Dispatches by view id, so any view it is attached to must have a matching case or it is
     * ignored.
     */
    private class WBCViewEventListener implements View.OnClickListener, View.OnFocusChangeListener,
            AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Tapping gender opens the dropdown and hides the keyboard, since the field takes
                // no typed input.
                case R.id.tv_gender:
                    ((AutoCompleteTextView) view).showDropDown();
                    hideSoftKeyboard(ageField);
                    break;
                case R.id.btn_patient_info_next:
                    // Each field is validated into its own variable rather than in one && chain,
                    // so every failing field shows its error at once instead of only the first.
                    boolean age = validateField(ageField);
                    boolean height = validateField(heightField);
                    boolean weight = validateField(weightField);
                    boolean patientId = validateField(patientIdField);
                    boolean doctorEmail = validateField(doctorEmailField);
                    boolean phone = validateField(phoneField);
                    boolean alternatePhone = validateField(alternatePhoneField);
                    boolean gender = validateField(genderInput);
                    boolean doctorName = validateField(doctorNameField);

                    if (age && height && weight && patientId && gender && doctorEmail && phone && alternatePhone && doctorName) {
                        // With no language chosen yet, the language dialog comes first; confirming it
                        // runs Next again.
                        if (TextUtils.isEmpty(selectedLanguage)) {
                            showLanguageDialog();
                            break;
                        }
                        // Built with the same field mapping that onPause saves and onResume
                        // restores.
                        VMPatientInfo patientInfo = new VMPatientInfo(patientIdField.getText().toString().trim(), phoneField.getText().toString(),
                                Integer.valueOf(ageField.getText().toString()), Integer.valueOf(heightField.getText().toString()),
                                Integer.valueOf(weightField.getText().toString()), getSelectedGender());

                        patientInfo.referringPhysician = doctorEmailField.getText().toString().trim();
                        patientInfo.notes = doctorNameField.getText().toString().trim();
                        patientInfo.procedureName = alternatePhoneField.getText().toString().trim();
                        patientInfo.location = selectedLanguage;
                        Log.info(TAG, "Selected Language: " + selectedLanguage);

                        presenter.submit(patientInfo);
                        // Moving focus to the main layout after submitting leaves no field
                        // focused.
                        findViewById(R.id.mainLayout).requestFocus();
                    }
                    break;
            }
        }

        @Override
        public void onFocusChange(View view, boolean focus) {
            switch (view.getId()) {
                // Gender reacts to a focus change the same way it reacts to a tap.
                case R.id.tv_gender:
                    ((AutoCompleteTextView) view).showDropDown();
                    hideSoftKeyboard(ageField);
                    break;

                case R.id.et_patient_weight:
                    // Weight shows the keyboard when it gains focus; onItemClick sends focus here
                    // after a gender pick.
                    if (focus) {
                        showSoftKeyboard(weightField);
                    }
                    break;
            }

            // Any field losing focus is validated, and that is when its error first appears.
            if (!focus) {
                validateField(view);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // i indexes genderOptions because the dropdown adapter was built from that list;
            // picking row 1 sets "Female".
            if (i >= 0) {
                selectedGender = genderOptions.get(i);
                weightField.requestFocus(View.FOCUS_DOWN);
            }
        }

        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            switch (i) {
                case EditorInfo.IME_ACTION_DONE:
                    // DONE moves focus to the main layout and hides the keyboard, so the field
                    // loses focus and gets validated.
                    textView.clearFocus();
                    findViewById(R.id.mainLayout).requestFocus();
                    hideSoftKeyboard(textView);
                    break;
                case EditorInfo.IME_ACTION_NEXT:
                    boolean hasNext = false;
                    // NEXT looks right first, then down: from a field with no neighbour to its
                    // right, focus goes to the field below.
                    View nextField = textView.focusSearch(View.FOCUS_RIGHT);
                    if (nextField != null) {
                        hasNext = nextField.requestFocus(View.FOCUS_RIGHT);
                    } else {
                        nextField = textView.focusSearch(View.FOCUS_DOWN);
                        if (nextField != null) {
                            hasNext = nextField.requestFocus(View.FOCUS_DOWN);
                        }
                    }
                    // Leave the action to the view's default handling only when no neighbouring
                    // field took focus.
                    return hasNext;
                default:
                    return false;
            }
            // DONE is reported as handled.
            return true;
        }
    }

    /**
     * Shows the presenter's message on the field's layout and returns false when the field is
     * invalid. On success it returns true but leaves any old error for WBCTextWatcher to clear.
     * The view must be one of the nine fields matched below.
     */
    private boolean validateField(View view) {
        int resId = 0;
        TextInputLayout textInputLayout = null;
        switch (view.getId()) {

            case R.id.et_patient_age:
                resId = presenter.validateAge(ageField.getText().toString().trim());
                textInputLayout = ageLayout;
                break;

            case R.id.et_patient_weight:
                resId = presenter.validateWeight(weightField.getText().toString().trim());
                textInputLayout = weightLayout;
                break;

            case R.id.et_alternate_phone:
                final String alternatePhone = alternatePhoneField.getText().toString().trim();
                resId = alternatePhone.isEmpty() ? 0 : presenter.validatePhone(alternatePhone);
                textInputLayout = alternatePhoneLayout;
                break;

            case R.id.et_doctor_email:
                final String email = doctorEmailField.getText().toString().trim();
                // The email is checked in lower case, so mixed-case input is judged as lower case,
                // while the saved value keeps the trimmed original.
                resId = email.isEmpty() ? 0 : presenter.validateEmail(email.toLowerCase());
                textInputLayout = doctorEmailLayout;
                break;

            case R.id.et_patient_height:
                resId = presenter.validateHeight(heightField.getText().toString().trim());
                textInputLayout = heightLayout;
                break;

            case R.id.et_patient_id:
                resId = presenter.validatePatientID(patientIdField.getText().toString().trim());
                textInputLayout = patientIdLayout;
                break;

            case R.id.tv_gender:
                resId = genderInput.getText().toString().trim().isEmpty() ? R.string.msg_please_choose_a_gender : 0;
                textInputLayout = genderLayout;
                break;
            case R.id.et_patient_phone:
                final String phone = phoneField.getText().toString().trim();
                resId = presenter.validatePhone(phone);
                textInputLayout = phoneLayout;
                break;

            case R.id.et_doctor_name:
                final String name = doctorNameField.getText().toString().trim();
                resId = presenter.validateDoctorName(name);
                textInputLayout = doctorNameLayout;
                break;
        }
        // A non-zero resId is a string resource id, and its text becomes the error message.
        if (resId != 0) {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(resId));
            return false;
        } else {
            return true;
        }
    }
}
