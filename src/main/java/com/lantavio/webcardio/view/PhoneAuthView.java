package com.lantavio.webcardio.view;

import android.app.Activity;

/**
 * Does not extend BaseDataView; errors arrive as an int type plus a message.
 */
public interface PhoneAuthView {
    void showAuthError(int errorType, String errorMessage);

    Activity getActivity();
}
