package com.lantavio.webcardio.plotting;

/**
 * Listens to the lead III switch; lead III is drawn on plot C.
 */
public class LeadIIISwitchListener extends PlotCCheckedListener {

    public LeadIIISwitchListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
