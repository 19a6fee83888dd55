/*
 * Standalone contract, not a BaseDataView, that supplies an Activity and an insert outcome flag.
 */
package com.lantavio.webcardio.view;

import android.app.Activity;

public interface PatientDiaryView {
    Activity getActivity();
    void onDataInserted(boolean error);
}
