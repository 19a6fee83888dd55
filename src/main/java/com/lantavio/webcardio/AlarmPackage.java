/*
 * Builds the one native module of this package, an AlarmModule tied to the given React context,
 * whenever the React Native host asks for modules.
 */
package com.lantavio.webcardio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Hands AlarmModule to the React Native host.
 */
public class AlarmPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Collections.singletonList gives a fixed one-element list, so the host cannot add to it.
        return Collections.<NativeModule>singletonList(new AlarmModule(reactContext));
    }
}
