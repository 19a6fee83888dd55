package com.lantavio.webcardio.ui.activity.assistant;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.ui.activity.PatchStatusActivity;

import com.lantavio.stubs.patch.StandInPatch;
import com.lantavio.webcardio.db.provider.DBHelper;
import com.lantavio.webcardio.db.provider.WebcardioProvider;
import com.lantavio.webcardio.patch.FindPatchConnection;
import com.lantavio.webcardio.patch.LivePatchConnection;
import com.lantavio.webcardio.patch.socket.FindPatchSocket;
import com.lantavio.webcardio.service.WebcardioService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatchConnectActivityTest {

    private Application app;
    private PatchConnectActivity connect;

    @Before
    public void registeredPatch() throws Exception {
        app = ScreenTestSupport.grantEverything();
        // The screen reads this id at start: it becomes ap_ssid and appears in the turn-off
        // message.
        PreferencesManager.putString(app, "patch_id", "AB1234");
        // The screen's patch search listens on a free port of this machine.
        try (DatagramSocket free = new DatagramSocket()) {
            FindPatchSocket.port = free.getLocalPort();
        }
    }

    @After
    public void stopPatchSearch() {
        // These are statics shared across tests, so teardown stops the search, drops the singleton
        // and puts the port back to 5001.
        LivePatchConnection.getInstance().disconnect();
        FindPatchConnection.getInstance().running = false;
        FindPatchConnection.instance = null;
        FindPatchSocket.port = 5001;
    }

    /**
     * Each call removes one recorded start-for-result, so calls must follow the order in which the
     * screen opened them.
     */
    private ShadowActivity.IntentForResult next() {
        return shadowOf(connect).getNextStartedActivityForResult();
    }

    /**
     * Delivers resultCode for that request as if the opened screen had finished.
     */
    private void answer(ShadowActivity.IntentForResult request, int resultCode) {
        shadowOf(connect).receiveResult(request.intent, resultCode, null);
    }

    @Test
    public void connectsAndShowsResultScreen() {
        connect = Robolectric.setupActivity(PatchConnectActivity.class);
        // Starting the screen sets Patch_status to 1 and copies the patch id into ap_ssid.
        assertEquals(1, PreferencesManager.getInt(app, "Patch_status"));
        assertEquals("AB1234", PreferencesManager.getString(app, "ap_ssid"));
        // Finds the receiver extra among the services the screen started; status codes for the
        // screen go through it.
        ResultReceiver receiver = ScreenTestSupport.serviceReceiver();

        // Code 0 leads to the success screen; idle runs whatever the send posted to the main
        // looper.
        receiver.send(0, null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult success = next();
        assertEquals(ConnectionErrorActivity.class.getName(), success.intent.getComponent().getClassName());
        // 1002 goes both as the request code and as an extra, because the result screen picks its
        // message from the extra (see resultScreenReturnsItsCode).
        assertEquals(1002, success.requestCode);
        assertEquals(1002, success.intent.getIntExtra("request_code", 0));

        // 2000 is what the success screen returns from its button, and it leads to instruction 3.
        answer(success, 2000);
        ShadowActivity.IntentForResult apply = next();
        assertEquals(InstructionActivity.class.getName(), apply.intent.getComponent().getClassName());
        assertEquals(3, apply.intent.getIntExtra("instruction_id", 0));

        // 2003 from the instruction screen opens ECG plotting under request code 1000.
        answer(apply, 2003);
        ShadowActivity.IntentForResult ecg = next();
        assertEquals(ECGPlottingActivity.class.getName(), ecg.intent.getComponent().getClassName());
        assertEquals(1000, ecg.requestCode);

        // RESULT_OK from ECG plotting marks the procedure started, opens the status screen and
        // finishes this one.
        answer(ecg, Activity.RESULT_OK);
        assertTrue(PreferencesManager.getBoolean(app, "procedure_started"));
        assertEquals(PatchStatusActivity.class.getName(), next().intent.getComponent().getClassName());
        assertTrue(connect.isFinishing());
    }

    @Test
    public void resultCodesOfTheFollowingScreens() {
        connect = Robolectric.setupActivity(PatchConnectActivity.class);
        // Calls onActivityResult directly to check each request and result pair on its own.
        connect.onActivityResult(1003, 2002, null);
        assertEquals(3, next().intent.getIntExtra("instruction_id", 0));

        // 2005 from ECG plotting opens the plotting screen again.
        connect.onActivityResult(1000, 2005, null);
        assertEquals(ECGPlottingActivity.class.getName(), next().intent.getComponent().getClassName());

        // 2001 is what the timeout screen returns on back; it shows a countdown instead of opening
        // anything at once.
        connect.onActivityResult(1001, 2001, null);
        assertEquals(View.VISIBLE, connect.findViewById(R.id.count_down_text_view).getVisibility());
        // idleFor moves the looper clock on by 120 s, so the countdown runs out without real
        // waiting and request 1001 is opened again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(1001, next().requestCode);

        // 2004 shows the turn-off message with the patch id, and 15 s later registration opens
        // with that id and this screen finishes.
        connect.onActivityResult(1003, 2004, null);
        assertEquals(String.format("%s %s", connect.getString(R.string.msg_turn_off_patch), "AB1234"),
                ((TextView) connect.findViewById(R.id.tv_status_message)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Intent registration = shadowOf(connect).getNextStartedActivity();
        assertEquals(PatchRegistrationActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals("AB1234", registration.getStringExtra("patch_id"));
        assertTrue(connect.isFinishing());
    }

    @Test
    public void cancelInRecoveryModeGoesStraightBack() {
        // In recovery mode a cancel from ECG plotting goes back to registration and the stored
        // patch id is set to "".
        PreferencesManager.putBoolean(app, "is_recovery_mode", true);
        connect = Robolectric.setupActivity(PatchConnectActivity.class);
        connect.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertEquals(PatchRegistrationActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferencesManager.getString(app, "patch_id"));
    }

    @Test
    public void resultScreenReturnsItsCode() {
        // Built with request_code 1002, the result screen shows the success text and its button
        // returns 2000.
        ConnectionErrorActivity success = Robolectric.buildActivity(ConnectionErrorActivity.class,
                new Intent().putExtra("request_code", 1002)).setup().get();
        assertEquals(success.getString(R.string.msg_patch_connect_success),
                ((TextView) success.findViewById(R.id.connection_message_text_view)).getText().toString());
        success.findViewById(R.id.connection_action_button).performClick();
        assertEquals(2000, shadowOf(success).getResultCode());
        assertTrue(success.isFinishing());

        // With request_code 1001, pressing back returns 2001.
        ConnectionErrorActivity timeout = Robolectric.buildActivity(ConnectionErrorActivity.class,
                new Intent().putExtra("request_code", 1001)).setup().get();
        timeout.onBackPressed();
        assertEquals(2001, shadowOf(timeout).getResultCode());
    }

    @Test
    public void findsAndConnectsToTheStandInPatch() throws Exception {
        // Clears the cached database helper so it is built again for this test's application.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        // Registers the provider under this authority so data written during the connection can be
        // stored.
        Robolectric.setupContentProvider(WebcardioProvider.class, "com.wizmobi.lantavio.provider");
        StandInPatch patch = new StandInPatch(FindPatchSocket.port);
        patch.patchId = "AB1234";
        patch.packetDuration = 100;
        patch.broadcastInterval = 100;
        patch.start();
        try {
            connect = Robolectric.setupActivity(PatchConnectActivity.class);
            ServiceController<WebcardioService> service = Robolectric.buildService(WebcardioService.class).create();
            // Robolectric only records startService calls, so each recorded intent is replayed
            // into a real service instance.
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                service.withIntent(intent).startCommand(0, 1);
            }
            ScreenTestSupport.idleUntil(() -> shadowOf(connect).peekNextStartedActivity() != null);
            assertEquals(ConnectionErrorActivity.class.getName(), next().intent.getComponent().getClassName());
            // After a real connection Patch_status is 0, whereas it is 1 just after the screen
            // starts.
            assertEquals(0, PreferencesManager.getInt(app, "Patch_status"));
        } finally {
            patch.close();
        }
    }
}
