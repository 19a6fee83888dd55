package com.lantavio.webcardio.view;

import android.app.Activity;

/**
 * Does not extend BaseDataView; each outcome arrives as a status code plus a message.
 */
public interface PhoneAuthView {
    void showAuthStatus(int status, String message);

    Activity getActivity();
}
