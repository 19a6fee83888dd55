package com.lantavio.webcardio.presenter;

import com.lantavio.webcardio.common.models.VMPatientInfo;

/**
 * Patient form presenter. Each validator returns 0 when the text is valid, else the string
 * resource id of the error to show.
 */
public interface PatientInfoPresenter {

    void setView(Object view);

    int validatePatientID(String text);

    int validateDoctorName(String text);

    int validateEmail(String text);

    int validatePhone(String text);

    int validateAge(String text);

    int validateWeight(String text);

    int validateHeight(String text);

    void submit(VMPatientInfo patient);

    void save(VMPatientInfo patient);

    VMPatientInfo restorePatientInfo();
}
