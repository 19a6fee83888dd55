package com.lantavio.webcardio;

import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Lets JavaScript ask whether automatic network time and automatic time zone are on. Each query
 * reads a global system setting and resolves the promise with a boolean. When the setting does not
 * exist, it resolves true instead of rejecting.
 */
public class TimeManager extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;

    TimeManager(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "TimeBridge";
    }

    @ReactMethod
    private void getTImeAutoStatus(Promise promise) {
        try {
            // The setting holds 1 when on and 0 when off, so any value above 0 counts as enabled.
            boolean autoTimeEnabled = Settings.Global.getInt(reactContext.getContentResolver(), Settings.Global.AUTO_TIME) > 0;
            promise.resolve(autoTimeEnabled);
        } catch (Settings.SettingNotFoundException e) {
            // Handle the exception
            promise.resolve(true); // Assume auto time is enabled by default
        }
    }

    @ReactMethod
    private void getTimeZoneAutoStatus(Promise promise) {
        try {
            // Same rule as the time check: 1 means on, and 0 resolves false.
            boolean autoTimeZoneEnabled = Settings.Global.getInt(reactContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) > 0;
            promise.resolve(autoTimeZoneEnabled);
        } catch (Settings.SettingNotFoundException e) {
            // Handle the exception
            promise.resolve(true); // Assume auto time zone is enabled by default
        }
    }

}
