package com.lantavio.webcardio.plotting;

import android.widget.CompoundButton;

/**
 * Listens tho the changes made for the plot d visibility toggle switch.
 */
public class PlotDCheckedListener implements CompoundButton.OnCheckedChangeListener {
        /*Reference to chart view*/
    final ECGPlottingView plotting;

    public PlotDCheckedListener(ECGPlottingView plotting) {
        this.plotting = plotting;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Disabling D stops both queueing and plotting of its samples until the switch is turned
        // back on.
        plotting.plotDEnabled = plotting.setPlotVisible(isChecked,plotting.plotD);
    }
}
