// Stand-in for React Native's ReactNativeHost.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    protected abstract List<ReactPackage> getPackages();

    public abstract boolean getUseDeveloperSupport();

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            // Makes a bare context at once, loading no JS bundle, unlike React Native.
            reactInstanceManager = new ReactInstanceManager(getPackages(), new ReactApplicationContext(application));
        }
        return reactInstanceManager;
    }
}
