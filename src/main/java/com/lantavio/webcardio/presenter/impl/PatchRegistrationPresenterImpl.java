/*
 * Validates a patch serial, records it in shared preferences to start device registration, and
 * reads back the registration state and stored patient details for a PatchVerificationView. Every
 * method reaches preferences through the view's context, so setView must run before any other
 * call. submit writes patch_id, the in-progress and started flags and an emptied response message.
 * getDeviceId, isDeviceRegistered, isRegistrationInProgress and getRegistrationResponse read those
 * same keys back. restorePatientInfo reads the patient keys that PatientInfoPresenterImpl.save
 * writes.
 */
package com.lantavio.webcardio.presenter.impl;

import android.text.TextUtils;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.VMPatientInfo;
import com.lantavio.webcardio.presenter.PatchRegistrationPresenter;
import com.lantavio.webcardio.view.PatchVerificationView;

public class PatchRegistrationPresenterImpl implements PatchRegistrationPresenter {

    private PatchVerificationView view;

    @Override
    public void setView(Object view) {
        this.view = (PatchVerificationView) view;
    }

    /**
     * Returns 0 when the serial is accepted, otherwise a string resource id. Null or empty input
     * gives msg_patch_serial_empty. A serial shorter than the integer resource patch_serial_et_max
     * gives msg_patch_serial_min, so a serial exactly that long passes.
     */
    @Override
    public int validatePatchSerial(String patchSerial) {

        int result = 0;
        int min;
        min = view.getContext().getResources()
                .getInteger(R.integer.patch_serial_et_max);

        if (TextUtils.isEmpty(patchSerial)) {
            result = R.string.msg_patch_serial_empty;
        } else {
            System.out.println(patchSerial);
            System.out.println(patchSerial.length());
            if (patchSerial.length() < min) {
                result = R.string.msg_patch_serial_min;
            }
        }

        return result;
    }

    @Override
    public void submit(String patchSerial) {
        // The clear runs before the writes below so it cannot wipe the new flags or the patch id,
        // and the view is told only after every value is stored.
        PreferencesManager.clearAllExcept(view.getContext(), PreferencesManager.ClearEvent.ON_PATCH_ID_CONFIRMED);

        // mark device registration as in progress
        PreferencesManager.putBoolean(view.getContext(), "device_reg_inprogress", true);

        //marks that there was an attempt to register the device
        PreferencesManager.putBoolean(view.getContext(), "device_reg_started", true);

        //clear device registration message
        PreferencesManager.putString(view.getContext(), "device_reg_response_msg", "");

        //storing patch id on preferences
        PreferencesManager.putString(view.getContext(), "patch_id", patchSerial);
        view.showVerificationResult();
    }

    @Override
    public String getDeviceId() {
        return PreferencesManager.getString(view.getContext(), "patch_id");
    }

    /**
     * True whenever a non-empty patch_id is stored, so it turns true as soon as submit runs with a
     * non-empty serial, whatever the in-progress flag says.
     */
    @Override
    public boolean isDeviceRegistered() {
        return !TextUtils.isEmpty(PreferencesManager.getString(view.getContext(), "patch_id"));
    }

    @Override
    public String getRegistrationResponse() {
        return PreferencesManager.getString(view.getContext(), "device_reg_response_msg");

    }

    @Override
    public void clearRegisterationResponse() {
        PreferencesManager.putString(view.getContext(), "device_reg_response_msg", "");
    }

    @Override
    public boolean isRegistrationInProgress() {
        return PreferencesManager.getBoolean(view.getContext(), "device_reg_inprogress");
    }

    @Override
    public VMPatientInfo restorePatientInfo() {
        String patientId = PreferencesManager.getString(view.getContext(), "hospital_record_number");
        // Returns null when no hospital record number is stored, and the other keys are read only
        // once an id is present. The preferred language goes into location and the doctor email
        // into referringPhysician.
        VMPatientInfo patient = null;
        if (!TextUtils.isEmpty(patientId)) {
            //fetch other details from stored preference key
            int age = PreferencesManager.getInt(view.getContext(), "patient_age");
            int height = PreferencesManager.getInt(view.getContext(), "patient_height");
            int weight = PreferencesManager.getInt(view.getContext(), "patient_weight");
            String sex = PreferencesManager.getString(view.getContext(), "patient_sex");
            String docMail = PreferencesManager.getString(view.getContext(), "doctor_email");
            String phoneNumber = PreferencesManager.getString(view.getContext(), "patient_phone_number");

            patient = new VMPatientInfo(patientId, phoneNumber, age, height, weight, VMPatientInfo.Gender.valueOf(sex));
            patient.location = PreferencesManager.getString(view.getContext(), "preferred_language");
            patient.referringPhysician = docMail;
        }
        return patient;
    }


}
