/*
 * Turns the domain slider's released position into seconds shown on the ECG charts, then resizes
 * the sweep window and reapplies the domain axes while the settings controls are locked.
 */
package com.lantavio.webcardio.plotting;

import android.widget.SeekBar;

/**
 * Listens tho the changes made for the domain seek bar in the popup window.
 */
public class DomainSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    /*Reference to chart view*/
    final ECGPlottingView plotting;
    /**
     * Last reported slider position; nothing changes until the thumb is released.
     */
    int progress;

    public DomainSeekBarListener(ECGPlottingView plotting) {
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
        // Progress starts at 0, which maps to 1 second.
        plotting.domainSeconds = progress + 1;

        plotting.domainLabel.setText(plotting.context.getString(R.string.sec, plotting.domainSeconds));

        // A second is packetSize * 10 samples: packetSize 25 and progress 3 give 250 * 4 = 1000
        // samples.
        int windowSize = (plotting.packetSize * 10) * (progress + 1);
        plotting.resizeWindow(windowSize);
        plotting.updateDomainAxes();
        plotting.setGraphClickable(true);
    }
}
