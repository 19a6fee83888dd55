/*
 * Holds the range slider's position while dragging and, on release, sets the mV half-height of all
 * six ECG charts, updates the label and reapplies the range axes with the controls locked.
 */
package com.lantavio.webcardio.plotting;

import android.widget.SeekBar;

/**
 * Listens tho the changes made for the range seek bar in the popup window.
 */
public class RangeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    /*Reference to chart view*/
    final ECGPlottingView plotting;
    int progress;

    public RangeSeekBarListener(ECGPlottingView plotting) {
        this.plotting = plotting;
        progress = 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;

    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        plotting.setGraphClickable(false);
        // Progress 0 maps to 1 mV; progress 2 gives 3 mV, or ±555 units at 185 per mV.
        plotting.rangeMv = progress + 1;
        plotting.rangeLabel.setText(plotting.context.getString(R.string.mv, plotting.rangeMv));
        plotting.updateRangeAxes();
        plotting.setGraphClickable(true);
    }
}
