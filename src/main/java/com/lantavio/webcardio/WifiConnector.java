/*
 * Checks for and joins a given Wi-Fi network. scanWifi records the target WifiConfig, answers at
 * once when the device is already on that SSID, otherwise starts a scan whose one-shot
 * ScanResultReceiver looks for the SSID and reports through ConnectionCallback. requestNetwork
 * asks ConnectivityManager for a Wi-Fi network without requiring internet, pinned by SSID and WPA2
 * passphrase on Android 10 and later, and remembers each callback so it is requested once. Callers
 * bind the process with bindToNetwork and release a request with unregisterCallback.
 */
package com.lantavio.webcardio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiConnector {

    private static final String TAG = "d";
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    /**
     * Callbacks with an outstanding request; checked in requestNetwork to skip duplicates and
     * pruned in unregisterCallback.
     */
    private final CopyOnWriteArrayList<ConnectivityManager.NetworkCallback> networkCallbacks;
    /**
     * Target of the latest scanWifi call; a pending receiver compares against whatever is stored
     * here when its broadcast arrives.
     */
    private WifiConfig currentConfig;
    private List<ScanResult> scanResults;

    public WifiConnector(Context context) {
        this.context = context;
        this.networkCallbacks = new CopyOnWriteArrayList<>();
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Silently does nothing without fine-location permission. Saved SSIDs come quoted, so they are
     * unquoted before comparing; every saved entry with the SSID is removed.
     */
    private void removeSavedNetwork(String ssid) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) return;
        for (WifiConfiguration configuredNetwork : configuredNetworks) {
            String configuredSsid = stripQuotes(configuredNetwork.SSID);
            if (configuredSsid.equals(ssid)) wifiManager.removeNetwork(configuredNetwork.networkId);
        }
    }

    /**
     * Trims any run of double quotes at either end, e.g. "\"Lab\"" becomes "Lab"; null or empty
     * input is returned unchanged.
     */
    private static String stripQuotes(String in) {
        String out = in;
        if (TextUtils.isEmpty(out)) return out;
        out = out.replaceAll("^\"*", "");
        out = out.replaceAll("\"*$", "");
        return out;
    }


    /**
     * Routes the whole process's new sockets over the given network; Android clears the binding
     * when network is null.
     */
    public void bindToNetwork(Network network) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
            Log.d(TAG,"network"+ network);
            this.connectivityManager.bindProcessToNetwork(network);

        } else {
            Log.d(TAG, "Build.VERSION.SDK_INT < Build.VERSION_CODES.M");
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    /**
     * From Android 10 this throws instead of acting; on older versions removing the saved
     * configuration makes the device drop that network.
     */
    public void disconnectWifi(WifiConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            throw new UnsupportedOperationException("Auto WiFi disconnect is not permitted");
        }
        removeSavedNetwork(config.ssid);
    }

    public String getConnectedSsid() {
        // Removes every quote; when not connected Android reports a placeholder name, which never
        // equals a real target SSID.
        return wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void requestNetwork(WifiConfig config, ConnectivityManager.NetworkCallback networkCallback, boolean bindProcess) {
        Log.d(TAG, "Connection requesting....");
        // A callback that already has a request is ignored, so repeated calls with it issue one
        // request.
        if (!this.networkCallbacks.contains(networkCallback)) {
            Log.d(TAG, "requesting WiFi network");
            this.networkCallbacks.add(networkCallback);

            NetworkRequest.Builder builder =
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            // Since secured defaults to true from Android 10, there the SSID pin depends only on
            // bindProcess; without it any Wi-Fi network matches.
            if (config.secured && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && bindProcess){
                builder.setNetworkSpecifier(new WifiNetworkSpecifier.Builder()
                        .setSsid(config.ssid)
                        .setWpa2Passphrase(config.passphrase)
                        .build());
            }
            Log.d(TAG, "Connecting...");
            this.connectivityManager.requestNetwork(builder.build(), networkCallback);
        }
    }

    public void scanWifi(WifiConfig config, ConnectionCallback callback) {
        Log.d(TAG, "scanWifi");
        this.currentConfig = config;

        String connectedSsid = getConnectedSsid();
        Log.d(TAG, connectedSsid);
        if(connectedSsid.equals(config.ssid)){
            Log.d(TAG,"same wifi connected");
            callback.onResult(true);
        } else {
            Log.d(TAG, "Scanning...");
            // startScan returns false when the system refuses to start a scan; that case is
            // reported as onFailure(false).
            boolean success = wifiManager.startScan();
            if (success) {
                Log.d(TAG, "Scanning success");
                // A new receiver is registered per successful scan; it unregisters itself on its
                // first broadcast.
                ScanResultReceiver scanResultReceiver = new ScanResultReceiver(callback);
                context.registerReceiver(scanResultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            } else {
                Log.d(TAG, "Scanning failed");
                callback.onFailure(false);
            }
        }
    }

    /**
     * unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
     * registered; it is caught so a repeated call is harmless.
     */
    public void unregisterCallback(ConnectivityManager.NetworkCallback callback) {
        if (callback != null) {
            try {
                this.networkCallbacks.remove(callback);
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
    }

    public static class WifiConfig {
        private String ssid;
        private String passphrase;
        /**
         * Defaults to true on Android 10 and later; nothing in this class changes it.
         */
        private boolean secured = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        public WifiConfig setPassphrase(String passphrase) {
            this.passphrase = passphrase;
            return this;
        }

        public WifiConfig setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }
    }

    /**
     * Reports onResult(true) if the target SSID is in the scan and already connected,
     * onResult(false) if it is in the scan but not connected, and onFailure(true) if it is absent.
     */
    class ScanResultReceiver extends BroadcastReceiver {
        private final ConnectionCallback callback;

        ScanResultReceiver( ConnectionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver");
            scanResults = wifiManager.getScanResults();
            // Unregisters before handling results so later scan broadcasts never reach this
            // instance.
            context.unregisterReceiver(this);

            for (ScanResult scanResult : scanResults) {
                Log.d(TAG, scanResult.SSID);
                if (scanResult.SSID.equals(currentConfig.ssid)) {
                    if(scanResult.SSID.equals(getConnectedSsid())) {
                        Log.d(TAG, "same wifi connected");
                        callback.onResult(true);
                    } else {
                        callback.onResult(false);
                    }
                    return;
                }
            }
            callback.onFailure(true);
            Log.d(TAG, "Patch is not turned on");
        }
    }

    /**
     * The flag in onFailure tells cases apart: false means the scan could not start, true means
     * the scan finished without the target SSID.
     */
    public interface ConnectionCallback {
        void onResult(boolean result);
        void onFailure(boolean result);
    }

}
