/*
 * Handles the handover screen by handing work to the job scheduler and the background service.
 * sendRestartMessage schedules a restart job, and getPatchStatus starts the service notification
 * with a receiver that turns result codes into success or error calls on the view. setView must be
 * called first.
 */
package com.lantavio.webcardio.presenter.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.presenter.HandoverPresenter;
import com.lantavio.webcardio.service.JobScheduleUtils;
import com.lantavio.webcardio.service.WebcardioService;
import com.lantavio.webcardio.view.HandoverView;

public class HandoverPresenterImpl implements HandoverPresenter {
    private static final String logTag = "HandoverPresenterImpl";
    private HandoverView handoverView;

    @Override
    public void setView(Object view) {
        this.handoverView = (HandoverView) view;
        Log.debug(logTag, LogMessages.compose("regstrd", "brdc", "listenr"));
    }



    @Override
    public void sendRestartMessage() {
        JobScheduleUtils.scheduleRestartPatch(handoverView.getContext());
    }



    @Override
    public void getPatchStatus() {
        Log.info(logTag, "getPatchStatus: added receiver...");
        // The Handler is created on the calling thread, which therefore needs a Looper, and
        // results are delivered on that thread.
        WebcardioService.startNotification(handoverView.getContext(), false, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Code 0 shows success, code 10 is ignored, and any other code shows the error.
                switch (resultCode) {
                    case 0:
                        handoverView.showHandoverSuccess();
                        break;
                    case 10:
                        break;
                    default:
                        handoverView.showHandoverError();
                        break;
                }
            }
        });
    }



}
