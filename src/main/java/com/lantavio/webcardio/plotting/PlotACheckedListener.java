package com.lantavio.webcardio.plotting;

import android.widget.CompoundButton;

/**
 * Listens tho the changes made for the plot a visibility toggle switch.
 */
public class PlotACheckedListener implements CompoundButton.OnCheckedChangeListener {
        /*Reference to chart view*/
    final ECGPlottingView plotting;

    public PlotACheckedListener(ECGPlottingView plotting) {
        this.plotting = plotting;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // respEnabled gates both queueing and drawing of respiration samples, which appear on
        // plotA.
        plotting.respEnabled = plotting.setPlotVisible(isChecked, plotting.plotA);
    }
}
