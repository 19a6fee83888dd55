/*
 * Runs the Bluetooth handover through WebcardioService in server mode 810 and client mode 809,
 * with the test writing and reading the other phone's side of the shadow RFCOMM sockets. The
 * server test sends a handover JSON and checks the acknowledgement and the stored preferences; the
 * client test reads the JSON the service sends and answers the acknowledgement. The remaining
 * tests call the connection callbacks or send the payload broadcast directly, and check
 * handover_status and the local broadcasts. The callbacks share the singleton BTConnectionManager,
 * whose connection and callback are cleared after each test.
 */
package com.lantavio.webcardio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantavio.webcardio.common.HandoverStatus;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.service.WebcardioService;
import com.lantavio.webcardio.ui.activity.assistant.ScreenTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth handover through the service's modes 810 (server) and 809 (client); Robolectric's
 * Bluetooth shadows stand in for the radio and the test plays the other phone on the shadow sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class HandoverTest {

    /**
     * Both sides of the handover use this service UUID.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A singleton shared by every test, so tearDown has to clear its fields.
     */
    private final BTConnectionManager manager = BTConnectionManager.getInstance();
    /** Local broadcasts seen, as "action:payload". */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    /** Keeps the name, UUID and socket the server listens with. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        static String name;
        static UUID uuid;
        /**
         * volatile so the socket stored by the service is seen by the test's polling.
         */
        static volatile BluetoothServerSocket serverSocket;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            ListeningAdapter.name = name;
            ListeningAdapter.uuid = uuid;
            return serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    /**
     * Clearing the static LocalBroadcastManager instance drops receivers from earlier tests, then
     * one receiver records the four handover actions with their payloads.
     */
    @Before
    public void setUp() {
        // The static instance would keep the receivers of earlier tests' services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"BT_M_BCAST_ON_MSG_RECD", "BT_M_BCAST_HANDOVER_PAYLOAD_RECD",
                "BT_M_BCAST_SEND_RESTART_PATCH", "BT_M_BCAST_DISCONNECTED"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + ":" + intent.getStringExtra("payload"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Leaving these set would let the next test start with an old connection or callback.
        manager.connection = null;
        manager.callback = null;
    }

    @Test
    @Config(shadows = ListeningAdapter.class)
    public void serverStoresTheHandedOverSessionAndAnswersPatchConnectAck() throws Exception {
        // The service is created first so its receivers exist before the manager starts.
        Robolectric.buildService(WebcardioService.class).create();
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt("bt_manager_mode", 810);
        // Mode 810 makes the manager listen as a server; the test then waits until a server socket
        // has been made.
        assertTrue(WebcardioService.startBluetoothManager(context, bundle));
        ScreenTestSupport.idleUntil(() -> ListeningAdapter.serverSocket != null);
        assertEquals("WBC786", ListeningAdapter.name);
        assertEquals(SERVICE_UUID, ListeningAdapter.uuid);

        // The shadow server socket accepts a connection from the given remote device and returns
        // the socket that the test writes into and reads from.
        BluetoothSocket link = shadowOf(ListeningAdapter.serverSocket)
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"));
        // A token longer than one 1024-byte read, and 30 days, past int milliseconds.
        String token = new String(new char[1500]).replace('\0', 't');
        // writeUTF puts a two-byte length before the text, which the service reads back as one
        // message.
        new DataOutputStream(shadowOf(link).getInputStreamFeeder()).writeUTF("{\"patch_id\":\"WBC1234\",\"ssid\":\"WBC1234\","
                + "\"password\":\"a1b2c3d4\",\"duration\":2592000,\"token\":\"" + token + "\",\"sleep_time\":3600,\"name\":\"\"}");
        long before = System.currentTimeMillis();

        assertEquals("PATCH_CONNECT_ACK", readMessage(shadowOf(link).getOutputStreamSink()));
        ScreenTestSupport.idleUntil(() -> token.equals(PreferencesManager.getString(context, "session_token")));
        assertEquals("WBC1234", PreferencesManager.getString(context, "patch_id"));
        assertEquals("WBC1234", PreferencesManager.getString(context, "ap_ssid"));
        assertEquals("a1b2c3d4", PreferencesManager.getString(context, "ap_password"));
        assertEquals(3600, PreferencesManager.getInt(context, "patch_sleep_time"));
        long end = PreferencesManager.getLong(context, "procedure_complete_time", 0L);
        // 2592000 seconds times 1000 is 2592000000 ms, above the int maximum of 2147483647, so the
        // end time is checked to lie between the start and now plus that span.
        assertTrue(end >= before + 2592000000L && end <= System.currentTimeMillis() + 2592000000L);
        assertEquals(HandoverStatus.COMPLETE, PreferencesManager.getInt(context, "handover_status"));
        // The server drops its connection once the handover is stored.
        assertNull(manager.connection);
        // Closing the link after the payload is the handover's end, not a lost link.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broadcasts.contains("BT_M_BCAST_DISCONNECTED:"));
    }

    @Test
    public void clientSendsTheSessionToTheStoredAddressAndMovesOnAtTheAck() throws Exception {
        PreferencesManager.putString(context, "patch_id", "WBC1234");
        PreferencesManager.putString(context, "session_token", "tok-1");
        // 1440 minutes times 60 gives the 86400 seconds sent as "duration".
        PreferencesManager.putInt(context, "procedure_duration", 1440);
        Robolectric.buildService(WebcardioService.class).create();
        BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A bonded peer lets the client connect straight away; the test later expects the bond to
        // be removed.
        shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(peer).setCreatedBond(true);

        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt("bt_manager_mode", 809);
        // The address is padded with spaces, yet the link read below is the one to the bare
        // address.
        bundle.putString("bt_device", " 00:11:22:33:44:55 ");
        assertTrue(WebcardioService.startBluetoothManager(context, bundle));
        BluetoothSocket link = peer.createRfcommSocketToServiceRecord(SERVICE_UUID);

        JsonObject payload = JsonParser.parseString(readMessage(shadowOf(link).getOutputStreamSink())).getAsJsonObject();
        assertEquals("WBC1234", payload.get("patch_id").getAsString());
        assertEquals("WBC1234", payload.get("ssid").getAsString());
        assertEquals("tok-1", payload.get("token").getAsString());
        assertEquals(86400, payload.get("duration").getAsInt());
        assertEquals(PreferencesManager.getString(context, "handover_ap_password"), payload.get("password").getAsString());
        // The AP password is generated, stored as handover_ap_password, and is 8 characters long.
        assertEquals(8, payload.get("password").getAsString().length());
        assertEquals(HandoverStatus.CONNECTED, PreferencesManager.getInt(context, "handover_status"));

        // The acknowledgement drops the connection, turns on patch restart mode, marks the
        // handover complete and removes the bond.
        new DataOutputStream(shadowOf(link).getInputStreamFeeder()).writeUTF("PATCH_CONNECT_ACK");
        ScreenTestSupport.idleUntil(() -> manager.connection == null && PreferencesManager.getBoolean(context, "patch_restart_mode_enabled"));
        assertEquals(HandoverStatus.COMPLETE, PreferencesManager.getInt(context, "handover_status"));
        assertEquals(BluetoothDevice.BOND_NONE, peer.getBondState());
    }

    @Test
    public void handoverAckIsRecordedOnTheClientAndByeIsIgnoredByTheServer() {
        // The manager's fields are set by hand so the callbacks can run without the service.
        manager.context = context;
        manager.connection = BTClientConnection.getInstance();
        // A HANDOVER_ACK on the client is stored in handover_status and also broadcast.
        new BTClientConnectionCallbackImpl(manager).onMessageReceived("HANDOVER_ACK");
        assertEquals(HandoverStatus.HANDOVER_ACK_RECEIVED, PreferencesManager.getInt(context, "handover_status"));

        PreferencesManager.putInt(context, "handover_status", 0);
        // BYE on the server is neither broadcast nor stored, so only the client's broadcast is
        // listed and the status stays 0.
        new BTServerConnectionCallbackImpl(manager).onMessageReceived("BYE");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[BT_M_BCAST_ON_MSG_RECD:HANDOVER_ACK]", broadcasts.toString());
        assertEquals(0, PreferencesManager.getInt(context, "handover_status"));
    }

    @Test
    public void aLostLinkFailsTheClientHandoverOnlyBeforeItCompletes() {
        manager.context = context;
        manager.callback = new BTClientConnectionCallbackImpl(manager);
        PreferencesManager.putInt(context, "handover_status", HandoverStatus.CONNECTING);
        // A lost link while connecting marks the handover FAILED.
        manager.callback.onDisconnected();
        assertEquals(HandoverStatus.FAILED, PreferencesManager.getInt(context, "handover_status"));

        PreferencesManager.putInt(context, "handover_status", HandoverStatus.COMPLETE);
        // After COMPLETE, neither an error nor a lost link changes the status.
        manager.callback.onError("gone");
        manager.callback.onDisconnected();
        assertEquals(HandoverStatus.COMPLETE, PreferencesManager.getInt(context, "handover_status"));
    }

    @Test
    public void aMalformedPayloadStoresNothing() {
        PreferencesManager.putString(context, "session_token", "kept");
        Robolectric.buildService(WebcardioService.class).create();
        // A truncated JSON object and a bare acknowledgement each reach the payload receiver, and
        // neither is stored.
        for (String payload : new String[]{"{\"patch_id\":\"WBC9\",\"token\":", "PATCH_CONNECT_ACK"}) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("BT_M_BCAST_HANDOVER_PAYLOAD_RECD").putExtra("payload", payload));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kept", PreferencesManager.getString(context, "session_token"));
        // patch_id reads as empty because it was never written.
        assertEquals("", PreferencesManager.getString(context, "patch_id"));
    }

    /** Waits for one message on the peer's side, running the main looper meanwhile. */
    private static String readMessage(InputStream in) throws Exception {
        ScreenTestSupport.idleUntil(() -> in.available() > 0);
        return new DataInputStream(in).readUTF();
    }
}
