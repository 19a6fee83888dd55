package com.lantavio.webcardio.plotting;

import android.widget.CompoundButton;

/**
 * Listens tho the changes made for the plot e visibility toggle switch.
 */
public class PlotECheckedListener implements CompoundButton.OnCheckedChangeListener {
        /*Reference to chart view*/
    final ECGPlottingView plotting;

    public PlotECheckedListener(ECGPlottingView plotting) {
        this.plotting = plotting;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Disabling E stops both queueing and plotting of its samples until the switch is turned
        // back on.
        plotting.plotEEnabled = plotting.setPlotVisible(isChecked,plotting.plotE);
    }
}
