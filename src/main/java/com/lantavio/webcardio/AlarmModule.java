/*
 * Gives JavaScript one check of whether exact alarms may be scheduled. The answer always goes back
 * through the callback, with false as the fallback when no AlarmManager is available or the query
 * throws.
 */
package com.lantavio.webcardio;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AlarmModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    private AlarmManager alarmManager;
    public AlarmModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.alarmManager = (AlarmManager) reactContext.getSystemService(Context.ALARM_SERVICE);

    }

    @Override
    public String getName() {
        return "AlarmModule";
    }

    @ReactMethod
    public void canScheduleNotification(Callback callback) {

        boolean result = false;
        try{
        if (alarmManager!=null){
            Log.d("TAG", "schedulealarm");
            // From API 31 the platform grant decides; on older versions exact alarms need no
            // grant, so the result is true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                result = alarmManager.canScheduleExactAlarms();
            } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                result = true;
            }

    }} catch (Exception e) {
            Log.e("error", "error in scheduling alarm" + e);
        }
        // Reached on every path, so the callback is invoked exactly once per call.
        callback.invoke(result);
    }
}
