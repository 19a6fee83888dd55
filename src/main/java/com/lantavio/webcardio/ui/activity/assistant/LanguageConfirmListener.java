/*
 * Confirm button handler for the language dialog. It falls back to the first listed code when none
 * was picked, closes the dialog, then clicks Next again.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;

class LanguageConfirmListener implements DialogInterface.OnClickListener {
    PatientInfoActivity activity;

    ArrayList<String> items;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (TextUtils.isEmpty(activity.selectedLanguage))
            if (!items.isEmpty())
                activity.selectedLanguage = items.get(0);
        activity.dismissDialog();
        activity.nextButton.callOnClick();
    }
}
