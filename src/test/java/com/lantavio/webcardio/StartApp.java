/*
 * Runs the app under Robolectric the way a device would start it: the application, then the
 * launcher activity and up to five screens, each started by the one before. It prints each screen
 * reached and the visible text of the last one, and saves a PNG of it. main runs the Robolectric
 * test through JUnitCore, prints failure traces, and exits with 0 or 1.
 */
package com.lantavio.webcardio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantavio.webcardio.ui.activity.assistant.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app in Robolectric as Android would (the application, then the launcher
 * activity and the screens it opens), and prints where it got and what the screen shows.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes drawing the view produce real pixels for the screenshot.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application started: " + app.getClass().getName());
            // A phone in use: storage mounted with room to spare, the permissions granted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The external storage directory gets 1000000 blocks, all free and available.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
            ScreenTestSupport.grantEverything();
            ScreenTestSupport.createProviders();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // With no launcher intent, or no class for it, the run ends early and passes after
            // printing why.
            if (intent == null) {
                System.out.println("no launcher activity in the manifest yet");
                return;
            }
            try {
                Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                System.out.println("launcher " + intent.getComponent().getClassName() + " is not in the build yet");
                return;
            }
            Activity activity = null;
            // At most five screens are followed, so screens that keep opening each other cannot
            // loop forever.
            for (int screen = 0; intent != null && screen < 5; screen++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).setup().get();
                // Five seconds of main-looper time let delayed posts run before the screen reads
                // which activity it started.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                System.out.println("screen opened: " + type.getName());
                intent = shadowOf(activity).getNextStartedActivity();
                // An intent without a component cannot be built as an activity, so following stops
                // there.
                if (intent != null && intent.getComponent() == null) intent = null;
            }
            System.out.println("screen shows:");
            printTexts(activity.getWindow().getDecorView());
            View root = activity.getWindow().getDecorView();
            // Both sizes are at least 1 because Bitmap.createBitmap rejects a zero width or
            // height, which a view that was never laid out has.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
        }

        /**
         * Walks the view tree depth first and prints non-empty TextView texts; a view that is not
         * VISIBLE is skipped along with all its children.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                    printTexts(((ViewGroup) view).getChildAt(index));
                }
            }
        }
    }
}
