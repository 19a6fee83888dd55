// Stand-in for com.facebook.soloader.SoLoader: React Native's native libraries are not loaded here.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
