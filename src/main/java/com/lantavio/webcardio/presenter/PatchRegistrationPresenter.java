package com.lantavio.webcardio.presenter;

import com.lantavio.webcardio.common.models.VMPatientInfo;

/**
 * Patch serial entry presenter.
 */
public interface PatchRegistrationPresenter {

    void setView(Object view);

    /**
     * @return 0 when the serial is accepted, else the string resource id of the error
     */
    int validatePatchSerial(String patchSerial);

    void submit(String patchSerial);

    String getDeviceId();

    boolean isDeviceRegistered();

    String getRegistrationResponse();

    void clearRegisterationResponse();

    boolean isRegistrationInProgress();

    /**
     * @return the stored patient details, or null when no hospital record number is stored
     */
    VMPatientInfo restorePatientInfo();
}
