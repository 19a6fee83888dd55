package com.lantavio.webcardio.ui.dialog;

import android.content.DialogInterface;

/**
 * Click listener that only cancels the dialog it was attached to.
 */
final class CancelDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
