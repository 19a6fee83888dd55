// Stand-in for React Native's WritableMap (the host is not rebuilt here).
package com.facebook.react.bridge;

public interface WritableMap {
    void putBoolean(String key, boolean value);

    void putString(String key, String value);
}
