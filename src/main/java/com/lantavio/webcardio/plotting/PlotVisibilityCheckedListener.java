/*
 * Shows or hides the respiration chart and the plot container together from the master visibility
 * switch and records the result in plotsShown.
 */
package com.lantavio.webcardio.plotting;

import android.view.View;
import android.widget.CompoundButton;

/**
 * listens to the change in visibility toggle switch.
 */
public class PlotVisibilityCheckedListener implements CompoundButton.OnCheckedChangeListener {
    /*Reference to chart view*/
    final ECGPlottingView plotting;

    public PlotVisibilityCheckedListener(ECGPlottingView plotting) {
        this.plotting = plotting;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the switch itself rather than isChecked; setChecked to the state it already has
        // fires no second callback.
        if (!plotting.plotVisibilitySwitch.isChecked()) {
            plotting.plotsShown = false;
            plotting.respPlot.setVisibility(View.GONE);
            plotting.plotContainer.setVisibility(View.GONE);
            plotting.plotVisibilitySwitch.setChecked(false);
        } else {
            plotting.plotsShown = true;
            plotting.respPlot.setVisibility(View.VISIBLE);
            plotting.plotContainer.setVisibility(View.VISIBLE);
            plotting.plotVisibilitySwitch.setChecked(true);
        }
    }
}
