package com.lantavio.webcardio.plotting;

import java.io.Serializable;

/**
 * Plot settings kept across a recreation of the ECG screen (see ECGPlottingView.getEcgConfig).
 */
public class ECGConfig implements Serializable {
    public boolean invertColors;
    public int domainSeconds;
    public int rangeMv;
    public boolean plotBEnabled;
    public boolean plotCEnabled;
}
