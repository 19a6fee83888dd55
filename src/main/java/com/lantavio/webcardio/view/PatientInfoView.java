/*
 * Screen contract that asks the view to show patient information, passing no data.
 */
package com.lantavio.webcardio.view;

public interface PatientInfoView extends BaseDataView {
    void showPatientInfo();
}
