/*
 * Fetches each React Native module from the packages that MainApplication's host registers, calls
 * its methods by name with string arguments, and compares the reply against the promise or
 * callback string. The tests set Android state through Robolectric shadows or preferences first:
 * alarm permission, automatic time settings, Bluetooth, Wi-Fi scans and connectivity, and stored
 * ECG files. The upload tests share the class's server rule. A session token is taken from a
 * registration POST to that server, and the tests then check what was compressed, uploaded or
 * deleted.
 */
package com.lantavio.webcardio;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lantavio.stubs.rn.ReactHostExample;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each React Native module as MainApplication's host hands it out, called the way the bridge calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ReactModulesTest {
    /**
     * Shared by every test in the class, so PUT counts and stored uploads build up across tests.
     */
    @ClassRule
    public static final CloudServerRule server = new CloudServerRule();
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * Modules are built against this context, and its emitted events list is what the tests
     * compare to the events sent to JS.
     */
    private final ReactApplicationContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Each package's modules are created again on every lookup, and the first one whose name
     * matches is returned; an unknown name fails the test.
     */
    private NativeModule module(String name) {
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                if (module.getName().equals(name)) return module;
            }
        }
        throw new AssertionError("no module " + name);
    }

    /**
     * The reply strings seen in the assertions are "resolved x" and "rejected CODE message" for
     * promises, and "invoked [args]" for callbacks.
     */
    private String call(String module, String method, String... args) throws Exception {
        return ReactHostExample.call(module(module), method, args);
    }

    @Test
    public void alarmCheckGivesTheSystemAnswer() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("invoked [true]", call("AlarmModule", "canScheduleNotification"));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("invoked [false]", call("AlarmModule", "canScheduleNotification"));
    }

    @Test
    public void automaticTimeStatusesFollowTheSettings() throws Exception {
        // AUTO_TIME 0 and AUTO_TIME_ZONE 1 make the two statuses differ, so each bridge method is
        // shown to read its own setting.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        assertEquals("resolved false", call("TimeBridge", "getTImeAutoStatus"));
        assertEquals("resolved true", call("TimeBridge", "getTimeZoneAutoStatus"));
    }

    @Test
    public void preferencesAreReadAndWritten() throws Exception {
        // commit() writes the values at once so the bridge sees them; 1700000000123 needs a long
        // because it is past the int range.
        prefs.edit().putLong("expire", 1700000000123L).putInt("count", 7).putString("patch_id", "P-1")
                .putBoolean("flag", false).putFloat("level", 1.5f).commit();
        assertEquals("resolved 1700000000123", call("PreferenceBridge", "getSharedPreferenceValue", "expire"));
        assertEquals("resolved 7", call("PreferenceBridge", "getSharedPreferenceIntValue", "count"));
        assertEquals("resolved P-1", call("PreferenceBridge", "getSharedPreferenceStringValue", "patch_id"));
        // Booleans and floats come back through a callback ("invoked"), while the other getters
        // resolve a promise.
        assertEquals("invoked [false]", call("PreferenceBridge", "getSharedPreferenceTrueValue", "flag"));
        assertEquals("invoked [1.5]", call("PreferenceBridge", "getSharedPreferenceFloatValue", "level"));
        assertEquals("resolved Bluetooth request shown value set successfully",
                call("PreferenceBridge", "setBooleanValue", "bluetoothRequestShown", "true"));
        // The "false" argument is the default, so reading true shows the value just set was
        // stored.
        assertEquals("resolved true", call("PreferenceBridge", "getBooleanValue", "bluetoothRequestShown", "false"));
    }

    private void bluetoothOn() {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    /**
     * The disable request has to be sent with request code 1; the action and the code are compared
     * as one string so a mismatch shows both. The result is then delivered back to the activity.
     */
    private void answerDisableRequest(Activity activity, int resultCode) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothHandler.ACTION_REQUEST_DISABLE + " 1", request.intent.getAction() + " " + request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, null);
    }

    @Test
    public void bluetoothDisableRequestAllowed() throws Exception {
        bluetoothOn();
        // A live MainActivity gives the bridge a current activity to start the request from.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("resolved Bluetooth disable request send", call("BluetoothBridge", "disableBluetooth"));
        answerDisableRequest(activity, Activity.RESULT_OK);
        assertEquals("Bluetooth disabled successfully", ShadowToast.getTextOfLatestToast());
        // An accepted request shows only a toast and sends nothing to JS.
        assertEquals(Collections.emptyList(), context.getEmitted());
    }

    @Test
    public void refusedBluetoothDisableRequestIsReportedToJs() throws Exception {
        bluetoothOn();
        // Without an activity the call is rejected but still counts as shown, so the second call
        // answers "already denied" until the flag is reset below.
        assertEquals("rejected BLUETOOTH_ERROR No current activity", call("BluetoothBridge", "disableBluetooth"));
        assertEquals("resolved Bluetooth request already denied", call("BluetoothBridge", "disableBluetooth"));
        call("PreferenceBridge", "setBooleanValue", "bluetoothRequestShown", "false");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("resolved Bluetooth disable request send", call("BluetoothBridge", "disableBluetooth"));
        answerDisableRequest(activity, Activity.RESULT_CANCELED);
        // Cancelling the request sends a DENIED message event to JS.
        assertEquals(Arrays.asList("emit: [myEvent, {message=DENIED}]"), context.getEmitted());
    }

    /**
     * The scan results are delivered by broadcast, so the main looper is idled for the module's
     * receiver to handle them.
     */
    private void scanFinds(String... ssids) {
        ReactHostExample.scanFinds(app, ssids);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiConnectReportsItsStatus() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connecting first disables the button in JS, then waits for a scan that contains the
        // SSID.
        call("WifiManagerModule", "connectToWiFi", "PATCH-1", "secret12");
        scanFinds("Home", "PATCH-1");
        // The module has registered one network callback; calling it directly plays the system
        // reporting the network.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(5);
        callback.onAvailable(network);
        // When the network becomes available the process is bound to it and isConnected=true is
        // sent.
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        // A cancelled result for request code 1 sends DENIED, and the network callback is still
        // registered afterwards.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // A lost network ends with isConnected=false, the last of the four events.
        callback.onLost(network);
        assertEquals(Arrays.asList("emit: [onWiFiStatusChange, {buttonDisabled=true}]",
                "emit: [onWiFiStatusChange, {isConnected=true}]", "emit: [myEvent, {message=DENIED}]",
                "emit: [onWiFiStatusChange, {isConnected=false}]"), context.getEmitted());
    }

    @Test
    public void wifiConnectToAnAbsentNetworkEnablesTheButtonAgain() throws Exception {
        call("WifiManagerModule", "connectToWiFi", "PATCH-1", "secret12");
        // With the SSID not in the scan, the button is enabled again and no connection is tried.
        scanFinds("Home");
        assertEquals(Arrays.asList("emit: [onWiFiStatusChange, {buttonDisabled=true}]",
                "emit: [onWiFiStatusChange, {buttonDisabled=false}]"), context.getEmitted());
    }

    /**
     * Writes one raw file with one sample line and one session line in the Webcardio folder, and
     * points data_storage_path at its parent and patch_id at P-9, which is the layout the upload
     * bridge reads.
     */
    private File storeEcgFile() throws Exception {
        File root = Files.createTempDirectory("rn").toFile();
        File folder = new File(root, "Webcardio");
        folder.mkdirs();
        String lines = "{\"t\":1700000000000,\"d\":\"AAEC\"}\n[{\"id\":\"s1\",\"start\":1700000000000,\"end\":1700000060000}]\n";
        Files.write(new File(folder, "EcgData_1.txt").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString("data_storage_path", root.getPath()).putString("patch_id", "P-9").commit();
        return folder;
    }

    /**
     * Registers P-9 with a POST whose operation header chooses the call, and cuts the token out of
     * the JSON reply with a regex; without a token in the reply the whole reply is returned.
     */
    private String registerAtServer() throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("operation", "regDeviceWithId");
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"device_id\":\"P-9\",\"hospital_record_id\":\"H-1\"}".getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes one next() read the whole stream.
        String reply = new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return reply.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }

    @Test
    public void storedEcgFilesAreCompressedAndUploaded() throws Exception {
        File folder = storeEcgFile();
        prefs.edit().putString("session_token", registerAtServer()).commit();
        // A successful upload resolves true and deletes the raw text file.
        assertEquals("resolved true", call("UploadBridge", "uploadDataFiles", server.baseUrl));
        assertFalse(new File(folder, "EcgData_1.txt").exists());
        // Takes the first file of the device's upload folder, which this test expects to be its
        // single upload.
        File stored = new File(server.dataDir, "uploads/P-9").listFiles()[0];
        String json = new Scanner(new GZIPInputStream(new FileInputStream(stored)), "UTF-8").useDelimiter("\\A").next();
        // The compressed JSON starts with the device id and token from the header, and ends with
        // the sample line and the session list.
        assertTrue(json, json.startsWith("{\"device_id\":\"P-9\",\"token\":\""));
        assertTrue(json, json.endsWith("\"data\":[{\"t\":1700000000000,\"d\":\"AAEC\"}],"
                + "\"session\":[{\"id\":\"s1\",\"start\":1700000000000,\"end\":1700000060000}]}"));
        // A second call with no new raw files sends nothing again.
        long puts = server.count("PUT", 200);
        assertEquals("resolved true", call("UploadBridge", "uploadDataFiles", server.baseUrl));
        // An unchanged count of successful PUTs shows the second call sent nothing.
        assertEquals(puts, server.count("PUT", 200));
    }

    @Test
    public void compressionSkipsASampleLackingItsDataAndAnUnreadableSessionLine() throws Exception {
        File folder = storeEcgFile();
        // The first sample has no "d" and the session line is cut off, so the JSON keeps only the
        // second sample and an empty session list.
        Files.write(new File(folder, "EcgData_1.txt").toPath(), ("{\"t\":1700000000001}\n{\"t\":1700000000000,\"d\":\"AAEC\"}\n"
                + "[{\"id\":\"s1\",\"start\":1700000000000\n").getBytes(StandardCharsets.UTF_8));
        // The server refuses the unknown token, so the compressed file stays in the folder.
        prefs.edit().putString("session_token", "unknown").commit();
        assertEquals("resolved false", call("UploadBridge", "uploadDataFiles", server.baseUrl));
        // The compressed file is left in CompressedFolder because the upload failed.
        File gz = new File(folder, "CompressedFolder").listFiles()[0];
        String json = new Scanner(new GZIPInputStream(new FileInputStream(gz)), "UTF-8").useDelimiter("\\A").next();
        assertTrue(json, json.endsWith("\"data\":[{\"t\":1700000000000,\"d\":\"AAEC\"}],\"session\":[]}"));
    }

    @Test
    public void failedUploadsAndCompressionsResolveFalse() throws Exception {
        storeEcgFile();
        int closedPort;
        // Opening and closing a socket on port 0 yields a port that is most likely free, so a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("resolved false", call("UploadBridge", "uploadDataFiles", "http://127.0.0.1:" + closedPort + "/clinical/"));
        // A storage path that does not exist makes the bridge resolve false even with the server
        // reachable.
        prefs.edit().putString("data_storage_path", "/nonexistent/folder").commit();
        assertEquals("resolved false", call("UploadBridge", "uploadDataFiles", server.baseUrl));
    }
}
