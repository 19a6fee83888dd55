package com.lantavio.webcardio.plotting;

import android.widget.CompoundButton;

/**
 * Listens tho the changes made for the plot f visibility toggle switch.
 */
public class PlotFCheckedListener implements CompoundButton.OnCheckedChangeListener {
        /*Reference to chart view*/
    final ECGPlottingView plotting;

    public PlotFCheckedListener(ECGPlottingView plotting) {
        this.plotting = plotting;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Disabling F stops both queueing and plotting of its samples until the switch is turned
        // back on.
        plotting.plotFEnabled = plotting.setPlotVisible(isChecked,plotting.plotF);
    }
}
