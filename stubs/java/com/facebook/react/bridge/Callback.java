// Stand-in for React Native's Callback (the host is not rebuilt here).
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
