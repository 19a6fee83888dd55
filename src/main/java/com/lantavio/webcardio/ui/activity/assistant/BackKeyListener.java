/*
 * Dialog key listener that closes the activity's language dialog on Back and reports every key
 * event, Back or not, as handled.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    PatientInfoActivity activity;

    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_BACK)
            activity.dismissDialog();
        return true;
    }
}
