// Stands in for the React Native host and its JavaScript: loads MainApplication's packages, calls their
// @ReactMethods and prints what they resolve, invoke and emit (React Native itself cannot run here).
package com.lantavio.stubs.rn;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.lantavio.webcardio.MainActivity;
import com.lantavio.webcardio.MainApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Usage: ReactHostExample STEP|FILE ..., each argument a step or a file of steps, one per line:
 * "Module.method arg ..." calls a @ReactMethod (a Promise or Callback parameter is supplied by the host);
 * "pref KEY VALUE" writes a default preference as the app's other side would; the device's part:
 * "exact-alarms allowed|refused", "bluetooth on|off", "bluetooth-result allowed|refused" (answer to the disable request),
 * "wifi-scan SSID ..." (a scan finishes and sees these networks), "wifi-join" (the requested network comes up).
 */
public class ReactHostExample {

    /**
     * Runs all steps inside one Robolectric test and exits with 0 only when that test passed.
     */
    public static void main(String[] args) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String arg : args) {
            // An argument naming an existing regular file adds all its lines; any other argument
            // is one step by itself, so a step with spaces must be passed as a single argument.
            if (Files.isRegularFile(Paths.get(arg))) lines.addAll(Files.readAllLines(Paths.get(arg)));
            else lines.add(arg);
        }
        // JUnitCore creates Host itself, so the steps reach it through this property, joined by
        // newlines here and split again in Host.run.
        System.setProperty("rn.example.steps", String.join("\n", lines));
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What JS gets back from one call: the promise's or the callback's outcome. */
    public static class Reply implements Promise, Callback {
        /**
         * volatile, so a write from a module's worker thread is seen by the polling loop in await;
         * the last of resolve, reject or invoke wins.
         */
        private volatile String outcome;

        @Override
        public void resolve(Object value) {
            outcome = "resolved " + value;
        }

        @Override
        public void reject(String code, String message) {
            outcome = "rejected " + code + " " + message;
        }

        @Override
        public void invoke(Object... args) {
            outcome = "invoked " + Arrays.toString(args);
        }

        /** Waits at most 30 s, running the main thread's messages meanwhile. */
        public String await() throws InterruptedException {
            // Loops until an outcome is set or 30000 ms pass. On timeout it returns null, which
            // the step then prints as "null".
            for (long end = System.currentTimeMillis() + 30000; outcome == null && System.currentTimeMillis() < end; ) {
                // Idling the main looper runs work a module posted to the main thread; without it,
                // a reply posted there would never arrive.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return outcome;
        }
    }

    /** Calls the @ReactMethod of that name as the bridge does, converting the words to its parameters. */
    public static String call(NativeModule module, String name, String... words) throws Exception {
        // Overloads are not told apart: the first declared method with this name and @ReactMethod
        // is used, and getDeclaredMethods has no fixed order.
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            method.setAccessible(true);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            Reply reply = null;
            // i walks the parameters and word walks the words, because Promise and Callback
            // parameters take no word. Example: for (String ssid, Promise p) and words ["AP1"],
            // values becomes ["AP1", new Reply]. Too few words throw
            // ArrayIndexOutOfBoundsException; extra words are ignored.
            for (int i = 0, word = 0; i < types.length; i++) {
                if (types[i] == Promise.class || types[i] == Callback.class) values[i] = reply = new Reply();
                else if (types[i] == boolean.class) values[i] = Boolean.parseBoolean(words[word++]);
                else if (types[i] == int.class) values[i] = Integer.parseInt(words[word++]);
                else values[i] = words[word++];
            }
            Object returned = method.invoke(module, values);
            // With a Reply the call waits for its outcome. Otherwise a void method reports "done"
            // and any other reports its return value.
            return reply != null ? reply.await() : method.getReturnType() == void.class ? "done" : "returned " + returned;
        }
        return "no such @ReactMethod";
    }

    /** A Wi-Fi scan finishes and sees these networks. */
    public static void scanFinds(Context app, String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Each result carries only its SSID; other fields keep their defaults.
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        // The results are set before the broadcast, so a receiver that reads the scan results on
        // SCAN_RESULTS_AVAILABLE_ACTION sees them.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = MainApplication.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
            // setup() takes MainActivity through create, start and resume before any step. The
            // bluetooth-result step answers this activity's pending startActivityForResult.
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The modules below are created with this running context, and their events are read
            // back from it after each step.
            ReactApplicationContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            Map<String, NativeModule> modules = new LinkedHashMap<>();
            for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    // Keyed by getName(); a later module with the same name replaces the earlier
                    // one.
                    modules.put(module.getName(), module);
                }
            }
            System.out.println("modules: " + modules.keySet());
            // Counts emitted events already printed, so each step prints only the events it
            // caused.
            int seen = 0;
            for (String line : System.getProperty("rn.example.steps").split("\n")) {
                // Only the first character is checked for #, since startsWith runs on the
                // untrimmed line.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] words = line.trim().split("\\s+");
                String[] rest = Arrays.copyOfRange(words, 1, words.length);
                System.out.println("> " + line.trim());
                if (words[0].equals("pref")) {
                    // commit writes synchronously, so the value is in place before the next step;
                    // every value is stored as a string.
                    PreferenceManager.getDefaultSharedPreferences(app).edit().putString(words[1], words[2]).commit();
                } else if (words[0].equals("bluetooth")) {
                    shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(words[1].equals("on"));
                } else if (words[0].equals("exact-alarms")) {
                    ShadowAlarmManager.setCanScheduleExactAlarms(words[1].equals("allowed"));
                } else if (words[0].equals("bluetooth-result")) {
                    // Only the next pending request is answered. The toast count taken before the
                    // result shows whether handling it showed a new toast.
                    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                    if (request == null) {
                        System.out.println("  no request pending");
                    } else {
                        int toasts = ShadowToast.shownToastCount();
                        shadowOf(activity).receiveResult(request.intent, words[1].equals("allowed") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                    }
                } else if (words[0].equals("wifi-scan")) {
                    scanFinds(app, rest);
                } else if (words[0].equals("wifi-join")) {
                    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Every registered callback is told network 1 is available. Iterating over a
                    // copy lets a callback unregister itself during the loop without a
                    // ConcurrentModificationException.
                    for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                        callback.onAvailable(ShadowNetwork.newInstance(1));
                    }
                } else {
                    // The module name is the text before the first dot. Math.max keeps substring
                    // from failing on a word without a dot, and the method name below is then the
                    // whole word.
                    NativeModule module = modules.get(words[0].substring(0, Math.max(words[0].indexOf('.'), 0)));
                    System.out.println("  " + (module == null ? "no such module" : call(module, words[0].substring(words[0].indexOf('.') + 1), rest)));
                }
                // Main-thread work queued by the step runs before its emitted events are printed.
                shadowOf(Looper.getMainLooper()).idle();
                List<String> emitted = context.getEmitted();
                for (; seen < emitted.size(); seen++) System.out.println("  JS " + emitted.get(seen));
            }
        }
    }
}
