package com.lantavio.webcardio.plotting;

import android.widget.CompoundButton;

/**
 * Listens tho the changes made for the invert colors toggle switch.
 */
public class InvertColorsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    /*Reference to chart view*/
    final ECGPlottingView plotting;

    public InvertColorsCheckedListener(ECGPlottingView plotting) {
        this.plotting = plotting;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        plotting.setGraphClickable(false);
        plotting.invertColors = isChecked;
        // Backgrounds are repainted first, and updateDomainAxes then redraws every plot. Controls
        // stay disabled meanwhile.
        plotting.applyColorScheme();
        plotting.updateDomainAxes();
        plotting.setGraphClickable(true);
    }
}
