package com.lantavio.webcardio.plotting;

/**
 * Listens to the time seek bar: visible seconds (progress + 1).
 */
public class TimeSeekBarListener extends DomainSeekBarListener {

    public TimeSeekBarListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
