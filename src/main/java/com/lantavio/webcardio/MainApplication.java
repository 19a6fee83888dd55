/*
 * Sets up the React Native host for the process. The host uses "index" as the JS entry module and
 * registers the autolinked packages followed by six app packages. On startup the native library
 * loader is initialised before the React instance manager is requested.
 */
package com.lantavio.webcardio;

import android.app.Application;
import android.content.Context;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {


        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected List<ReactPackage> getPackages() {
          //noinspection UnnecessaryLocalVariable
          List<ReactPackage> list = new PackageList(this).getPackages();
          // The app's own packages are appended after the autolinked list, so they are registered
          // alongside every package that PackageList returns.
          list.add(new WifiManagerPackage());
            list.add(new BluetoothPackage());
            list.add(new UploadPackage());
            list.add(new TimePackage());
            list.add(new PreferencePackage());
            list.add(new AlarmPackage());
            return list;
        }

        @Override
        public boolean getUseDeveloperSupport() {
          // With developer support off, the JS bundle is loaded from the packaged asset rather
          // than from a development server.
          return false;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native libraries must be loadable before any React instance is created, so this runs before
    // the instance manager is requested.
    SoLoader.init(this, false);
    // The helper's body is empty, so the only effect of this line is the getReactInstanceManager
    // call, which builds the instance manager on first use.
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }

  private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {

  }
}
