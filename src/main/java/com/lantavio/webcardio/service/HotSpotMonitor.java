package com.lantavio.webcardio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receiver which monitors hotspot and tethering state changes.
 */
public class HotSpotMonitor extends BroadcastReceiver {
    private static final String TAG = HotSpotMonitor.class.getSimpleName();
    /**
     * Shared static state. getInstance must run before onReceive, because handler is only created
     * there.
     */
    private static HotSpotMonitor instance;
    private static TetherChangeHandler handler;
    private static boolean tetherActive;
    private static int wifiApState = -1;

    /**
     * Interface to notify the current status of hotspot.
     */
    public interface HotspotListener {
        void onDhcpFailed();

        void onWifiApStateChanged(int state);
    }

    private static final CopyOnWriteArrayList<HotspotListener> listeners =
            new CopyOnWriteArrayList<>();

    private HotSpotMonitor() {
        //Private Constructor
    }

    public static HotSpotMonitor getInstance() {
        if (instance == null) {
            instance = new HotSpotMonitor();
            handler = new TetherChangeHandler(instance);
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Any broadcast, even one with a null action, drops a pending tether-wait message.
        // onDhcpFailed therefore fires only after 15 s with no further broadcast here.
        handler.removeCallbacksAndMessages(null);

        if (action == null) {
            return;
        }

        switch (action) {
            case "android.net.wifi.WIFI_AP_STATE_CHANGED":
                int patchStatus = PreferencesManager.getInt(context, "Patch_status", -1);

                int apStatus = intent.getIntExtra("wifi_state", -1);
                /* Refer WifiManager for state related to the Wifi Hotspot */
                Log.info(TAG, "Wifi AP State " + apStatus);

                //Filter unwanted values
                wifiApState = apStatus % 10;
                // Only the last decimal digit is kept, so 13 and 3 both give 3. A missing extra
                // stays -1.
                PreferencesManager.putInt(context, "Wifi_State", wifiApState);

                switch (wifiApState) {
                    case 3: //AP enabled
                        //Wait for tethering to complete only in During Patch Registration Phase.
                        if (patchStatus < 2) {
                            // The flag is reset here and set again by a tether broadcast. Such a
                            // broadcast also clears the 15 s wait through the removal in
                            // onReceive.
                            tetherActive = false;
                            Message msg = Message.obtain();
                            //Tether wait message
                            msg.what = 9;
                            handler.sendMessageDelayed(msg, 15000);
                        }
                    // Case 3 falls through to here, so listeners hear about both the enabled and
                    // the disabled state. Other states notify no one.
                    case 1: //AP disabled
                        //If Hotspot is turned ON or Turned OFF
                        synchronized (listeners) {
                            for (HotspotListener listener : listeners) {
                                listener.onWifiApStateChanged(wifiApState);
                            }
                        }
                        break;
                }
                break;
            case "android.net.conn.TETHER_STATE_CHANGED":
                Log.info(TAG, "Tether state changed");
                // Tethering counts only while the last AP state seen was 3.
                if (wifiApState == 3) //AP enabled
                    tetherActive = true;
                break;
        }
    }

    public static void addListener(HotspotListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void removeListener(HotspotListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Handler class to handle hotspot state change.
     */
    private static class TetherChangeHandler extends Handler {
        WeakReference<HotSpotMonitor> monitorRef;
        TetherChangeHandler(HotSpotMonitor monitor) {
            this.monitorRef = new WeakReference<>(monitor);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            HotSpotMonitor monitor = monitorRef.get();
            // The monitor reference only checks that the monitor is still alive, because listeners
            // and tetherActive are static.
            if( monitor != null && message.what == 9 && !tetherActive) {
                Log.info(TAG, "Message obtained" + listeners);
                for (HotspotListener listener : listeners) {
                    listener.onDhcpFailed();
                }
            }
        }
    }
}
