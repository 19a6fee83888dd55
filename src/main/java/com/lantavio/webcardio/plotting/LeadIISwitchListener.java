package com.lantavio.webcardio.plotting;

/**
 * Listens to the lead II switch; lead II is drawn on plot B.
 */
public class LeadIISwitchListener extends PlotBCheckedListener {

    public LeadIISwitchListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
