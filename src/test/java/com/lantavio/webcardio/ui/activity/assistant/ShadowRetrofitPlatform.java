package com.lantavio.webcardio.ui.activity.assistant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;

/**
 * On a phone Retrofit picks its Android platform, which delivers callbacks on the main thread, by
 * the VM name "Dalvik"; Robolectric reports the JVM's name, so this hands Retrofit that platform.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected static Object findPlatform() throws Exception {
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        return android.newInstance();
    }
}
