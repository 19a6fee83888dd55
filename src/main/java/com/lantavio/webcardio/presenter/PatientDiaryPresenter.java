package com.lantavio.webcardio.presenter;

import com.lantavio.webcardio.common.models.PatientDiary;

import java.util.Calendar;

/**
 * Presenter of the patient diary screen (PatientDiaryActivity).
 */
public interface PatientDiaryPresenter {
    void setView(Object view);

    void insertPatientDiary(PatientDiary diary);

    boolean validateTime(Calendar cal);
}
