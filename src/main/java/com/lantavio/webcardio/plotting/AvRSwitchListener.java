package com.lantavio.webcardio.plotting;

/**
 * Listens to the aVR switch; aVR is drawn on plot D.
 */
public class AvRSwitchListener extends PlotDCheckedListener {

    public AvRSwitchListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
