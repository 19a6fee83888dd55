package com.lantavio.webcardio.plotting;

/**
 * Listens to the amplitude seek bar: range in mV (progress + 1).
 */
public class AmplitudeSeekBarListener extends RangeSeekBarListener {

    public AmplitudeSeekBarListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
