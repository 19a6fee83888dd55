/*
 * Declares the patch status screen's calls: connecting, updating the UI from a status code and
 * Bundle, the patch id, the FCM token, and confirming an extended duration.
 */
package com.lantavio.webcardio.presenter;

import android.os.Bundle;

/**
 * Presenter of the patch status screen (PatchStatusActivity).
 */
public interface PatchStatusPresenter {
    void setView(Object view);

    void connectPatch();

    void updatePatchStatusUI(int status, Bundle resultData);

    String getPatchId();

    void updateFcmToken();

    void confirmExtendedDuration();
}
