/*
 * Collects device and app facts from the Android platform: build properties, screen size, package
 * version, RAM, external storage and display state. logDeviceInfo writes most of them to the debug
 * log, and the getters return single values to callers. Package info and memory info come from two
 * private helpers that the logging and getter methods share. The storage getters check the mount
 * state first and return -1 when storage is not mounted.
 */
package com.lantavio.webcardio.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import com.lantavio.webcardio.logger.Log;

import java.util.Arrays;

public class DeviceInfoUtils {

    private static final String DEVICE_INFO_TAG = "DeviceInfo";

    public static void logDeviceInfo(Context context){

        Log.debug(DEVICE_INFO_TAG, "os version", System.getProperty("os.version"));

        Log.debug(DEVICE_INFO_TAG, "framework SDK", Build.VERSION.SDK_INT);

        // The supported ABI lists exist only from API 21, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.debug(DEVICE_INFO_TAG, "32 bit ABIs support", Arrays.asList(Build.SUPPORTED_32_BIT_ABIS));
            Log.debug(DEVICE_INFO_TAG, "64 bit ABIs support", Arrays.asList(Build.SUPPORTED_64_BIT_ABIS));
        }

        Log.debug(DEVICE_INFO_TAG, "codename", Build.VERSION.CODENAME);

        Log.debug(DEVICE_INFO_TAG, "hardware", Build.HARDWARE);

        Log.debug(DEVICE_INFO_TAG, "serial", Build.SERIAL);

        Log.debug(DEVICE_INFO_TAG, "device", Build.DEVICE);

        Log.debug(DEVICE_INFO_TAG, "model", Build.MODEL);

        Log.debug(DEVICE_INFO_TAG, "manufacturer", Build.MANUFACTURER);

        Log.debug(DEVICE_INFO_TAG, "product", Build.PRODUCT);

        Log.debug(DEVICE_INFO_TAG, "brand", Build.BRAND);

        Log.debug(DEVICE_INFO_TAG, "board", Build.BOARD);

        Log.debug(DEVICE_INFO_TAG, "Tags", Build.TAGS);

        Point size = new Point();

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // getSize reports the area available to the app, which can exclude system bars, so it may
        // be smaller than the physical screen.
        windowManager.getDefaultDisplay().getSize(size);

        Log.debug(DEVICE_INFO_TAG, "screen width", size.x);

        Log.debug(DEVICE_INFO_TAG, "screen height", size.y);

        PackageInfo packageInfo = getPackageInfo(context);

        // Null when the package lookup failed; the version lines are then skipped.
        if (packageInfo != null) {

            Log.debug(DEVICE_INFO_TAG, "app version code", packageInfo.versionCode);

            Log.debug(DEVICE_INFO_TAG, "app version name", packageInfo.versionName);

        }

        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);

        // Integer division truncates to whole mebibytes; for example 3,221,225,472 bytes gives
        // 3072 MB.
        Log.debug(DEVICE_INFO_TAG, "total memory", memoryInfo.totalMem / (1024 * 1024) + " MB");

        Log.debug(DEVICE_INFO_TAG, "available memory", memoryInfo.availMem / (1024 * 1024) + " MB");
    }

    public static void logAppVersion(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);

        if (packageInfo != null) {

            Log.debug(DEVICE_INFO_TAG, "app version code", packageInfo.versionCode);

            Log.debug(DEVICE_INFO_TAG, "app version name", packageInfo.versionName);

        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        String appVersion = null;
        if (packageInfo != null) {
            appVersion = packageInfo.versionName;
        }

        return appVersion;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;

        try {
            // Looks up this app's own package; GET_META_DATA also loads its meta-data bundle.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.debug(DEVICE_INFO_TAG, e);
        }

        return packageInfo;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // Fills memoryInfo in place; a new object is made on each call, so each result is a fresh
        // snapshot.
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo;
    }

    public static long getTotalRam(Context context) {
        ActivityManager.MemoryInfo info = getMemoryInfo(context);

        return info.totalMem;
    }

    public static long getAvailableRam(Context context) {
        ActivityManager.MemoryInfo info = getMemoryInfo(context);

        return info.availMem;
    }

    /**
     * @return true if External Storage is available.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * @return total number of bytes in external storage.
     */
    public static long getTotalStorage() {
        long totalBytes = -1;

        if (isExternalStorageMounted()) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

            // Block size times block count, for example 4096 × 1,000,000 = 4,096,000,000 bytes;
            // the long getters avoid int overflow on large volumes.
            totalBytes = stat.getBlockSizeLong() * stat.getBlockCountLong();
        }

        return totalBytes;
    }

    /**
     * @return number of bytes available in external storage
     */
    public static long getAvailableStorage() {
        long availableBytes = -1;

        if (isExternalStorageMounted()) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

            // Counts only the blocks available to apps, which can be fewer than the free blocks.
            availableBytes = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }

        return availableBytes;
    }

    public static String getDeviceKey(){
        String deviceKey = Build.MANUFACTURER+"_"+Build.MODEL+"_"+Build.VERSION.SDK_INT;
        // For example, manufacturer "maker", model "m1" and SDK 29 give MAKER_M1_29.
        deviceKey = deviceKey.toUpperCase();
        return deviceKey;
    }

    public static boolean isAnyDisplayOn(Context context) {
        DisplayManager dm =  (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            for (Display display : dm.getDisplays()) {
                // Any state other than STATE_OFF, such as doze, counts as on; the first such
                // display returns true.
                if (display.getState() != Display.STATE_OFF) {
                    return true;
                }
            }
        }
        // Also reached when the display service is unavailable or no display is listed.
        return false;
    }
}
