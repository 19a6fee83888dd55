package com.lantavio.webcardio.plotting;

import android.widget.CompoundButton;

/**
 * Checked change listener that does nothing.
 */
public class NoOpCheckedListener implements CompoundButton.OnCheckedChangeListener {
        /*Reference to chart view*/
    final ECGPlottingView plotting;

    public NoOpCheckedListener(ECGPlottingView plotting) {
        this.plotting = plotting;
    }

    /**
     * Ignores every change. The view reference is stored but never read.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
