package com.lantavio.webcardio;

import android.app.Application;
import android.content.Context;

import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplication extends Application implements d.f.n.m {

  private final d.f.n.r mReactNativeHost =
      new d.f.n.r(this) {


        @Override
        protected String e() {
          return "index";
        }

        @Override
        protected List<d.f.n.s> g() {
          //noinspection UnnecessaryLocalVariable
          List<d.f.n.s> list = new d.f.n.f_2(this).a();
          // App modules are appended after the default package list, and each package exposes its
          // modules to JS.
          list.add(new WifiManagerPackage());
            list.add(new BluetoothPackage());
            list.add(new UploadPackage());
            list.add(new TimePackage());
            list.add(new PreferencePackage());
            list.add(new AlarmPackage());
            return list;
        }

        @Override
        public boolean l() {
          return false;
        }
      };

  @Override
  public d.f.n.r a() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before any native library is loaded. false means native exopackage is off.
    SoLoader.init(this, false);
    initializeFlipper(this, a().h());
  }

  private static void initializeFlipper(
      Context context, d.f.n.o reactInstanceManager) {

  }
}
