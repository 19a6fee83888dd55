package com.lantavio.webcardio.plotting;

import android.widget.CompoundButton;

/**
 * Listens tho the changes made for the plot b visibility toggle switch.
 */
public class PlotBCheckedListener implements CompoundButton.OnCheckedChangeListener {
        /*Reference to chart view*/
    final ECGPlottingView plotting;

    public PlotBCheckedListener(ECGPlottingView plotting) {
        this.plotting = plotting;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Hiding B only skips redraws. Its series and cursor keep advancing every tick.
        plotting.plotBEnabled = plotting.setPlotVisible(isChecked,plotting.plotB);
    }
}
