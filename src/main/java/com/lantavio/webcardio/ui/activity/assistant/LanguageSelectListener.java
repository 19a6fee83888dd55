/*
 * Stores the tapped row's language code on the activity. A row index past the end of the list
 * leaves the previous choice as it is.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.content.DialogInterface;

import java.util.ArrayList;

class LanguageSelectListener implements DialogInterface.OnClickListener {
    PatientInfoActivity activity;

    ArrayList<String> items;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (items.size() > i)
            activity.selectedLanguage = items.get(i);
    }
}
