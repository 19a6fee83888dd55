package com.lantavio.webcardio.plotting;

/**
 * Listens to the log check box, which changes nothing on the plots.
 */
public class LogCheckBoxListener extends NoOpCheckedListener {

    public LogCheckBoxListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
