/*
 * Declares the patch connection screen's calls: starting or cancelling a device connect, querying
 * progress, device id and status, and turning off the patch.
 */
package com.lantavio.webcardio.presenter;

/**
 * Presenter for connecting to the patch.
 */
public interface PatchConnectPresenter {

    void setView(Object view);

    boolean isPatchConnectInProgress();

    String getDeviceId();

    int getPatchStatus();

    boolean startDeviceConnect(String deviceId);

    void cancelConnection();

    void turnOffPatch();
}
