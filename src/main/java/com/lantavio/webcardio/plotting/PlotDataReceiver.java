package com.lantavio.webcardio.plotting;

/**
 * Gets the live packets and the connection state to plot, once registered with PlottingManager.
 */
public abstract class PlotDataReceiver {

    /**
     * @param buffer a live packet as it came from the patch.
     */
    public abstract void onDataReceived(byte[] buffer);

    public abstract void onPlottingStateChanged(boolean isConnected);
}
