package com.lantavio.webcardio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    private ReactInstanceManager reactInstanceManager;


  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "WebcardioHybrid";
  }



  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Log.d() method helps us to log the messages.
    Log.d("MainActivity", "The request code is: " + requestCode);
    Log.d("MainActivity", "The result code is: " + resultCode);

    // Check if the request code matches the one for disabling Bluetooth.
    if (requestCode == 1) {
      // Only RESULT_OK shows the toast. Any other result, such as a cancel, emits "myEvent" with
      // "DENIED". It does so only when the instance manager and its React context exist, and
      // otherwise drops it silently.
      if (resultCode == Activity.RESULT_OK) {
        // If the result code is RESULT_OK, Bluetooth is disabled successfully.
        Log.d("MainActivity", "Bluetooth is disabled successfully");
        Toast.makeText(this, "Bluetooth disabled successfully", Toast.LENGTH_SHORT).show();
      }
      else if (reactInstanceManager != null) {
          // Get the React context from the React Instance Manager
          ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
          if (reactContext != null) {
              // Emit an event to notify the React Native code
              WritableMap eventParams = new WritableNativeMap();
              eventParams.putString("message", "DENIED");
              reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                      .emit("myEvent", eventParams);
          }
      }
    } else {
      // Log an error message if the requestCode is a different value.
      Log.e("MainActivity", "The request code of the activity started in disabling Bluetooth is: " + requestCode);
    }

  }





  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SplashScreen.show(this);
    // Passing null instead of savedInstanceState means saved state is never restored on
    // recreation.
    super.onCreate(null);
      // The field is set only after super.onCreate. Before that, onActivityResult sees null and
      // emits nothing.
      reactInstanceManager = getReactNativeHost().getReactInstanceManager();

  }
}
