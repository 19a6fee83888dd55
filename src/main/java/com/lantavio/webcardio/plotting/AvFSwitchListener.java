package com.lantavio.webcardio.plotting;

/**
 * Listens to the aVF switch; aVF is drawn on plot F.
 */
public class AvFSwitchListener extends PlotFCheckedListener {

    public AvFSwitchListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
