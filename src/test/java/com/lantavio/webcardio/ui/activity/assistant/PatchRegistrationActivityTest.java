/*
 * Tests patch registration: entering and checking the serial, the confirmation dialog, which
 * screen follows in each mode, unlocking recovery mode with a password, and recovery registration
 * against the cloud server rule. setUp stores the patient data an earlier screen would have saved.
 * Helpers fill the serial and confirm, and poll until the next screen starts, because confirmation
 * finishes off the main thread.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.lantavio.webcardio.CloudServerRule;
import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatchRegistrationActivityTest {

    /**
     * Shared by all tests in the class; only the recovery registration test sends requests to it.
     */
    @ClassRule
    public static final CloudServerRule cloud = new CloudServerRule();

    private Application app;
    private PatchRegistrationActivity registration;

    @Before
    public void storePatient() {
        app = ScreenTestSupport.grantEverything();
        PreferencesManager.putString(app, "hospital_record_number", "HR-1001");
        PreferencesManager.putString(app, "patient_sex", "M");
        PreferencesManager.putString(app, "doctor_email", "doctor@example.com");
    }

    /**
     * Returns null when no error is set, so callers can compare with assertEquals.
     */
    private String serialError() {
        CharSequence error = ((TextInputLayout) registration.findViewById(R.id.input_layout_patch_id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Types the serial, clicks verify and confirms the latest dialog; it does not wait for the
     * result.
     */
    private void registerSerial(String serial) {
        ((EditText) registration.findViewById(R.id.et_patch_serial_number)).setText(serial);
        registration.findViewById(R.id.btn_verify_patch).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Polls with idleUntil, at most 10 s, until the screen has started another activity.
     */
    private void waitForNextScreen() throws Exception {
        ScreenTestSupport.idleUntil(() -> shadowOf(registration).peekNextStartedActivity() != null);
    }

    @Test
    public void serialIsValidatedConfirmedAndOpensPatchConnect() throws Exception {
        // With automatic mode supported, a confirmed serial leads to the connect screen opened for
        // result.
        PreferencesManager.putBoolean(app, "is_automatic_mode_supported", true);
        registration = Robolectric.setupActivity(PatchRegistrationActivity.class);
        EditText serial = registration.findViewById(R.id.et_patch_serial_number);

        // An empty field gives the empty-serial message.
        registration.findViewById(R.id.btn_verify_patch).performClick();
        assertEquals(registration.getString(R.string.msg_patch_serial_empty), serialError());
        // "ab-12" is read back as "AB12", which is too short.
        serial.setText("ab-12");
        registration.findViewById(R.id.btn_verify_patch).performClick();
        assertEquals(registration.getString(R.string.msg_patch_serial_min), serialError());
        // The field keeps only letters and digits, upper-cases them and holds 6 characters: "ab-12
        // 34x" becomes "AB1234X" and then "AB1234".
        serial.setText("ab-12 34x");
        assertEquals("AB1234", serial.getText().toString());
        registration.findViewById(R.id.btn_verify_patch).performClick();

        // The dialog shows the serial together with the stored record number and doctor email.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AB1234", ((TextView) confirm.findViewById(R.id.patch_id_value)).getText().toString());
        assertEquals("HR-1001", ((TextView) confirm.findViewById(R.id.patient_record_number_value)).getText().toString());
        assertEquals("doctor@example.com", ((TextView) confirm.findViewById(R.id.doctor_id_value)).getText().toString());
        confirm.findViewById(R.id.btn_confirm).performClick();

        waitForNextScreen();
        ShadowActivity.IntentForResult connect = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(PatchConnectActivity.class.getName(), connect.intent.getComponent().getClassName());
        // The connect screen is opened with request code 108, the serial as patch_id extra, and
        // the serial also saved to preferences.
        assertEquals(108, connect.requestCode);
        assertEquals("AB1234", connect.intent.getStringExtra("patch_id"));
        assertEquals("AB1234", PreferencesManager.getString(app, "patch_id"));
        assertEquals("HR-1001", PreferencesManager.getString(app, "hospital_record_number"));
    }

    @Test
    public void manualModeShowsHotspotDialogOrGuidedScreen() throws Exception {
        // With neither guided nor automatic mode set, showVerificationResult opens the hotspot
        // dialog named after the stored patch id.
        PreferencesManager.putString(app, "patch_id", "AB1234");
        registration = Robolectric.setupActivity(PatchRegistrationActivity.class);
        registration.showVerificationResult();
        ScreenTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        android.support.v7.app.AlertDialog hotspot = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("AB1234", ((TextView) hotspot.findViewById(R.id.networkName)).getText().toString());
        hotspot.findViewById(R.id.next_button).performClick();
        assertEquals(PatchConnectActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());

        // The flags build up: guided alone opens the hotspot setup screen.
        PreferencesManager.putBoolean(app, "is_guided_procedure", true);
        registration.showVerificationResult();
        waitForNextScreen();
        assertEquals(ConfigureHotspotActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());

        // With guided and automatic both set, instruction 2 opens instead, so automatic mode takes
        // precedence here.
        PreferencesManager.putBoolean(app, "is_automatic_mode_supported", true);
        registration.showVerificationResult();
        waitForNextScreen();
        Intent instruction = shadowOf(registration).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), instruction.getComponent().getClassName());
        assertEquals(2, instruction.getIntExtra("instruction_id", 0));
    }

    @Test
    public void recoveryModeNeedsThePassword() {
        registration = Robolectric.setupActivity(PatchRegistrationActivity.class);
        // Opens the recovery password dialog through the options menu.
        shadowOf(registration).clickMenuItem(R.id.menu_recovery_mode);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout passwordLayout = dialog.findViewById(R.id.til_password);
        EditText password = dialog.findViewById(R.id.et_password);

        // An empty password gives enter_pwd, a wrong one incorrect_pwd; only the
        // manual_termination_pswd string turns recovery mode on.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(registration.getString(R.string.enter_pwd), passwordLayout.getError().toString());
        password.setText("0000");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(registration.getString(R.string.incorrect_pwd), passwordLayout.getError().toString());
        password.setText(registration.getString(R.string.manual_termination_pswd));
        dialog.findViewById(R.id.btn_ok).performClick();

        assertTrue(PreferencesManager.getBoolean(app, "is_recovery_mode"));
        // Recovery mode changes both the title and the verify button's text.
        assertEquals(registration.getString(R.string.patch_recovery), registration.getTitle().toString());
        assertEquals(registration.getString(R.string.recover), ((TextView) registration.findViewById(R.id.btn_verify_patch)).getText().toString());
    }

    @Test
    @Config(instrumentedPackages = "retrofit2", shadows = ShadowRetrofitPlatform.class)
    public void recoveryRegistersWithTheServer() throws Exception {
        PreferencesManager.putBoolean(app, "is_recovery_mode", true);
        PreferencesManager.putBoolean(app, "is_automatic_mode_supported", true);
        PreferencesManager.putInt(app, "patient_age", 54);
        registration = Robolectric.setupActivity(PatchRegistrationActivity.class);
        // The first recovery registration of RC0001 succeeds and opens the connect screen.
        registerSerial("RC0001");

        waitForNextScreen();
        assertEquals(PatchConnectActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        // The server received the stored record number as hospital_record_id, and a session token
        // was saved.
        assertTrue(cloud.device("RC0001").contains("\"hospital_record_id\":\"HR-1001\""));
        assertTrue(PreferencesManager.getString(app, "session_token").length() > 0);

        // Registering the same serial with a different record number is refused by the server.
        PreferencesManager.putString(app, "hospital_record_number", "HR-2002");
        registerSerial("RC0001");
        // Waits until a showing dialog has its message view, so the text can be read.
        ScreenTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals(registration.getString(R.string.msg_contact_customer_support),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The verify button is enabled again, so the user can retry.
        assertTrue(registration.findViewById(R.id.btn_verify_patch).isEnabled());
    }
}
