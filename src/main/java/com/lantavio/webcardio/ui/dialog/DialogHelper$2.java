package com.lantavio.webcardio.ui.dialog;

import android.content.DialogInterface;

/**
 * Behaves the same as CancelDialogListener: cancels the dialog on click.
 */
final class CancelDialogListenerSecond implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
