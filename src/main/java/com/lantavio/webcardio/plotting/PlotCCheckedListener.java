package com.lantavio.webcardio.plotting;

import android.widget.CompoundButton;

/**
 * Listens tho the changes made for the plot c visibility toggle switch.
 */
public class PlotCCheckedListener implements CompoundButton.OnCheckedChangeListener {
    /*Reference to chart view*/
    final ECGPlottingView plotting;

    public PlotCCheckedListener(ECGPlottingView plotting) {
        this.plotting = plotting;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps plotCEnabled equal to the switch. Hiding C only skips redraws, and its series
        // keeps filling every tick.
        plotting.plotCEnabled = plotting.setPlotVisible(isChecked,plotting.plotC);
    }
}
