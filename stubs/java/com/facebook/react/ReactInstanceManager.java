// Stand-in for React Native's ReactInstanceManager: holds the package list and the context.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
    private final List<ReactPackage> packages;
    private final ReactApplicationContext reactContext;

    ReactInstanceManager(List<ReactPackage> packages, ReactApplicationContext reactContext) {
        this.packages = packages;
        this.reactContext = reactContext;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }

    /**
     * Never null here, unlike React Native before its context is created.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }
}
