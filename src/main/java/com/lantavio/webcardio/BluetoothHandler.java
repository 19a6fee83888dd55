package com.lantavio.webcardio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Asks the user to turn Bluetooth off, at most once per stored preferences.
 */
public class BluetoothHandler extends ReactContextBaseJavaModule {
  public static final String ACTION_REQUEST_DISABLE = "android.bluetooth.adapter.action.REQUEST_DISABLE";
  private ReactApplicationContext reactContext;
  private static final String PREFS_NAME = "BluetoothHandlerPrefs";
  private static final String BLUETOOTH_REQUEST_SHOWN_KEY = "bluetoothRequestShown";

  BluetoothHandler(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    return "BluetoothBridge";
  }

    @ReactMethod
    public void disableBluetooth(Promise promise) {
      try {
        SharedPreferences sharedPreferences = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String msg;
        // Check if the Bluetooth request has already been shown
        if (!sharedPreferences.getBoolean(BLUETOOTH_REQUEST_SHOWN_KEY, false)) {
          // Set the, flag to indicate that the request has been shown
          SharedPreferences.Editor editor = sharedPreferences.edit();
          // The flag is written before the adapter or activity is checked. A missing adapter, a
          // null activity or a later exception still counts as shown, and every later call
          // resolves "Bluetooth request already denied".
          editor.putBoolean(BLUETOOTH_REQUEST_SHOWN_KEY, true);
          editor.apply();

          BluetoothAdapter bluetoothAdapter;
          // Initializes Bluetooth adapter.
          final BluetoothManager bluetoothManager =
                  (BluetoothManager) getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
          bluetoothAdapter = bluetoothManager.getAdapter();
          // Check if the device supports Bluetooth
          if (bluetoothAdapter == null) {
            Log.e("unsupported", "bluetooth is not supported");
            promise.reject("DEVICE_NOT_SUPPORTED", "Device doesn't support Bluetooth");
            return; // Reject promise and exit
          }
          // Check if Bluetooth is enabled
          if (bluetoothAdapter.isEnabled()) {
            Log.e("enabled", "bluetooth is enabled");
            // Bluetooth is enabled, send an intent to disable Bluetooth
            Intent intent = new Intent(ACTION_REQUEST_DISABLE);
            Activity activity = getCurrentActivity();
            if(activity != null) {
              // Request code 1 must match the value MainActivity.onActivityResult checks. That
              // handler reports a refusal to JS as "DENIED".
              activity.startActivityForResult(intent, 1, null);
            } else {
              // Activity is null, handle this situation
              promise.reject("BLUETOOTH_ERROR", "No current activity");
              return;
            }

            // Resolve the promise with a success message
            msg ="Bluetooth disable request send";
          } else {
            // Bluetooth is already disabled
            Log.e("Disabled", "bluetooth isalready disabled");

            msg ="Bluetooth is already disabled";
          }
        } else {
          msg ="Bluetooth request already denied";
        }
        // Resolve the promise with the message
        promise.resolve(msg);
      } catch (Exception e) {
        // Rejects with BLUETOOTH_ERROR. The shown flag stays set if it was already applied.
        Log.e("error", "error in diabling bluetooth" + e);
        promise.reject("BLUETOOTH_ERROR", e.getMessage());
      }
    }
  }
