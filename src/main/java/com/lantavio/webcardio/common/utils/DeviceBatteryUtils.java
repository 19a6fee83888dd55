/*
 * Reads the sticky battery-changed broadcast to fill a DeviceBatteryInfo with charging state,
 * power source and charge level, and logs those values.
 */
package com.lantavio.webcardio.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lantavio.webcardio.common.models.DeviceBatteryInfo;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

public class DeviceBatteryUtils {
    /**
     * The tag is the simple name of DeviceBatteryInfo, not of this class.
     */
    private static final String DEVICE_BATTERY_UTILS_TAG = DeviceBatteryInfo.class.getSimpleName();

    public static DeviceBatteryInfo getBatteryInfo(Context context) {
        DeviceBatteryInfo info = new DeviceBatteryInfo();

        // A null receiver registers nothing and only returns the last sticky battery broadcast,
        // which can be null; in that case info is returned unfilled.
        Intent intent = context.registerReceiver(null ,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (intent != null) {
            // -1 when the extra is absent, which matches no status and leaves isCharging false.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery that is still plugged in counts as charging.
            info.isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only USB power sets usbCharging, and only AC power sets acCharging; any other plug type
            // leaves both false.
            info.usbCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            info.acCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            int batteryInt = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int batteryMax = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // A fraction, not a percent: the float cast avoids integer division, so level 45 with
            // scale 100 gives 0.45 rather than 0.
            info.level = ((float) batteryInt / batteryMax);
        }
        return info;
    }

    /**
     * Logs the battery state when the service starts or connects.
     */
    public static void logBatteryInfo(Context context) {
        DeviceBatteryInfo info = getBatteryInfo(context);
        Log.info(DEVICE_BATTERY_UTILS_TAG, LogMessages.compose("device", "charging"), info.isCharging);
        Log.info(DEVICE_BATTERY_UTILS_TAG, LogMessages.compose("USB", "charging"), info.usbCharging);
        Log.info(DEVICE_BATTERY_UTILS_TAG, LogMessages.compose("AC", "charging"), info.acCharging);
        Log.info(DEVICE_BATTERY_UTILS_TAG, LogMessages.compose("device", "battery", "lvl"), info.getPercent());
    }
}
