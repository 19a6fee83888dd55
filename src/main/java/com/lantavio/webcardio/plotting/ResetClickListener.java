/*
 * Restores default plot settings on click: 1 mV range, gain 1, a 2 s sweep, respiration and D, E,
 * F charts off, B and C on where their patch channel is active, then closes the settings popup.
 */
package com.lantavio.webcardio.plotting;

import android.view.View;

import com.lantavio.webcardio.common.utils.PatchConfig;

/**
 * Listens tho the changes made for the reset button click.
 */
public class ResetClickListener implements View.OnClickListener {
    /*Reference to chart view*/
    final ECGPlottingView plotting;

    public ResetClickListener(ECGPlottingView plotting) {
        this.plotting = plotting;
    }

    @Override
    public void onClick(View v) {
        plotting.setGraphClickable(false);
        //Reset all ecg config values to default.
        plotting.rangeMv = 1;
        plotting.respRangeGain = 1;
        plotting.domainSeconds = 2;
        // Seek bar progress is zero-based, so 2 s is position 1 and 1 mV is position 0.
        plotting.domainSeekBar.setProgress(plotting.domainSeconds - 1);
        plotting.domainLabel.setText(plotting.context.getString(R.string.sec, plotting.domainSeconds));
        plotting.rangeLabel.setText(plotting.context.getString(R.string.mv, plotting.rangeMv));
        plotting.rangeSeekBar.setProgress(plotting.rangeMv - 1);
        plotting.updateRangeAxes();
        // Needs packetSize from the first data callback; before that packetSize is 0 and the
        // window becomes 0 samples.
        plotting.resizeWindow(plotting.packetSize * 10 * plotting.domainSeconds);
        plotting.updateDomainAxes();
        // This may fire PlotACheckedListener, which clears respEnabled; the assignment below also
        // covers a switch that was already off.
        plotting.plotASwitch.setChecked(false);
        plotting.respEnabled = false;
        plotting.plotCEnabled = true;
        plotting.plotBEnabled = true;
        if (PatchConfig.activeCh0 && plotting.plotBEnabled) {
            plotting.plotB.setVisibility(View.VISIBLE);
            plotting.plotBSwitch.setChecked(true);
        } else {
            plotting.plotB.setVisibility(View.GONE);
            // An inactive channel's switch is hidden along with its chart, so it is no longer
            // offered in the popup.
            plotting.plotBSwitch.setVisibility(View.GONE);
        }
        if (PatchConfig.activeCh1 && plotting.plotCEnabled) {
            plotting.plotC.setVisibility(View.VISIBLE);
            plotting.plotCSwitch.setChecked(true);
        } else {
            plotting.plotC.setVisibility(View.GONE);
            plotting.plotCSwitch.setVisibility(View.GONE);
        }
        plotting.plotA.setVisibility(View.GONE);
        plotting.plotD.setVisibility(View.GONE);
        plotting.plotE.setVisibility(View.GONE);
        plotting.plotF.setVisibility(View.GONE);
        // Turning the D, E and F switches off lets their listeners hide the charts; the flags are
        // then cleared whether or not a listener fired.
        plotting.plotESwitch.setChecked(false);
        plotting.plotDSwitch.setChecked(false);
        plotting.plotFSwitch.setChecked(false);
        plotting.plotFEnabled = false;
        plotting.plotDEnabled = false;
        plotting.plotEEnabled = false;
        plotting.setGraphClickable(true);
        plotting.settingsPopup.dismiss();

    }
}
