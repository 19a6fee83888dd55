package com.lantavio.webcardio.plotting;

/**
 * Listens to the reset button: restores the default plot settings and closes the controls.
 */
public class ResetViewClickListener extends ResetClickListener {

    public ResetViewClickListener(ECGPlottingView plotting) {
        super(plotting);
    }
}
