/*
 * Keeps the respiration gain slider at 1 or above and, on release, applies the chosen gain to the
 * respiration chart's range at 150 units per step and updates its label.
 */
package com.lantavio.webcardio.plotting;

import android.widget.SeekBar;

/**
 * Listens tho the changes made for the resp gain seek bar in the popup window.
 */
public class RespGainSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    /*Reference to chart view*/
    final ECGPlottingView plotting;
    int progress;

    public RespGainSeekBarListener(ECGPlottingView plotting) {
        this.plotting = plotting;
        progress = 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(progress > 0)
        this.progress = progress;
        else{
            // Progress 0 is pushed back to 1; setProgress calls this method again with 1, which is
            // then stored.
            plotting.respGainSeekBar.setProgress(1);
            this.progress = 1;
            return;
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        plotting.respRangeGain = progress;
        plotting.respGainLabel.setText(plotting.context.getString(R.string.mv, plotting.respRangeGain));
        // Gain 3 gives fixed bounds of ±450 units, with a label every 3 ticks.
        ECGPlottingView.setRangeAxis(plotting.respPlot, 150, plotting.respRangeGain);
    }
}
