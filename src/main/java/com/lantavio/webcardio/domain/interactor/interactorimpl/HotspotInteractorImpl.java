/*
 * Keeps the hotspot name and key set through setSSID, builds a WPA-PSK WifiConfiguration from
 * them, and calls the platform method by reflection to switch the hotspot on or off.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.lantavio.webcardio.domain.interactor.HotspotInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.lang.reflect.Method;

/**
 * Switches the phone's Wi-Fi hotspot that the patch joins, through the hidden
 * WifiManager.setWifiApEnabled; false when the phone does not allow it.
 */
public class HotspotInteractorImpl implements HotspotInteractor {

    private static final String TAG = HotspotInteractorImpl.class.getSimpleName();
    private final WifiManager wifiManager;
    private String ssid;
    private String password;

    public HotspotInteractorImpl(Context context) {
        // The manager is fetched from the application context, so this object does not keep the
        // caller's context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * This must run before turnOn. Otherwise the configuration carries a null SSID and a null key.
     */
    public void setSSID(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public boolean turnOn() {
        return setHotspotEnabled(true);
    }

    public boolean turnOff() {
        return setHotspotEnabled(false);
    }

    private boolean setHotspotEnabled(boolean enabled) {
        // The same configuration is built for switching off as for switching on.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = password;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        try {
            // Any reflection failure lands in the catch below and yields false: a missing method,
            // a refused call or an exception thrown inside it.
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            boolean result = (Boolean) method.invoke(wifiManager, config, enabled);
            Log.info(TAG, LogMessages.compose("hotspot", enabled ? "on" : "off"), result);
            return result;
        } catch (Exception e) {
            Log.error(TAG, LogMessages.compose("hotspot", enabled ? "on" : "off", "err"), e.toString());
            return false;
        }
    }
}
