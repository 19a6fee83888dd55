/*
 * Contract for registering a device from patient and procedure info; its callback interface
 * declares no methods.
 */
package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardio.domain.interactor.model.PatientInfo;
import com.lantavio.webcardio.domain.interactor.model.ProcedureInfo;

public interface RegisterDeviceInteractor {

    void execute(PatientInfo patientInfo, ProcedureInfo procedureInfo, ResponseCallback callback);

    int getRequestId();

    interface ResponseCallback {
    }
}
