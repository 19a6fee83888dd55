package com.lantavio.webcardio.view;

import android.content.Context;
import android.os.Bundle;

/**
 * The patch status screen; PatchStatusPresenterImpl calls one method per status code.
 */
public interface PatchStatusView {
    Context getContext();

    void showHospitalIdDialog();

    void refreshOptionsMenu();

    void onProcedureConnected(Bundle bundle);

    void onPatchDisconnected();

    void onPatchSleepMode();

    void onPatchTurnedOff();

    void onProcedureInProgress();

    void onPatchWaiting();

    void showLastSyncTime(String formattedTime);

    void onEmptyAction();
}
