package com.lantavio.webcardio.ui.activity.assistant;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the assistant screen tests. */
public final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /** Grants what the permission screen asks for, so the screens under test stay on top. */
    public static Application grantEverything() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        return app;
    }

    /** Creates each content provider that the manifest declares, as Android does when the process starts. */
    public static void createProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /** The receiver the screen handed to WebcardioService; the service reports its status codes there. */
    public static ResultReceiver serviceReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getParcelableExtra("receiver") != null) return i.getParcelableExtra("receiver");
        }
        throw new AssertionError("no receiver given to WebcardioService");
    }

    /** Runs the main looper until the condition holds (work finishing on background threads), at most 10 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
