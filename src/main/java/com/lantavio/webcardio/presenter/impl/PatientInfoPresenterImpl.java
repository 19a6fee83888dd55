/*
 * Validates the patient details form and stores or restores those details in shared preferences
 * for a PatientInfoView. Each validate method returns 0 for valid input or the string resource id
 * of the message to show. submit logs the patient, saves it and then asks the view to show the
 * patient info. restorePatientInfo reads the same preference keys that save writes. setView must
 * run before submit, save or restorePatientInfo, which reach preferences through the view's
 * context.
 */
package com.lantavio.webcardio.presenter.impl;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.VMPatientInfo;
import com.lantavio.webcardio.presenter.PatientInfoPresenter;
import com.lantavio.webcardio.utils.DecimalValidator;
import com.lantavio.webcardio.view.PatientInfoView;

public class PatientInfoPresenterImpl implements PatientInfoPresenter {

    private static final String TAG = PatientInfoPresenterImpl.class
            .getSimpleName();
    private PatientInfoView view;

    @Override
    public void setView(Object view) {
        this.view = (PatientInfoView) view;
    }

    /**
     * The empty check uses the trimmed text but the length check uses the raw text. So "ab" gives
     * msg_invalid_patient_id, while "abc" or " ab" gives 0. The text must not be null, since trim
     * is called on it.
     */
    @Override
    public int validatePatientID(String text) {
        Boolean check = TextUtils.isEmpty(text.trim());
        int result = R.string.msg_patient_id_empty;

        if (check) {
            result = R.string.msg_patient_id_empty;
        } else if (text.length() <= 2) {
            result = R.string.msg_invalid_patient_id;
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Follows the same rule as validatePatientID: non-blank text of two characters or fewer fails
     * with msg_invalid_doctor_name.
     */
    @Override
    public int validateDoctorName(String text) {
        int result = 0;
        Boolean check = TextUtils.isEmpty(text.trim());
        if (check) {
            result = R.string.msg_doctor_name_empty;
        } else if (text.length() <= 2) {
            result = R.string.msg_invalid_doctor_name;
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Empty input fails the Patterns.EMAIL_ADDRESS match and so also yields msg_enter_valid_email.
     */
    @Override
    public int validateEmail(String text) {
        if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            return R.string.msg_enter_valid_email;
        }
        return 0;
    }

    /**
     * Only the length is checked, so any 10 characters pass. "12345abcde" returns 0, while a
     * 9-digit number returns msg_enter_valid_phone.
     */
    @Override
    public int validatePhone(String text) {
        int result = 0;

        if (TextUtils.isEmpty(text.trim())) {
            result = R.string.phone_number_empty;
        } else if (text.length() != 10) {
            result = R.string.msg_enter_valid_phone;
        }

        return result;
    }

    /**
     * The range 1 to 150 and both message ids are handed to DecimalValidator, whose validate
     * result is returned as is. Weight and height below use 1 to 250 and 4 to 250.
     */
    @Override
    public int validateAge(String text) {
        DecimalValidator validator = new DecimalValidator.Builder().setText(text)
                .setMaxValue(150.0F).setMinValue(1.0F)
                .setEmptyValue(R.string.msg_age_empty)
                .setErrorValue(R.string.msg_age_out_of_range)
                .validator;
        return validator.validate();
    }

    @Override
    public int validateWeight(String text) {
        DecimalValidator validator = new DecimalValidator.Builder().setText(text)
                .setMaxValue(250.0F).setMinValue(1.0F)
                .setEmptyValue(R.string.msg_weight_empty)
                .setErrorValue(R.string.msg_weight_out_of_range)
                .validator;
        return validator.validate();
    }

    @Override
    public int validateHeight(String text) {
        DecimalValidator validator = new DecimalValidator.Builder().setText(text)
                .setMaxValue(250.0F).setMinValue(4.0F)
                .setEmptyValue(R.string.msg_height_empty)
                .setErrorValue(R.string.msg_height_out_of_range)
                .validator;
        return validator.validate();
    }

    @Override
    public void submit(VMPatientInfo patient) {
        Log.v(TAG, patient.toString());
        save(patient);
        view.showPatientInfo();
    }

    @Override
    public void save(VMPatientInfo patient) {
        // A null patient writes nothing. Sex is written only when it is set, so an earlier stored
        // value remains when it is null.
        if (patient == null)
            return;

        // Storing patient information
        PreferencesManager.putInt(view.getContext(), "patient_age", patient.age);
        PreferencesManager.putInt(view.getContext(), "patient_weight", patient.weight);
        PreferencesManager.putInt(view.getContext(), "patient_height", patient.height);
        PreferencesManager.putString(view.getContext(), "doctor_email", patient.referringPhysician);
        PreferencesManager.putString(view.getContext(), "hospital_record_number", patient.hospitalRecordNumber);
        PreferencesManager.putString(view.getContext(), "patient_phone_number", patient.patientName);
        PreferencesManager.putString(view.getContext(), "alternate_patient_phone", patient.procedureName);
        PreferencesManager.putString(view.getContext(), "doctor_name", patient.notes);
        PreferencesManager.putString(view.getContext(), "preferred_language", patient.location);
        if (patient.sex != null)
            PreferencesManager.putString(view.getContext(), "patient_sex", patient.sex.toString());
    }

    @Override
    public VMPatientInfo restorePatientInfo() {

        String patientid = PreferencesManager.getString(view.getContext(), "hospital_record_number");
        int age = PreferencesManager.getInt(view.getContext(), "patient_age", -1);
        int height = PreferencesManager.getInt(view.getContext(), "patient_height", -1);
        int weight = PreferencesManager.getInt(view.getContext(), "patient_weight", -1);
        String sex = PreferencesManager.getString(view.getContext(), "patient_sex");
        String contactNumber = PreferencesManager.getString(view.getContext(), "patient_phone_number");
        String docMail = PreferencesManager.getString(view.getContext(), "doctor_email");

        // Unlike the PatchRegistrationPresenterImpl version, a patient is always returned even
        // when nothing is stored. Missing numbers come back as -1 and an empty sex becomes a null
        // gender.
        VMPatientInfo patient = new VMPatientInfo(patientid, contactNumber, age, height, weight, !TextUtils.isEmpty(sex) ? VMPatientInfo.Gender.valueOf(sex)
                : null);
        patient.referringPhysician = docMail;
        patient.notes = PreferencesManager.getString(view.getContext(), "doctor_name");
        patient.procedureName = PreferencesManager.getString(view.getContext(), "alternate_patient_phone");
        patient.location = PreferencesManager.getString(view.getContext(), "preferred_language");
        return patient;
    }

}
