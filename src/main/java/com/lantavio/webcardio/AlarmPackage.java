package com.lantavio.webcardio;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Hands AlarmModule to the React Native host.
 */
public class AlarmPackage implements d.f.n.s {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new AlarmModule(reactContext));
    }
}
