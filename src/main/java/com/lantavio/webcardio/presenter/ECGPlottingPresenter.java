/*
 * Declares what the live ECG screen asks of its presenter: binding the view and client binder,
 * showing controls, hand-over data, procedure setup, session deletion, and plotting state changes.
 */
package com.lantavio.webcardio.presenter;

import android.os.IBinder;

import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.model.HandOverModel;

/**
 * Presenter of the live ECG screen (ECGPlottingActivity).
 */
public interface ECGPlottingPresenter {

    /**
     * The values changePlottingState accepts.
     */
    enum PlottingState {
        START,
        STOP,
        RESTART
    }

    void setView(Object view);

    void loadECGView(IBinder clientViewBinder);

    void showECGControls();

    HandOverModel getHandoverMessage();

    void initializeProcedureInfo(HandOverModel handOverModel);

    void deleteSession(BroadcastData broadcastData);

    void changePlottingState(PlottingState state);
}
