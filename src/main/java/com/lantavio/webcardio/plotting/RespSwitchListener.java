package com.lantavio.webcardio.plotting;

/**
 * Listens to the respiration switch: shows or hides the respiration plot and its amplitude row.
 */
public class RespSwitchListener extends PlotVisibilityCheckedListener {

    public RespSwitchListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
