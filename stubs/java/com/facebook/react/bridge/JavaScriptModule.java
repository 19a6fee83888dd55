// Stand-in for React Native's JavaScriptModule marker (the host is not rebuilt here).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
