/*
 * Queries and controls the device's radios through platform managers: the Wi-Fi hotspot state
 * through a hidden WifiManager method reached by reflection, the Bluetooth adapter's state, and
 * the active network's availability and type. Each method reads fresh state on every call and
 * keeps nothing between calls. The hotspot and network lookups report failure as sentinel values
 * (Integer.MAX_VALUE, false or null) rather than as exceptions.
 */
package com.lantavio.webcardio.common.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkUtils {
    private static final String NETWORK_UTILS_TAG = NetworkUtils.class.getSimpleName();

    @SuppressLint("PrivateApi")
    public static int getWifiApState(Context context) {
        WifiManager wifiManagerMine = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiManagerMine != null) {
            try {
                // getWifiApState is not public API, so it is found and invoked by name;
                // setAccessible lets the call go through even though the method is hidden.
                Method method = wifiManagerMine.getClass().getDeclaredMethod("getWifiApState");

                method.setAccessible(true);

                int actualState = (Integer) method.invoke(wifiManagerMine);

                Log.debug(NETWORK_UTILS_TAG, LogMessages.compose("getWifiApState", "satx"), actualState);

                return actualState;
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                Log.debug(NETWORK_UTILS_TAG, e);

                // Integer.MAX_VALUE means the state could not be read, both here on reflection
                // failure and below when the Wi-Fi manager is missing.
                return Integer.MAX_VALUE;
            }
        }

        return Integer.MAX_VALUE;
    }

    @SuppressLint("MissingPermission")
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return bluetoothAdapter.isEnabled();
    }

    @SuppressLint("MissingPermission")
    public static void disableBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Only an enabled adapter is told to disable; disable() starts an asynchronous turn-off
        // and returns before the radio is off.
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, no network can be reported.
        if (connMgr == null) {
            return false;
        }
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // A network that is still connecting counts as available; a null active network means
        // offline.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Unlike isNetworkAvailable, this requires a fully connected network. Returns null when
     * offline or when the active network is neither Wi-Fi nor mobile.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;

        if (activeNetwork != null && activeNetwork.isConnected()) {
            // For example, an active, connected Wi-Fi network returns WiFi; other types such as
            // Ethernet fall through to null.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WiFi";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile networks are grouped by radio subtype into generation labels; for example
                // HSPA gives Mobile Data(3G).
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "Mobile Data(2G)";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "Mobile Data(3G)";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19: // LTE carrier aggregation (hidden constant)
                        return "Mobile Data(4G)";
                    default:
                        // Any subtype not listed above, such as NETWORK_TYPE_NR, gets the plain
                        // label.
                        return "Mobile Data"; // Unknown
                }
            }
        }
        return null;
    }
}
