/*
 * Connects the device to a named Wi-Fi network for JavaScript and reports progress as
 * "onWiFiStatusChange" and "onAutomaticallyConnected" events. A connect call drops any earlier
 * request, stores the SSID and passphrase, and then does one of three things: asks for the network
 * directly, scans first, or opens the system Wi-Fi panel. When the panel returns, onActivityResult
 * resumes the flow with the stored config. A single lazily created network callback binds the
 * process to the network when it becomes available and unbinds it when it is lost.
 */
package com.lantavio.webcardio;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class WifiManagerModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static final String TAG =WifiManagerModule.class.getSimpleName();
    /**
     * Rebuilt by getscanResults with one entry per scan result.
     */
    private ArrayList<String> ssidList = new ArrayList<>();
    private final WifiConnector manager ;
    /**
     * Created once by getNetworkCallBack and kept after unregistering, so later requests reuse the
     * same object.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Last config set by connectToBiosensor or connectToWiFi, and read back when the settings
     * panel returns.
     */
    private WifiConnector.WifiConfig           networkInfo;
    private Callback reactPktCallBack;



    public WifiManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        manager = new WifiConnector(reactContext);
        // Registering here is what routes the panel's results to onActivityResult.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only the results of the panel this module opens drop the pending request.
        if (requestCode == 100 || requestCode == 200) unregisterNetworkCallback();
        // Code 200 comes from connectToWiFi when Wi-Fi was off, so the flow resumes with a scan.
        if(requestCode==200&& networkInfo !=null){triggerScan(networkInfo);
        }
        // For code 100 the stored callback field is passed directly; if getNetworkCallBack has
        // never run, it is still null.
        if(requestCode==100&& networkInfo !=null){
            manager.requestNetwork(networkInfo,networkCallback,true);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public String getName() {
        // Resolves to "WifiManagerModule", the name JavaScript uses to find this module.
        return TAG;
    }


private ConnectivityManager.NetworkCallback getNetworkCallBack() {
    if (networkCallback == null) {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Binding routes this process's traffic over the new network, and onLost undoes it
                // by binding to null.
                manager.bindToNetwork(network);
                Log.d(TAG, "connected");
                WritableMap map = new WritableNativeMap();
                map.putBoolean("isConnected", true);
                sendEvent("onWiFiStatusChange", map);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                manager.bindToNetwork(null);
                WritableMap map = new WritableNativeMap();
                map.putBoolean("isConnected", false);
                sendEvent("onWiFiStatusChange", map);

            }
        };
    }
    return networkCallback;
}

private void sendEvent(String eventName, WritableMap params) {
    getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
}

/**
 * Does nothing until the callback exists. The field is not cleared afterwards, so a later
 * getNetworkCallBack returns the same instance.
 */
private void unregisterNetworkCallback() {
    if (networkCallback != null) {
        manager.unregisterCallback(networkCallback);
        manager.bindToNetwork(null);
    }
}

@ReactMethod
public void connectToBiosensor(String ssid, String password) {
    // Drops any pending request first, so one callback is never registered twice.
    unregisterNetworkCallback();
    networkInfo = new WifiConnector.WifiConfig()
            .setSsid(ssid)
            .setPassphrase(password);
    // Unlike the pre-Q path in connectToWiFi, this passes true and never scans first.
    manager.requestNetwork(networkInfo, getNetworkCallBack(), true);
}

@ReactMethod
public void connectToWiFi(String ssid, String password) {
    unregisterNetworkCallback();

    // Tells the JS side to disable its connect button; onFailure in triggerScan later sends false.
    WritableMap map = new WritableNativeMap();
    map.putBoolean("buttonDisabled", true);
    sendEvent("onWiFiStatusChange", map);

    networkInfo = new WifiConnector.WifiConfig()
            .setSsid(ssid)
            .setPassphrase(password);
    // Below API 29 (Q) the network is requested at once. On Q and later a scan comes first if
    // Wi-Fi is on; otherwise the panel opens with code 200 and the JS side receives
    // onConnectionType false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        manager.requestNetwork(networkInfo, getNetworkCallBack(), false);
    } else {
        if (manager.isWifiEnabled()) {
            Log.d(TAG, "wifienabled");
            triggerScan(networkInfo);

        } else {
            Log.d(TAG, "Wifi disabled");
            WritableMap typeMap = new WritableNativeMap();
            typeMap.putBoolean("onConnectionType", false);
            sendEvent("onAutomaticallyConnected", typeMap);
            showWiFiSettings(200);
        }

    }
}

/**
 * Only codes 100 and 200 open the panel, and both start it the same way; any other code does
 * nothing.
 */
public void showWiFiSettings(int requestCode) {
    Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
    switch (requestCode) {
        case 100:
            getReactApplicationContext().startActivityForResult(intent, requestCode, null);
            break;
        case 200:
            getReactApplicationContext().startActivityForResult(intent, requestCode, null);
            break;
        default:
            break;
    }

}

@ReactMethod
public void disconnectFromWiFi(String ssid, String password) {
    unregisterNetworkCallback();
}
@ReactMethod
public void currentSSID(Callback fn) {
    try {
        // Any exception falls back to the platform's unknown-SSID string, so the callback is
        // invoked exactly once.
        String currentSSID = manager.getConnectedSsid();
        fn.invoke(currentSSID);
    } catch (Exception e){
        // The platform's own answer when the SSID cannot be read.
        fn.invoke(WifiManager.UNKNOWN_SSID);
    }
}
@ReactMethod
    public void getscanResults() {
        Log.d(TAG, "call getscanResults ");
        // Clearing first keeps each call to the latest scan; every SSID is stored with a trailing
        // newline.
        ssidList.clear();
        List<ScanResult> scanResults = manager.getScanResults();
        for(ScanResult scanResult:scanResults){
            ssidList.add(scanResult.SSID+"\n");
        }
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getStr() {
        return "Hello from Java";
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getPid() {
        // Synchronous methods return their value directly to JavaScript instead of through a
        // callback.
        return android.os.Process.myPid();
    }
    @ReactMethod
    public void isWifiEnabled(){
    boolean isEnabled =manager.isWifiEnabled();
        Log.d(TAG,String.valueOf(isEnabled));
    }

    /**
     * Scans for the given config before requesting the network, and the scan's answer chooses the
     * flag. true requests with false and reports isConnected true straight away, before
     * onAvailable fires. false requests with true. A scan failure re-enables the button.
     */
    public void triggerScan(WifiConnector.WifiConfig networkInfo) {
    manager.scanWifi(networkInfo, new WifiConnector.ConnectionCallback() {
        @Override
        public void onResult(boolean result) {
            if (result == true){
                Log.d(TAG, "onConnectionChanged");
                manager.requestNetwork(networkInfo, getNetworkCallBack(), false);
                Log.d(TAG, "requestWiFiNetwork Called");
                WritableMap map = new WritableNativeMap();
                map.putBoolean("isConnected", true);
                sendEvent("onWiFiStatusChange", map);
            } else {
                manager.requestNetwork(networkInfo, getNetworkCallBack(), true);
            }
        }
        @Override
        public void onFailure(boolean result) {
            WritableMap map = new WritableNativeMap();
            map.putBoolean("buttonDisabled", false);
            sendEvent("onWiFiStatusChange", map);
        }
    });
}

    public void disconnect(String freeWifi, String s) {
        // Uses the stored config and ignores both arguments.
        manager.disconnectWifi(networkInfo);
    }
}
