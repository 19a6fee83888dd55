package com.lantavio.webcardio.plotting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands the live packets and connection changes from the service to the registered plots.
 */
public class PlottingManager {

    public static final String TAG = PlottingManager.class.getSimpleName();

    private static final PlottingManager instance = new PlottingManager();

    /**
     * The service iterates this list on its threads inside synchronized (receivers); add and
     * remove take the same lock.
     */
    public final List<PlotDataReceiver> receivers = Collections.synchronizedList(new ArrayList<PlotDataReceiver>());

    private PlottingManager() {
    }

    public static PlottingManager getInstance() {
        return instance;
    }

    /**
     * Tells every receiver that the patch is connected and streaming starts.
     */
    public void notifyReceivers() {
        synchronized (receivers) {
            for (PlotDataReceiver receiver : receivers) {
                receiver.onPlottingStateChanged(true);
            }
        }
    }
}
