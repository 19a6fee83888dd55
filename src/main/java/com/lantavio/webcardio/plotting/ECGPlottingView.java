/*
 * Stacks androidplot XY charts that draw two ECG channels, a respiration trace and three derived
 * channels as sweeps wrapping back to x = 0. setData drops short packets, queues gap markers on a
 * timestamp jump and passes newer packets to native code; decoded arrays arrive through
 * dataFromJni and queueSamples fans them into one deque per chart. The first such call sizes the
 * sweep from the patch sample rate and starts a static timer that every 65 ms moves a batch from
 * each deque into its series and trims old points. Settings listeners drive window, range, colours
 * and visibility through public members.
 */
package com.lantavio.webcardio.plotting;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.logger.Log;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Composite view that contains the plotting widgets. Provides interface to
 * setup plotting interface, transfer data obtained from core and to setup
 * the data series.
 */
public class ECGPlottingView extends ScrollView {

    /*Log tag*/
    private static final String logTag = ECGPlottingView.class.getSimpleName();

    /*Layout to hold the plotting view*/
    LinearLayout rootLayout;

    /*Layout shown and hidden together with the respiration plot*/
    public LinearLayout plotContainer;

    /*Plotting widgets*/
    XYPlot respPlot, plotA, plotD, plotE, plotF;
    /**
     * Public so the channel listeners and ResetClickListener can show, hide and test these charts
     * directly.
     */
    public XYPlot plotB, plotC;

    /**
     * Holds setting items.
     * Provides interface to control the plot view
     * switch states.
     */
    public PopupWindow settingsPopup;

    /*Button that resets the plot settings*/
    public Button resetButton;

    /**
     * Preview scaling text view.
     * shows scaled Y values for the range slider
     */
    public TextView rangeLabel;

    /**
     * Range slider, in mVolts.
     */
    public SeekBar rangeSeekBar;

    /**
     * preview scaling text view,
     * shows scaled X values for domain slider
     */
    public TextView domainLabel;

    /**
     * Domain slider, provides values in seconds
     * (Number of blocks to be plotted in the plotting
     * view)
     */
    public SeekBar domainSeekBar;

    /*Text view showing the respiration range gain*/
    public TextView respGainLabel;

    /*Slider for the respiration range gain*/
    public SeekBar respGainSeekBar;

    /**
     * Switches to toggle the plots and the color scheme.
     */
    public SwitchCompat plotVisibilitySwitch, invertColorsSwitch, plotASwitch, plotBSwitch, plotCSwitch,
            plotDSwitch, plotESwitch,plotFSwitch;

    /**
     * Option to invert colors of the plot
     */
    public boolean invertColors = false;

    /**
     * Stores all the Y-values to be plotted.
     */
    SimpleXYSeries respSeries = null;
    public SimpleXYSeries seriesB = null, seriesC = null;
    SimpleXYSeries seriesD = null,seriesE = null ,
            seriesF = null;
    private SimpleXYSeries emptySeries = null;

    /**
     * Series formatter.
     */
    private LineAndPointFormatter seriesFormatter;

    public int sampleCounter = 0;

    /**
     * Holds the domain index of the next plotted sample.
     * resets to zero when window size is reached.
     */
    public int respIndex = 0, indexB = 0, indexC = 0, indexD = 0, indexE = 0, indexF = 0;

    /**
     * Number of Y-values to be plotted. produces
     * the desired Domain.
     */
    int windowSize = 720;

    /**
     * Packet size, derived from the patch sample rate.
     */
    int packetSize;
    /**
     * Number of samples plotted per timer tick.
     */
    int sampleRatio;
    /**
     * Not in use.
     */
    private int maxBufferSize = 11730;

    /**
     * Number of packets received since connecting.
     */
    public int packetCount = 0;

    private boolean timerRunning = true;

    /**
     * Set again by setConnected(true); the next data callback then recomputes packetSize,
     * windowSize, sampleRatio and domainTick and restarts the timer.
     */
    public boolean needsSetup = true;
    /**
     * Seconds across one sweep; the slider, reset and config paths keep windowSize at packetSize *
     * 10 * domainSeconds.
     */
    public int domainSeconds = 2;

    /**
     * Half-height of each ECG chart in mV; updateRangeAxes turns it into fixed bounds of ±185 *
     * rangeMv plot units, so 2 gives ±370.
     */
    public int rangeMv = 1;

    /**
     * Respiration gain, applied to respPlot by RespGainSeekBarListener at 150 units per step
     * rather than 185.
     */
    public int respRangeGain = 1;

    /**
     * Written by PlotVisibilityCheckedListener together with the visibility of respPlot and
     * plotContainer.
     */
    boolean plotsShown = false;

    /**
     * Gate read by the timer task and by setData; cleared by stopPlotting and on detach, set again
     * by the constructor and setConnected(true).
     */
    public boolean running;

    /**
     * When true, queueSamples fills respQueue and the timer plots it into respSeries, which is
     * attached to plotA.
     */
    public boolean respEnabled = false;
    /**
     * Only gates redrawing: seriesB is still filled and trimmed on every tick, so it is current
     * the moment the chart is shown again.
     */
    public boolean plotBEnabled = true;

    /**
     * As plotBEnabled, for plotC and seriesC.
     */
    public boolean plotCEnabled = true;

    /**
     * Unlike B and C, this gates queueing, series updates and redraws of the D trace together.
     */
    public boolean plotDEnabled = false;

    /**
     * As plotDEnabled, for the E trace.
     */
    public boolean plotEEnabled = false;

    /**
     * As plotDEnabled, for the F trace.
     */
    public boolean plotFEnabled = false;

    /*Device connection status*/
    private boolean connected;

    /**
     * Used by the listeners and by the axis label formats to load string resources.
     */
    public Context context;

    /**
     * Timestamp of the previous packet, compared in setData to find gaps and out-of-order packets;
     * setConnected(true) resets it to 0.
     */
    public long lastTimestamp = 0;
    /**
     * Static, so one timer is shared by every instance; startPlotTimer cancels whichever timer is
     * current before replacing it.
     */
    private static Timer refreshTimer;
    /**
     * Samples per one-second tick, recomputed as packetSize * 10 on setup; it is static, so the
     * value set by one instance is seen by all.
     */
    static private int domainTick = 240;
    static private int sampleBaseline = 3910;
    static private int pointsPerGroup = 29;
    static private int groupsPerFrame = 30;
    static private int frameCount = 31;
    static private int frameOffset = 32;

    static {
        // The native methods declared below can only be called once this library is loaded, so it
        // is done when the class is first initialised.
        System.loadLibrary("ndk1");

    }

    /**
     * Queues holding the samples that are yet to be plotted.
     */
    final LinkedBlockingDeque<Number> respQueue = new LinkedBlockingDeque<>();
    /**
     * queueB and queueC may also hold the gap marker 65536, added by setData or by a data callback
     * with value 1.
     */
    final LinkedBlockingDeque<Number> queueB = new LinkedBlockingDeque<>();
    final LinkedBlockingDeque<Number> queueC = new LinkedBlockingDeque<>();
    final LinkedBlockingDeque<Number> queueD = new LinkedBlockingDeque<>();
    final LinkedBlockingDeque<Number> queueE = new LinkedBlockingDeque<>();
    final LinkedBlockingDeque<Number> queueF = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<Number> pendingSamples = new LinkedBlockingDeque<>();

    /**
     * Inflates the plotting layout and sets up the plots.
     *
     * @param context of the view.
     */
    public ECGPlottingView(Context context) {
        // Passing a null attribute set means this view is built only in code, not from layout XML.
        super(context, null);

        this.context = context;
        // Starts true so setData accepts packets immediately after construction.
        running = true;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; it becomes this scroll view's single child at the end of the
        // constructor.
        View parent = inflater.inflate(R.layout.content_plotting, null);
        rootLayout = (LinearLayout) parent;
        rootLayout.setBackgroundColor(Color.WHITE);

        //Initialize the UI
        respPlot = parent.findViewById(R.id.dynamicXYPlotResp);
        // plotA carries respSeries, while respPlot is a separate chart that only the respiration
        // gain slider and visibility switch touch.
        plotA = parent.findViewById(R.id.dynamicXYPlot0);
        plotB = parent.findViewById(R.id.dynamicXYPlot1);
        plotC = parent.findViewById(R.id.dynamicXYPlot2);
        plotD = parent.findViewById(R.id.dynamicXYPlot3);
        plotE = parent.findViewById(R.id.dynamicXYPlot4);
        plotF = parent.findViewById(R.id.dynamicXYPlot5);

        //Hide the unnecessary plots
        plotA.setVisibility(View.GONE);
        // Channels marked inactive in PatchConfig start hidden; plotA, D, E and F start hidden
        // whatever the config.
        if(!PatchConfig.activeCh0)
            plotB.setVisibility(View.GONE);
        if(!PatchConfig.activeCh1)
            plotC.setVisibility(View.GONE);
        plotD.setVisibility(View.GONE);
        plotE.setVisibility(View.GONE);
        plotF.setVisibility(View.GONE);

        // One series per chart; each timer tick appends to the tail and trims from the head.
        respSeries = new SimpleXYSeries("");
        seriesB = new SimpleXYSeries("");
        seriesC = new SimpleXYSeries("");
        seriesD = new SimpleXYSeries("");
        seriesE = new SimpleXYSeries("");
        seriesF = new SimpleXYSeries("");

        emptySeries = new SimpleXYSeries("");
        // One formatter shared by all six charts, so a change to its paint alters every trace at
        // once.
        seriesFormatter = new LineAndPointFormatter(Color.rgb(9, 169, 31), null, null, null);
        seriesFormatter.getLinePaint().setStrokeWidth(2);
        rootLayout.setBackgroundColor(Color.WHITE);

        //Initialize domain and range axes
        setupPlot(plotA, respSeries);
        // setupPlot reads windowSize, still 720 here, and domainTick; the first data callback
        // replaces both and reapplies the domain axes.
        setupPlot(plotB, seriesB);
        setupPlot(plotC, seriesC);
        setupPlot(plotD, seriesD);
        setupPlot(plotE, seriesE);
        setupPlot(plotF, seriesF);
        this.addView(parent);

        // Native setup gets 0 for both threshold parameters and PatchConfig.timeDiff as the
        // interval, before any packet can reach receivePacket.
        initialize(0, 0, PatchConfig.timeDiff);
        resetLastPacketTimestamp();

    }

    /**
     * Colours the plot, its graph widget and the grid area alike, then invalidates so the change
     * shows without waiting for new data.
     */
    private static void setPlotBackground(XYPlot plot, int bgColor) {
        plot.setBackgroundColor(bgColor);
        plot.getGraphWidget().getBackgroundPaint().setColor(bgColor);
        plot.getGraphWidget().getGridBackgroundPaint().setColor(bgColor);
        plot.invalidate();
    }

    /**
     * Cancelling any earlier timer first keeps a single task draining the deques; two tasks would
     * split the samples between them.
     */
    private void startPlotTimer() {
        if (ECGPlottingView.refreshTimer != null) {
            ECGPlottingView.refreshTimer.cancel();
        }
        ECGPlottingView.refreshTimer = new Timer();
        // java.util.Timer runs this on its own thread with no delay and a 65 ms period;
        // sampleRatio 16 per tick is about 246 samples a second, close to a 250 Hz input.
        ECGPlottingView.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    try {
                        if (respEnabled) {
                            //Plot the next batch of points.
                            for (int i = 0; i < sampleRatio; i++) {
                                //Reset the index if window size is reached
                                if (respIndex == windowSize) {
                                    // A null point breaks the line, so the new sweep starting at x
                                    // = 0 is not joined to the end of the previous one.
                                    respSeries.addLast(null, null);
                                    respIndex = 0;
                                }
                                // pollFirst returns null on an empty deque, so a tick that outruns
                                // the input plots a gap instead of blocking the timer thread.
                                respSeries.addLast(respIndex, respQueue.pollFirst());
                                respIndex++;
                            }
                            //Redraw the plot.
                            plotA.redraw();
                            //Remove first element when array size is more than the visible Y values
                            if (respSeries.size() > windowSize - packetSize) {
                                // Trimming to windowSize - packetSize points leaves a blank
                                // stretch ahead of the sweep: with windowSize 500 and packetSize
                                // 25, a series of 490 points loses 15 and keeps 475.
                                for (int i = (respSeries.size() + packetSize) - windowSize; i > 0; i--) {
                                    respSeries.removeFirst();
                                }
                            }
                        }

                        // Runs whether or not plotB is enabled, so queueB is drained every tick.
                        for (int i = 0; i < sampleRatio; i++) {
                            //Reset the index if window size is reached
                            if (indexB == windowSize) {
                                seriesB.addLast(null, null);
                                indexB = 0;
                            }
                            // Objects.equals compares the boxed marker by value; an empty deque
                            // gives null, which is not the marker, so pollFirst then adds a null
                            // gap point.
                            if (!Objects.equals(queueB.peekFirst(), 65536)) {
                                seriesB.addLast(indexB, queueB.pollFirst());
                            } else {
                                //Gap marker: plot a break and drop the marker.
                                seriesB.addLast(indexB, null);
                                queueB.poll();
                            }
                            indexB++;
                        }

                        if (plotBEnabled) {
                            plotB.redraw();
                        }

                        if (seriesB.size() > windowSize - packetSize) {
                            for (int i = (seriesB.size() + packetSize) - windowSize; i > 0; i--) {
                                seriesB.removeFirst();
                            }
                        }

                        for (int i = 0; i < sampleRatio; i++) {
                            //Reset the index if window size is reached
                            if (indexC == windowSize) {
                                seriesC.addLast(null, null);
                                indexC = 0;
                            }

                            // poll on a deque takes from the head, the same as pollFirst.
                            if (!Objects.equals(queueC.peekFirst(), 65536)) {
                                seriesC.addLast(indexC, queueC.poll());
                            } else {
                                //Gap marker: plot a break and drop the marker.
                                seriesC.addLast(indexC, null);
                                queueC.poll();
                            }
                            indexC++;
                        }

                        if (plotCEnabled) {
                            plotC.redraw();
                        }

                        if (seriesC.size() > windowSize - packetSize) {
                            for (int i = (seriesC.size() + packetSize) - windowSize; i > 0; i--) {
                                seriesC.removeFirst();
                            }
                        }

                        // D, E and F advance only while enabled; their indexes keep their last
                        // value while off and resume from there.
                        if (plotDEnabled) {
                            for (int i = 0; i < sampleRatio; i++) {
                                //Reset the index if window size is reached
                                if (indexD == windowSize) {
                                    seriesD.addLast(null, null);
                                    indexD = 0;
                                }
                                // No marker check is needed here, since markers are only ever
                                // queued into B and C.
                                seriesD.addLast(indexD, queueD.poll());
                                indexD++;
                            }
                            plotD.redraw();
                            if (seriesD.size() > windowSize - packetSize) {
                                for (int i = (seriesD.size() + packetSize) - windowSize; i > 0; i--) {
                                    seriesD.removeFirst();
                                }
                            }
                        }

                        if (plotEEnabled) {
                            for (int i = 0; i < sampleRatio; i++) {
                                //Reset the index if window size is reached
                                if (indexE == windowSize) {
                                    seriesE.addLast(null, null);
                                    indexE = 0;
                                }

                                seriesE.addLast(indexE, queueE.poll());
                                indexE++;
                            }
                            plotE.redraw();
                            if (seriesE.size() > windowSize - packetSize) {
                                for (int i = (seriesE.size() + packetSize) - windowSize; i > 0; i--) {
                                    seriesE.removeFirst();
                                }
                            }
                        }

                        if (plotFEnabled) {
                            for (int i = 0; i < sampleRatio; i++) {
                                //Reset the index if window size is reached
                                if (indexF == windowSize) {
                                    seriesF.addLast(null, null);
                                    indexF = 0;
                                }

                                seriesF.addLast(indexF, queueF.poll());
                                indexF++;
                            }
                            plotF.redraw();
                            if (seriesF.size() > windowSize - packetSize) {
                                for (int i = (seriesF.size() + packetSize) - windowSize; i > 0; i--) {
                                    seriesF.removeFirst();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception thrown during a tick stops plotting and clears all deques;
                        // plotting resumes only after setConnected(true) and the next data
                        // callback restart the timer.
                        if (ECGPlottingView.refreshTimer != null && running) {
                            stopPlotting();
                        }
                    }
                }
            }
        }, 0, 65);

    }

    /**
     * Receives a status string from native code and does nothing with it.
     */
    public void heartFromJni(String status) {
    }

    /**
     * With both channels active, B takes the second array and C the first; otherwise the arrays
     * are swapped, so B takes the first and C the second.
     */
    public void dataFromJni(int frameCount, int value, int[] duData0, int[] duData1) {
        if (PatchConfig.activeCh0 && PatchConfig.activeCh1) {
            queueSamples(value, duData0, duData1);
        } else {
            queueSamples(value, duData1, duData0);
        }
    }

    /**
     * Fans one decoded callback out to the per-chart deques, deriving the respiration, D, E and F
     * values from the two arrays.
     */
    private void queueSamples(int value, int[] duData0, int[] duData1) {
        if (needsSetup) {
            // The domain keeps its seconds and the range its mV. At 2 s, for example, a sample rate
            // of 250 gives packetSize 25, windowSize 500, sampleRatio 16 and domainTick 250, which
            // is one domain tick per second.
            needsSetup = false;
            // Dividing the sample frequency by 10 makes one packetSize a tenth of a second of
            // samples.
            packetSize = (int) PatchUtils.getSampleFrequency(PatchConfig.channelFrequency) / 10;
            startPlotTimer();
            windowSize = packetSize * 10 * domainSeconds;
            // About two thirds of a packet per tick, truncated: a 500 Hz rate gives packetSize 50
            // and sampleRatio 33, or roughly 508 samples a second at 65 ms per tick.
            sampleRatio = packetSize * 2 / 3;
            // One second of samples per domain tick; the domain label format divides x values by
            // this to show whole seconds.
            domainTick = packetSize * 10;
            // Reapplies the domain boundaries and labels with the new windowSize on all six
            // charts.
            updateDomainAxes();
            Log.debug(logTag, "Packet Size :" + packetSize);
            Log.debug(logTag, "Window Size :" + windowSize);
            Log.debug(logTag, "Sample Ratio :" + sampleRatio);
            Log.debug(logTag, "Domain Tick :" + domainTick);
        }
        // A value of 1 ignores both arrays and queues one gap marker each on B and C.
        if (value == 1) {
            //Break connection
            queueB.offer(65536);
            queueC.offer(65536);
        } else {
            // Loops over duData1's length, so duData0 must be at least as long.
            for (int i = 0; i < duData1.length; i++) {
                if (respEnabled) {
                    // Equals duData1[i] - duData0[i]: 100 and 40 give -60.
                    respQueue.offer(-(duData0[i] - duData1[i]));
                }
                if (PatchConfig.activeCh0){
                    // B takes this method's duData1 and C its duData0, after any swap made in
                    // dataFromJni.
                    queueB.offer(duData1[i]);
                }
                if (PatchConfig.activeCh1) {
                    queueC.offer(duData0[i]);
                }
                if (plotDEnabled) {
                    // Equals duData0/2 - duData1 with integer halving: duData0 7 and duData1 2
                    // give 3 - 2 = 1.
                    queueD.offer(-(duData1[i] - (duData0[i] / 2)));
                }
                if (plotEEnabled) {
                    // Mirror of D: duData1/2 - duData0.
                    queueE.offer(-(duData0[i] - (duData1[i] / 2)));
                }
                if (plotFEnabled) {
                    // Integer mean truncated toward zero: 7 and 2 give 4.
                    queueF.offer((duData0[i] + duData1[i]) / 2);
                }
            }
        }
        if (restartTimerPending) {
            restartTimerPending = false;
            startPlotTimer();
        }
    }

    /**
     * Public flag; when set, the next queueSamples call restarts the plot timer and clears it.
     */
    public boolean restartTimerPending = false;

    /**
     * Call after changing windowSize or domainSeconds so every chart's boundaries and label
     * spacing match.
     */
    public final void updateDomainAxes() {
        configureDomainAxis(plotA, domainTick);
        configureDomainAxis(plotB, domainTick);
        configureDomainAxis(plotC, domainTick);
        configureDomainAxis(plotD, domainTick);
        configureDomainAxis(plotE, domainTick);
        configureDomainAxis(plotF, domainTick);
    }

    /**
     * tickCount is captured by the domain label format, so labels keep the domainTick of the
     * latest call until the axes are reconfigured.
     */
    private void configureDomainAxis(XYPlot plot, int tickCount) {
        // Fixes the x range to one sweep, matching the point where the timer wraps each index back
        // to 0.
        plot.setDomainBoundaries(0, windowSize, BoundaryMode.FIXED);
        // One label per domainSeconds ticks: at 4 s, every fourth one-second tick is labelled.
        plot.setTicksPerDomainLabel(domainSeconds);
        plot.redraw();
        // Custom range axis format to repesent each tick as mVolts
        // Range and scaling format.
        plot.setRangeValueFormat(new Format() {

            @Override
            public StringBuffer format(Object o, @NonNull StringBuffer stringBuffer, @NonNull FieldPosition fieldPosition) {
                // Plot units divided by 185 with integer division, so 370 shows as 2 plus the mV
                // suffix and 100 shows as 0.
                int val = ((Number) o).intValue() / 185;
                stringBuffer.append(val);
                stringBuffer.append(context.getString(R.string.mV));
                return stringBuffer;
            }

            @Override
            public Object parseObject(String s, @NonNull ParsePosition parsePosition) {
                return null;
            }
        });

        //Domain scaling format
        plot.setDomainValueFormat(new Format() {

            @Override
            public StringBuffer format(Object o, @NonNull StringBuffer stringBuffer, @NonNull FieldPosition fieldPosition) {
                // The x index over samples per second gives whole seconds: index 750 with
                // tickCount 250 labels 3.
                int val = ((Number) o).intValue() / tickCount;
                stringBuffer.append(val).append(context.getString(R.string.s));
                return stringBuffer;
            }

            @Override
            public Object parseObject(String s, @NonNull ParsePosition parsePosition) {
                return null;
            }
        });

        // Ticks fall every tickCount samples, once per second after setup.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, tickCount);


    }

    // Initialize the plot data.
    private void setupPlot(XYPlot plot, SimpleXYSeries series) {
        // Uses the windowSize of the moment; later changes reach the charts through
        // updateDomainAxes.
        plot.setDomainBoundaries(0, windowSize, BoundaryMode.FIXED);
        plot.addSeries(series, seriesFormatter);
        plot.setDrawRangeOriginEnabled(true);

        plot.setTicksPerRangeLabel(1); // We want a label every 1 unit on the range
        plot.setTicksPerDomainLabel(2);
        plot.getLegendWidget().setVisible(false);
        plot.setBackgroundColor(Color.WHITE);
        plot.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
        plot.getTitleWidget().position(0,
                XLayoutStyle.ABSOLUTE_FROM_RIGHT,
                0,
                YLayoutStyle.ABSOLUTE_FROM_TOP,
                AnchorPosition.RIGHT_TOP);
        // Centres the range on zero and keeps it from shrinking inside ±185 units, stepped at 185
        // units per grid line.
        plot.centerOnRangeOrigin(0);
        plot.setRangeBottomMax(-185);
        plot.setRangeTopMin(185);
        plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 185);
        // Before the first data callback this is the static default, 240 samples per tick.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, domainTick);

        // Apply the range scaling.
        updateRangeAxes();


    }

    /**
     * Changes the sweep length in samples, trimming when it grows and wrapping indexes past the
     * new end when it shrinks.
     */
    public final void resizeWindow(int newWindowSize) {

        //Drop the points that fall outside the larger window.
        if (windowSize < newWindowSize) {
            // When growing, each enabled series loses (windowSize - index) + packetSize of its
            // oldest points: windowSize 500, indexB 300 and packetSize 25 drop 225. Running out of
            // points throws NoSuchElementException, caught once around all six loops, so later
            // series are left untouched.
            try {

                if (respEnabled) {
                    for (int i = 0; i < (windowSize - respIndex) + packetSize; i++) {
                        respSeries.removeFirst();
                    }
                }

                if (plotBEnabled) {
                    for (int i = 0; i < (windowSize - indexB) + packetSize; i++) {
                        seriesB.removeFirst();
                    }
                }
                if (plotCEnabled) {
                    for (int i = 0; i < (windowSize - indexC) + packetSize; i++) {
                        seriesC.removeFirst();
                    }
                }

                if (plotDEnabled) {
                    for (int i = 0; i < (windowSize - indexD) + packetSize; i++) {
                        seriesD.removeFirst();
                    }
                }
                if (plotEEnabled) {
                    for (int i = 0; i < (windowSize - indexE) + packetSize; i++) {
                        seriesE.removeFirst();
                    }
                }

                if (plotFEnabled) {
                    for (int i = 0; i < (windowSize - indexF) + packetSize; i++) {
                        seriesF.removeFirst();
                    }
                }

            } catch (NoSuchElementException e) {
                e.printStackTrace();
            }
        }

        // Shrinking removes no points; any index at or past the new end wraps to 0 behind a null
        // break, so indexB 700 with a new window of 500 restarts at 0.
        windowSize = newWindowSize;
        if (respIndex >= windowSize) {
            respSeries.addLast(null, null);
            respIndex = 0;
        }
        if (indexB >= windowSize) {
            seriesB.addLast(null, null);
            indexB = 0;
        }
        if (indexC >= windowSize) {
            seriesC.addLast(null, null);
            indexC = 0;
        }
        if (indexD >= windowSize) {
            seriesD.addLast(null, null);
            indexD = 0;
        }
        if (indexE >= windowSize) {
            seriesE.addLast(null, null);
            indexE = 0;
        }

        if (indexF >= windowSize) {
            seriesF.addLast(null, null);
            indexF = 0;
        }
    }

    /**
     * Provides setup for range axis.
     */
    public static void setRangeAxis(XYPlot plot, int unitsPerMv, int mV) {
        // Bounds are ±unitsPerMv * mV, so 185 * 3 gives ±555, with a label every mV ticks.
        plot.setRangeLowerBoundary(-(unitsPerMv * mV), BoundaryMode.FIXED);
        plot.setRangeUpperBoundary((unitsPerMv * mV), BoundaryMode.FIXED);
        plot.setTicksPerRangeLabel(mV);
        plot.redraw();
    }

    /**
     * Applies rangeMv to the six ECG charts at 185 units per mV; respPlot gets its own gain from
     * RespGainSeekBarListener.
     */
    public final void updateRangeAxes() {
        setRangeAxis(plotA, 185, rangeMv);
        setRangeAxis(plotB, 185, rangeMv);
        setRangeAxis(plotC, 185, rangeMv);
        setRangeAxis(plotD, 185, rangeMv);
        setRangeAxis(plotE, 185, rangeMv);
        setRangeAxis(plotF, 185, rangeMv);
    }

    /**
     * Stop the plotting engine.
     */
    public final void stopPlotting() {
        // Also called from the timer thread after an exception. The timer is static, so this stops
        // plotting for every instance, and clearing the deques keeps stale samples out of a later
        // restart.
        running = false;
        if (ECGPlottingView.refreshTimer != null) {
            ECGPlottingView.refreshTimer.cancel();
        }

        pendingSamples.clear();
        respQueue.clear();
        queueB.clear();
        queueC.clear();
        queueD.clear();
        queueE.clear();
        queueF.clear();
    }

    private native void receivePacket(byte[] packet);

    private native void initialize(int respUpperTh,int respLowerTh,int timeinterval);

    private native void resetLastPacketTimestamp();

    /**
     * Sends a packet to the native level, padding gaps between packet timestamps.
     *
     * @param dataArray packet to be send to native level.
     */
    public void setData(byte[] dataArray) {
        if (running) {
            // Packets shorter than 20 + TIMESTAMP_LENGTH bytes are dropped before the timestamp at
            // byte offset 20 is read.
            if (dataArray.length < 20 + Constants.TIMESTAMP_LENGTH) {
                Log.debug(logTag, "Packet too short :" + dataArray.length);
                return;
            }
            byte[] timestampRaw = new byte[Constants.TIMESTAMP_LENGTH];
            System.arraycopy(dataArray, 20, timestampRaw, 0, Constants.TIMESTAMP_LENGTH);
            long timestamp = Utils.bytesToLong(timestampRaw);
            // The first packet after connect (packetCount 0) never queues markers, nor does one
            // whose timestamp is equal or older.
            boolean isNewerPacket = packetCount != 0 && lastTimestamp < timestamp;
            if (isNewerPacket) {
                //A gap longer than the visible window is shown as one full window of gap markers.
                long gapSeconds = Math.min((timestamp - lastTimestamp) / 1000
                        - (PatchConfig.timeDiff / 1000), windowSize);
                // A 5000 ms step with packetIntervalMs 1000 gives 4 s, or 960 markers at 244 Hz, capped at
                // windowSize. A step of at most one interval gives zero or less, so no markers are
                // added. Only B and C receive markers.
                long gapSamples = Math.min(gapSeconds * packetSize * 10, windowSize);
                // Each marker becomes one null point when the timer reaches it, so the gap drawn
                // is gapSamples samples wide on B and C.
                for (long extraSample = 0; extraSample < gapSamples; extraSample++) {
                    queueB.add(65536);
                    queueC.add(65536);
                }
            }
            // Counts every packet that passes the length check, including ones not sent to native
            // code.
            packetCount++;
            // Only strictly newer packets reach native code; lastTimestamp is overwritten below
            // even for an older packet, so the next comparison uses that older value.
            if(lastTimestamp < timestamp)
            {
                receivePacket(dataArray);}
            lastTimestamp = timestamp;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching halts the shared timer and empties the deques; setData ignores packets until
        // setConnected(true).
        running = false;
        stopPlotting();
    }


    /**
     * Returns the new enabled state so listeners store it in a single assignment; GONE also
     * removes the chart from the layout.
     */
    public static boolean setPlotVisible(boolean isChecked, XYPlot plot) {
        if (!isChecked) {
            plot.setVisibility(View.GONE);
            return false;
        } else {
            plot.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Only backgrounds switch between white and black; the trace keeps the shared formatter's
     * colour.
     */
    public final void applyColorScheme() {
        int bgColor = Color.WHITE;
        if (invertColors) {
            bgColor = Color.BLACK;
        }
        // After the constructor's addView, rootLayout's parent is this scroll view, so both get
        // the colour.
        View parent = (View) rootLayout.getParent();
        rootLayout.setBackgroundColor(bgColor);
        parent.setBackgroundColor(bgColor);
        setPlotBackground(respPlot, bgColor);
        setPlotBackground(plotA, bgColor);
        setPlotBackground(plotB, bgColor);
        setPlotBackground(plotC, bgColor);
        setPlotBackground(plotD, bgColor);
        setPlotBackground(plotE, bgColor);
        setPlotBackground(plotF, bgColor);
    }

    /**
     * Listeners lock these controls while they reshape the charts and unlock afterwards; all ten
     * must already be assigned, as none is null-checked here.
     */
    void setGraphClickable(boolean clickable) {
        resetButton.setClickable(clickable);
        plotASwitch.setClickable(clickable);
        plotBSwitch.setClickable(clickable);
        plotCSwitch.setClickable(clickable);
        plotDSwitch.setClickable(clickable);
        plotESwitch.setClickable(clickable);
        plotFSwitch.setClickable(clickable);
        invertColorsSwitch.setClickable(clickable);
        rangeSeekBar.setClickable(clickable);
        domainSeekBar.setClickable(clickable);
    }

    /**
     * Connecting rewinds every sweep index and the packet counters and sets needsSetup, so the
     * next data callback recomputes sizes and restarts the timer; series contents are kept.
     * Disconnecting halts plotting and empties the deques.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        if (connected) {
            running = true;
            needsSetup = true;
            sampleCounter = 0;
            respIndex = 0;
            indexB = 0;
            indexC = 0;
            indexD = 0;
            indexE = 0;
            indexF = 0;
            lastTimestamp = 0;
            packetCount = 0;
        } else {
            stopPlotting();
        }
    }

    /**
     * Captures only the settings that setEcgConfig restores; respiration, D, E and F state are not
     * included.
     */
    public ECGConfig getEcgConfig() {
        ECGConfig config = new ECGConfig();
        config.invertColors = invertColors;
        config.domainSeconds = domainSeconds;
        config.rangeMv = rangeMv;
        config.plotCEnabled = plotCEnabled;
        config.plotBEnabled = plotBEnabled;
        return config;
    }

    public void setEcgConfig(ECGConfig config) {
        // A null config leaves every setting as it is.
        if (config != null) {
            invertColors = config.invertColors;
            // Backgrounds are applied first, then the window is resized and both axes are
            // reapplied from the restored values.
            applyColorScheme();
            domainSeconds = config.domainSeconds;
            // domainTick is packetSize * 10 once the first packet has set the view up.
            resizeWindow(domainTick * domainSeconds);
            updateDomainAxes();
            rangeMv = config.rangeMv;
            updateRangeAxes();
            plotBEnabled = config.plotBEnabled;
            plotCEnabled = config.plotCEnabled;
            // Unlike the constructor and ResetClickListener, this sets B and C visibility from the
            // saved flags alone, without reading PatchConfig.
            ECGPlottingView.setPlotVisible(plotBEnabled, plotB);
            ECGPlottingView.setPlotVisible(plotCEnabled, plotC);
        }
    }



}
