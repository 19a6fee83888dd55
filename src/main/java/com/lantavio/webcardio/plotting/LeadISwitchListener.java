package com.lantavio.webcardio.plotting;

/**
 * Listens to the lead I switch; lead I (lead II - lead III) is drawn on plot A.
 */
public class LeadISwitchListener extends PlotACheckedListener {

    public LeadISwitchListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
