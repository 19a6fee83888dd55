/*
 * Tests InstructionActivity on the three pages chosen by the instruction_id extra. Page 1 (skin
 * preparation) loads a picture, shows a follow-instructions dialog, and moves on to
 * PatientInfoActivity. Page 2 (turn on patch) passes the stored patch_id to PatchConnectActivity,
 * or to PatchRegistrationActivity after a replace confirmation. Page 3 (apply patch) follows
 * connection results sent through the service's ResultReceiver, opens ConnectionErrorActivity with
 * request codes, and finishes with a different result code for each exit path.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstructionActivityTest {

    private static InstructionActivity open(int instructionId) {
        // Builds a new, fully set-up activity on each call; earlier instances in the same test
        // stay alive.
        Intent intent = new Intent().putExtra("instruction_id", instructionId);
        return Robolectric.buildActivity(InstructionActivity.class, intent).setup().get();
    }

    private static String text(InstructionActivity activity) {
        return ((TextView) activity.findViewById(R.id.instruction_text_view)).getText().toString();
    }

    @Test
    public void stepsThroughPagesWithPictures() throws Exception {
        Application app = ScreenTestSupport.grantEverything();
        final InstructionActivity skin = open(1);
        assertEquals(skin.getString(R.string.skin_preparation_title), skin.getTitle().toString());
        assertEquals(skin.getString(R.string.skin_preparation_message), text(skin));
        // The picture is set asynchronously, so the test idles until the image view has a
        // drawable.
        ScreenTestSupport.idleUntil(() -> ((ImageView) skin.findViewById(R.id.instruction_image_view)).getDrawable() != null);
        // The follow-instructions dialog appears only after a further 300 ms of idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(skin.getString(R.string.follow_onscreen_instruction),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        skin.findViewById(R.id.next_button).performClick();
        assertEquals(PatientInfoActivity.class.getName(), shadowOf(skin).getNextStartedActivity().getComponent().getClassName());

        // Stored before page 2 is opened; both intents checked below must carry this value.
        PreferencesManager.putString(app, "patch_id", "AB1234");
        final InstructionActivity turnOn = open(2);
        assertEquals(turnOn.getString(R.string.turn_on_patch_message), text(turnOn));
        ScreenTestSupport.idleUntil(() -> ((ImageView) turnOn.findViewById(R.id.instruction_image_view)).getDrawable() != null);
        turnOn.findViewById(R.id.next_button).performClick();
        Intent connect = shadowOf(turnOn).getNextStartedActivity();
        assertEquals(PatchConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("AB1234", connect.getStringExtra("patch_id"));

        turnOn.findViewById(R.id.replace_patch_button).performClick();
        // Confirms the replace dialog; the idle lets the posted work start registration and finish
        // this screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent replace = shadowOf(turnOn).getNextStartedActivity();
        assertEquals(PatchRegistrationActivity.class.getName(), replace.getComponent().getClassName());
        assertEquals("AB1234", replace.getStringExtra("patch_id"));
        assertTrue(turnOn.isFinishing());
    }

    @Test
    public void applyPatchFollowsTheConnection() {
        ScreenTestSupport.grantEverything();
        InstructionActivity apply = open(3);
        View next = apply.findViewById(R.id.next_button);
        // On the apply page, Next stays invisible until the patch reports a connection.
        assertEquals(View.INVISIBLE, next.getVisibility());
        // Result codes sent through this receiver play the part of the service's connection
        // reports.
        ResultReceiver receiver = ScreenTestSupport.serviceReceiver();

        // Result 0 shows the connected message, reveals Next and opens ConnectionErrorActivity
        // with request_code 1002.
        receiver.send(0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(apply.getString(R.string.connected_message), text(apply));
        assertEquals(View.VISIBLE, next.getVisibility());
        Intent connected = shadowOf(apply).getNextStartedActivity();
        assertEquals(ConnectionErrorActivity.class.getName(), connected.getComponent().getClassName());
        assertEquals(1002, connected.getIntExtra("request_code", 0));

        // Result 1 shows the disconnected message in red; after three more minutes without a
        // connection, ConnectionErrorActivity opens with request_code 1001.
        receiver.send(1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(apply.getString(R.string.disconnected_message), text(apply));
        assertEquals(Color.RED, ((TextView) apply.findViewById(R.id.instruction_text_view)).getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Intent timeout = shadowOf(apply).getNextStartedActivity();
        assertEquals(1001, timeout.getIntExtra("request_code", 0));

        // Returning result 2001 for that request restarts the wait, so another three minutes
        // brings another 1001 request.
        shadowOf(apply).receiveResult(timeout, 2001, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(1001, shadowOf(apply).getNextStartedActivity().getIntExtra("request_code", 0));
    }

    @Test
    public void applyPatchResultCodes() {
        ScreenTestSupport.grantEverything();
        InstructionActivity apply = open(3);
        ScreenTestSupport.serviceReceiver().send(0, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing Next after a connection finishes with result 2003.
        apply.findViewById(R.id.next_button).performClick();
        assertEquals(2003, shadowOf(apply).getResultCode());

        InstructionActivity back = open(3);
        // Back asks for confirmation first; accepting finishes with result 2004.
        back.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(back.getString(R.string.msg_warnging_restart), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2004, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());

        // Recreating the apply page finishes it with result 2002 rather than restoring it.
        InstructionActivity recreated = Robolectric.buildActivity(InstructionActivity.class,
                new Intent().putExtra("instruction_id", 3)).setup().recreate().get();
        assertEquals(2002, shadowOf(recreated).getResultCode());
        assertTrue(recreated.isFinishing());
    }
}
