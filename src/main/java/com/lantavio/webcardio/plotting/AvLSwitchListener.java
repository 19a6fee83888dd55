package com.lantavio.webcardio.plotting;

/**
 * Listens to the aVL switch; aVL is drawn on plot E.
 */
public class AvLSwitchListener extends PlotECheckedListener {

    public AvLSwitchListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
