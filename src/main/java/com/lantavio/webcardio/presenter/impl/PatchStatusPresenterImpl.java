/*
 * Maps numeric patch status codes to PatchStatusView callbacks, first from the value last stored
 * in preferences and then from results the webcardio service sends back. connectPatch renders the
 * stored status and registers a ResultReceiver whose results all pass through updatePatchStatusUI,
 * so both sources share one mapping. The remaining methods read the stored patch id or hand work
 * to JobScheduleUtils. setView must run first, since every method uses the view's context.
 */
package com.lantavio.webcardio.presenter.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.presenter.PatchStatusPresenter;
import com.lantavio.webcardio.service.JobScheduleUtils;
import com.lantavio.webcardio.service.WebcardioService;
import com.lantavio.webcardio.view.PatchStatusView;

public class PatchStatusPresenterImpl implements PatchStatusPresenter {

    private static final String TAG = "PatchStatusPresenterImpl";
    private PatchStatusView view;

    @Override
    public void setView(Object view) {
        this.view = (PatchStatusView) view;
    }


    @Override
    public void connectPatch() {
        // Shows the last stored status at once, then lets service results replace it. With nothing
        // stored, -1 shows the patch as disconnected.
        int status = PreferencesManager.getInt(view.getContext(), "Patch_status", -1);
        Log.debug(TAG, "updatePatchStatusUI: status" + status);
        updatePatchStatusUI(status, null);
        // The Handler is created on the calling thread, so service results are delivered on that
        // thread's looper. connectPatch must therefore be called from a thread that has a looper,
        // normally the main thread.
        Handler handler = new Handler();
        WebcardioService.startNotification(view.getContext(), true, new ResultReceiver(handler) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                updatePatchStatusUI(resultCode, resultData);
            }

        });

    }

    @Override
    public void updatePatchStatusUI(int status, Bundle resultData) {
        switch (status) {
            case -2:
            case -1:
                view.onPatchDisconnected();
                break;
            case 1:
                view.onPatchWaiting();
                break;
            case 0:
                view.onProcedureConnected(resultData);
                break;
            case 2:
            case 3:
                view.onPatchSleepMode();
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                Log.debug("NETWORK_CHANGE", "In Presenter");
                view.onProcedureInProgress();
                break;
            case 8:
                view.onPatchTurnedOff();
                break;
            case 1001:
                view.showHospitalIdDialog();
                break;
            case 1002:
                view.refreshOptionsMenu();
                break;
            default:
                view.onEmptyAction();
                break;
        }
        // After the view callback, every status except 0 and 2 also updates the last sync text.
        // Only codes below 4 look up last_sleep_time: -2, -1, 1, 3 and any other negative code.
        // Only a positive stored time is formatted. For example, status 8 or 1001 passes null, as
        // does status 3 with no stored time.
        if (status != 0 && status != 2) {
            String sleepTimeTxt = null;
            if (status < 4) {
                long sleepTime = PreferencesManager.getLong(view.getContext(), "last_sleep_time");

                if (sleepTime > 0)
                    sleepTimeTxt = Utils.formatDateTime(sleepTime);
            }
            view.showLastSyncTime(sleepTimeTxt);
        }
    }

    @Override
    public String getPatchId() {
        return PreferencesManager.getString(view.getContext(), "patch_id");
    }

    @Override
    public void updateFcmToken() {
        JobScheduleUtils.scheduleFcmTokenUpdate(view.getContext());
    }

    @Override
    public void confirmExtendedDuration() {
        JobScheduleUtils.scheduleConfirmExtendedDuration(view.getContext());
    }


}
