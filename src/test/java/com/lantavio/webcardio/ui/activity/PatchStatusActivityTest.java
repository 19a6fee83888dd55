/*
 * Checks PatchStatusActivity under Robolectric. setUp grants permissions through ScreenTestSupport
 * and marks a procedure as started. open stores a Patch_status, then builds and sets up the
 * activity. Service results are pushed into the receiver that ScreenTestSupport.serviceReceiver
 * returns, and the main looper is idled after each one so the screen updates before the asserts.
 * The tests cover the text shown for each status code, the password-guarded stop, the menu dialogs
 * and links, the hospital id dialog and the diary fragments.
 */
package com.lantavio.webcardio.ui.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.ui.fragment.HolterDiaryFragment;
import com.lantavio.webcardio.ui.activity.assistant.ScreenTestSupport;
import com.lantavio.webcardio.ui.fragment.HolterDiarySaveFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatchStatusActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = ScreenTestSupport.grantEverything();
        PreferencesManager.putBoolean(app, "procedure_started", true);
    }

    private PatchStatusActivity open(int storedStatus, Intent intent) {
        // The status is stored before the activity is built, because the first test reads the text
        // for status 1 right after creation.
        PreferencesManager.putInt(app, "Patch_status", storedStatus);
        return Robolectric.buildActivity(PatchStatusActivity.class, intent).setup().get();
    }

    private static void send(ResultReceiver receiver, int status, Bundle data) {
        receiver.send(status, data);
        // Idling runs whatever the receiver posted to the main looper, so the views are updated
        // when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(PatchStatusActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheStoredStatusThenTheServiceResults() {
        // A fixed turn-off time gives a known formatted string in the text for status 8.
        long turnedOff = 1_500_000_000_000L;
        PreferencesManager.putLong(app, "turnoff_request_time", turnedOff);
        PatchStatusActivity activity = open(1, null);
        assertEquals(app.getString(R.string.patch_waiting_message_manual_mode), text(activity, R.id.textView));
        ResultReceiver receiver = ScreenTestSupport.serviceReceiver();

        Bundle streaming = new Bundle();
        streaming.putInt("remaining_time", 5);
        send(receiver, 0, streaming);
        assertEquals(app.getString(R.string.patch_connected_message), text(activity, R.id.textView));
        // A remaining_time of 5 in the bundle gives "Time remaining: 5 minutes".
        assertEquals("Time remaining: 5 minutes", text(activity, R.id.last_sleep_time));

        send(receiver, 8, new Bundle());
        assertEquals(app.getString(R.string.msg_patch_turned_off_at) + Utils.formatDateTime(turnedOff),
                text(activity, R.id.textView));
        // After status 8 the restart button reads the finish text.
        assertEquals(app.getString(R.string.finish), text(activity, R.id.restart));
    }

    @Test
    public void statusCodesMapToTheirScreenStates() {
        PatchStatusActivity activity = open(1, null);
        ResultReceiver receiver = ScreenTestSupport.serviceReceiver();
        String sleep = app.getString(R.string.msg_patch_sleep_mode_expected_reconnecte_at);
        // Codes map in pairs: -2 and -1 to the disconnected text, 2 and 3 to the sleep text, 4 and
        // 7 to in progress, 1 and 10 to waiting. With an empty bundle the sleep text ends in
        // Utils.formatTime(0). All cases run in order on one activity, so each must replace the
        // text left by the one before.
        Object[][] cases = {
                {-2, app.getString(R.string.error_message_disconnected)},
                {-1, app.getString(R.string.error_message_disconnected)},
                {2, sleep + Utils.formatTime(0)},
                {3, sleep + Utils.formatTime(0)},
                {4, app.getString(R.string.msg_patch_procedure_in_progress)},
                {7, app.getString(R.string.msg_patch_procedure_in_progress)},
                {1, app.getString(R.string.patch_waiting_message_manual_mode)},
                {10, app.getString(R.string.patch_waiting_message_manual_mode)},
        };
        for (Object[] c : cases) {
            send(receiver, (Integer) c[0], new Bundle());
            assertEquals("status " + c[0], c[1], text(activity, R.id.textView));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());

        // Result 1001 opens the dialog that holds the hospital id field.
        send(receiver, 1001, new Bundle());
        assertTrue(latestDialog().isShowing());
        assertTrue(latestDialog().findViewById(R.id.et_hospital_id) != null);
    }

    @Test
    public void stopRecordingNeedsTheTerminationPassword() {
        PatchStatusActivity activity = open(1, null);
        // Clearing earlier starts means the later null check sees only what the stop dialog sends.
        shadowOf(app).clearStartedServices();
        shadowOf(activity).clickMenuItem(R.id.action_stop_recording);
        AlertDialog dialog = latestDialog();
        EditText password = dialog.findViewById(R.id.et_password);
        TextInputLayout layout = dialog.findViewById(R.id.til_password);
        View ok = dialog.findViewById(R.id.btn_ok);

        // An empty password and then a wrong one each set an error, and neither sets the
        // force-stop flag nor starts the service.
        ok.performClick();
        assertEquals(app.getString(R.string.enter_pwd), layout.getError());
        password.setText("not-the-password");
        ok.performClick();
        assertEquals(app.getString(R.string.incorrect_pwd), layout.getError());
        assertFalse(PreferencesManager.getBoolean(app, "is_force_procedure_stop", false));
        assertNull(shadowOf(app).getNextStartedService());

        // Only the password from the resources sets the flag, sends the stop action and closes the
        // dialog.
        password.setText(app.getString(R.string.manual_termination_pswd));
        ok.performClick();
        assertTrue(PreferencesManager.getBoolean(app, "is_force_procedure_stop", false));
        assertEquals("com.lantavio.webcardio.ACTION_STOP_PROCEDURE", shadowOf(app).getNextStartedService().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void menuItemsLinksAndButtonAct() {
        PatchStatusActivity activity = open(1, null);
        shadowOf(activity).clickMenuItem(R.id.about);
        TextView version = latestDialog().findViewById(R.id.tv_version);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals(app.getString(R.string.version, "4.1.624.173"), version.getText().toString());
        latestDialog().findViewById(R.id.btn_ok).performClick();
        assertFalse(latestDialog().isShowing());

        shadowOf(activity).clickMenuItem(R.id.help);
        TextView customerCare = latestDialog().findViewById(R.id.tv_customer_care);
        assertEquals(app.getString(R.string.txt_home_desk), customerCare.getText().toString());
        latestDialog().dismiss();

        shadowOf(activity).clickMenuItem(R.id.sql_dump);
        String toast = ShadowToast.getTextOfLatestToast();
        // Either toast is accepted because whether the database export succeeds depends on the
        // test environment.
        assertTrue(toast, toast.equals(app.getString(R.string.msg_db_export_successful))
                || toast.equals(app.getString(R.string.msg_db_export_failed)));

        shadowOf(activity).clickMenuItem(R.id.change_language);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        TextView desk = activity.findViewById(R.id.desk_tv);
        ((Spanned) desk.getText()).getSpans(0, desk.length(), ClickableSpan.class)[0].onClick(desk);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + app.getString(R.string.desk_number), dial.getDataString());

        activity.findViewById(R.id.restart).performClick();
        // The restart button opens PatientDiaryActivity.
        assertEquals(PatientDiaryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hospitalIdDialogAsksAgainOnAnEmptyIdAndStoresANewOne() {
        PreferencesManager.putBoolean(app, "hospital_reg_failed", true);
        PatchStatusActivity activity = open(1, new Intent(Constants.NOTIFICATION_HOSPITAL_ID_FAILED_ACTION));
        // The looper is advanced by one second so posts delayed up to that long run before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog first = latestDialog();
        ((EditText) first.findViewById(R.id.et_hospital_id)).setText("");
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog second = latestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        assertTrue(PreferencesManager.getBoolean(app, "hospital_reg_failed", false));

        ((EditText) second.findViewById(R.id.et_hospital_id)).setText("H-9");
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertEquals("H-9", PreferencesManager.getString(app, "hospital_id", null));
        assertFalse(PreferencesManager.getBoolean(app, "hospital_reg_failed", true));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void diaryFragmentsStepToTheSaveStepAndBack() {
        PatchStatusActivity activity = open(1, null);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new HolterDiaryFragment()).commitNow();
        View form = activity.findViewById(R.id.fragment_container);
        form.findViewById(R.id.saveButton).performClick();
        // Saving with nothing selected only shows this toast.
        assertEquals("Please Select Symptoms", ShadowToast.getTextOfLatestToast());

        ((Spinner) form.findViewById(R.id.spinner_symptom)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinner_activity)).setSelection(1);
        form.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof HolterDiarySaveFragment);

        shown.getView().findViewById(R.id.finishButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof HolterDiaryFragment);
    }
}
