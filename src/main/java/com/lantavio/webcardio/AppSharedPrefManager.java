/*
 * Gives JavaScript typed reads from the app's default SharedPreferences, plus a boolean read and
 * write against the separate "BluetoothHandlerPrefs" file. Most results are settled through
 * promises, some through callbacks, and each getter supplies its own default for absent keys.
 */
package com.lantavio.webcardio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AppSharedPrefManager extends ReactContextBaseJavaModule {

  private ReactApplicationContext reactContext;

  AppSharedPrefManager(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    return "PreferenceBridge";
  }

  @ReactMethod
  public void getSharedPreferenceValue(String key, Promise promise) {
        SharedPreferences sharedPref =PreferenceManager.getDefaultSharedPreferences(reactContext);
    // A missing key yields "0", because the long is turned into its decimal string before
    // resolving. A key stored with another type makes getLong throw ClassCastException.
    promise.resolve(String.valueOf(sharedPref.getLong(key, 0)));

  }

  @ReactMethod
  public void getSharedPreferenceStringValue(String key, Promise promise) {
   SharedPreferences sharedPref =PreferenceManager.getDefaultSharedPreferences(reactContext);
    // A missing key resolves to the empty string.
    promise.resolve(String.valueOf(sharedPref.getString(key, "")));
  }

  @ReactMethod
  public void getSharedPreferenceIntValue(String key, Promise promise) {
     SharedPreferences sharedPref =PreferenceManager.getDefaultSharedPreferences(reactContext);
    promise.resolve(String.valueOf(sharedPref.getInt(key, 0)));
  }

  @ReactMethod
  public void getSharedPreferenceTrueValue(String key, Callback callback) {
     SharedPreferences sharedPref =PreferenceManager.getDefaultSharedPreferences(reactContext);
    // A missing key reports true, unlike the other getters, which default to zero or empty.
    callback.invoke(sharedPref.getBoolean(key, true));
  }

  @ReactMethod
  public void getSharedPreferenceFloatValue(String key, Callback callback) {
     SharedPreferences sharedPref =PreferenceManager.getDefaultSharedPreferences(reactContext);
    callback.invoke(sharedPref.getFloat(key, 0));
  }

  @ReactMethod
  public void getBooleanValue(String key, boolean value, Promise promise) {
    // Reads the same file that BluetoothHandler uses, so these values are the ones its request
    // flag lives in; the caller supplies the default.
    SharedPreferences sharedPref = this.reactContext.getSharedPreferences("BluetoothHandlerPrefs", Context.MODE_PRIVATE);
    promise.resolve(sharedPref.getBoolean(key, value));
  }

  @ReactMethod
  public void setBooleanValue(String key, boolean value, Promise promise) {
      SharedPreferences sharedPref = this.reactContext.getSharedPreferences("BluetoothHandlerPrefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putBoolean(key, value);
      // apply writes asynchronously, so the promise resolves before the value is flushed to disk,
      // though in-process reads already see it.
      editor.apply();
      promise.resolve("Bluetooth request shown value set successfully");
  }
}
