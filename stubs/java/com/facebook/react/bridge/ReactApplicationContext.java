// Stand-in for React Native's ReactApplicationContext (the host is not rebuilt here).
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
