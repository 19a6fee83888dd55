/*
 * Drives ECGPlottingActivity in live mode. Setup sets the PatchConfig channel fields, builds the
 * activity, takes the first child of its ECG container as the ECGPlottingView, and registers
 * receivers through PlottingManager. Packets are then pushed straight into PlottingManager's
 * receivers, as the service would, and the tests read back the plotted series and the controls'
 * effects. PatchConfig, PlottingManager, FindPatchConnection and FindPatchSocket are process-wide
 * statics, so tearDown and the auto-start test's finally block put back what each test changed.
 * The auto-start test turns live mode off and walks the patch search and registration publish
 * through to the procedure start.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lantavio.stubs.patch.StandInPatch;
import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PubSubService;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.patch.FindPatchConnection;
import com.lantavio.webcardio.patch.socket.FindPatchSocket;
import com.lantavio.webcardio.plotting.ECGPlottingView;
import com.lantavio.webcardio.plotting.PlotDataReceiver;
import com.lantavio.webcardio.plotting.PlottingManager;
import com.lantavio.webcardion.network.api.model.RegDeviceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSeekBar;

import java.net.InetAddress;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadow.api.Shadow.extract;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live ECG screen: the stand-in patch's packets, as the service hands them to the plotting
 * manager, drawn on the lead plots; and the controls popup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ECGPlottingActivityTest {

    /**
     * One patch object supplies both the data packets and the discovery broadcast used below.
     */
    private final StandInPatch patch = new StandInPatch(0);
    private ActivityController<ECGPlottingActivity> controller;
    private ECGPlottingView view;

    @Before
    public void setUp() {
        // Both channels are switched on before the activity is built; tearDown switches them off
        // again.
        PatchConfig.activeCh0 = PatchConfig.activeCh1 = true;
        PatchConfig.channelFrequency = 12;
        PatchConfig.timeDiff = 1000;
        // Live mode: the screen does not listen for broadcasts.
        AppUtils.setLiveEcgModeEnabled(RuntimeEnvironment.getApplication(), true);
        controller = Robolectric.buildActivity(ECGPlottingActivity.class).setup();
        // The plotting view is the first child of the ECG container, and the tests read its
        // series, plots and controls directly.
        view = (ECGPlottingView) ((LinearLayout) controller.get().findViewById(R.id.ecgContainerLayout)).getChildAt(0);
        // The service connects to the patch.
        PlottingManager.getInstance().notifyReceivers();
    }

    @After
    public void tearDown() {
        // Runs the activity through pause, stop and destroy before resetting the shared channel
        // flags, so no later test inherits a live screen or active channels.
        controller.pause().stop().destroy();
        PatchConfig.activeCh0 = PatchConfig.activeCh1 = false;
    }

    /** As the service does with each live packet. */
    private static void deliver(byte[] packet) {
        PlottingManager manager = PlottingManager.getInstance();
        // Iterates while holding the receivers list's monitor, so code that changes the list under
        // the same lock cannot alter it mid-delivery.
        synchronized (manager.receivers) {
            for (PlotDataReceiver receiver : manager.receivers) {
                receiver.onDataReceived(packet);
            }
        }
    }

    @Test
    public void livePacketsAreDrawnOnLeadsIIAndIII() throws Exception {
        // Delivers packets 0, 1 and 2 in order.
        for (int k = 0; k < 3; k++) {
            deliver(patch.packet(k));
        }
        // The refresh timer moves 16 samples a tick into the plotted series.
        ScreenTestSupport.idleUntil(() -> view.seriesB.size() >= 300 && view.seriesC.size() >= 300);
        // Takes the highest y value in the lead II series, skipping null entries; a peak above 300
        // shows that the QRS part of the packets reached the plot.
        int peak = 0;
        for (int i = 0; i < view.seriesB.size(); i++) {
            Number y = view.seriesB.getY(i);
            if (y != null) peak = Math.max(peak, y.intValue());
        }
        assertTrue("QRS peak " + peak, peak > 300);
        // Leads II and III map to plotB and plotC, and both must be visible with the two channels
        // active.
        assertEquals(View.VISIBLE, view.plotB.getVisibility());
        assertEquals(View.VISIBLE, view.plotC.getVisibility());
    }

    @Test
    public void autoStartWaitsForThePatientRegistrationThenStartsTheProcedure() {
        // With live mode off, the screen starts its own patch search and waits for registration
        // before starting the procedure.
        AppUtils.setLiveEcgModeEnabled(RuntimeEnvironment.getApplication(), false);
        // The screen's patch search listens on any free port of this machine.
        FindPatchSocket.port = 0;
        ActivityController<ECGPlottingActivity> auto = Robolectric.buildActivity(ECGPlottingActivity.class).setup();
        ECGPlottingActivity ecg = auto.get();
        try {
            // Half an hour of idling with no patch found must not close the screen; the broadcast
            // is then parsed as if it came from the loopback address.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
            FindPatchConnection.getInstance().onPacketReceived(new BroadcastData().parseBroadcast(patch.broadcast(), InetAddress.getLoopbackAddress()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Finding the patch alone does not finish the screen; it keeps waiting for
            // registration.
            assertFalse(ecg.isFinishing());

            // Clears services started earlier so the next started service is the one triggered by
            // the publish below.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            // Publishing a RegDeviceResponse makes the screen start the service with
            // ACTION_START_PROCEDURE and finish with RESULT_OK.
            PubSubService.publish(new PubSubService.Publisher<>(RegDeviceResponse.class));
            assertEquals("com.lantavio.webcardio.ACTION_START_PROCEDURE",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
            assertEquals(Activity.RESULT_OK, shadowOf(ecg).getResultCode());
            assertTrue(ecg.isFinishing());
        } finally {
            auto.pause().stop().destroy();
            // Stops and drops the singleton patch search and restores port 5001, so later tests
            // get a fresh search on the usual port.
            FindPatchConnection.getInstance().running = false;
            FindPatchConnection.instance = null;
            FindPatchSocket.port = 5001;
        }
    }

    @Test
    public void controlsChangeThePlotsAndResetRestoresThem() throws Exception {
        // One packet gives the view data before the controls are opened.
        deliver(patch.packet(0));
        // The chart menu item opens the settings popup.
        shadowOf(controller.get()).clickMenuItem(R.id.chart);
        assertTrue(view.settingsPopup.isShowing());

        // Each switch takes effect as soon as it changes: lead II is hidden, plotASwitch turns on
        // respiration, and colours are inverted.
        view.plotBSwitch.setChecked(false);
        view.plotASwitch.setChecked(true);
        view.invertColorsSwitch.setChecked(true);
        assertEquals(View.GONE, view.plotB.getVisibility());
        assertTrue(view.respEnabled);
        assertTrue(view.invertColors);
        // setProgress alone does not change the window, so the stop-tracking callback is invoked
        // by hand; progress 4 then reads as a 5-second domain.
        view.domainSeekBar.setProgress(4);
        SeekBar.OnSeekBarChangeListener time = ((ShadowSeekBar) extract(view.domainSeekBar)).getOnSeekBarChangeListener();
        time.onStopTrackingTouch(view.domainSeekBar);
        assertEquals(5, view.domainSeconds);
        // The x range is recalculated for the new window: 24 × 10 × 5 = 1200.
        view.plotC.calculateMinMaxVals();
        assertEquals(24 * 10 * 5, view.plotC.getCalculatedMaxX().intValue());

        // Reset closes the popup and restores the defaults: respiration off, lead II visible again
        // and a 2-second window.
        view.resetButton.performClick();
        assertFalse(view.settingsPopup.isShowing());
        assertFalse(view.plotASwitch.isChecked());
        assertFalse(view.respEnabled);
        assertEquals(View.VISIBLE, view.plotB.getVisibility());
        assertEquals(2, view.domainSeconds);
    }
}
