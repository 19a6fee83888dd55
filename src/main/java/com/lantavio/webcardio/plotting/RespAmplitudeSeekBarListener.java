package com.lantavio.webcardio.plotting;

/**
 * Listens to the respiration amplitude seek bar: respiration range gain (at least 1).
 */
public class RespAmplitudeSeekBarListener extends RespGainSeekBarListener {

    public RespAmplitudeSeekBarListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
