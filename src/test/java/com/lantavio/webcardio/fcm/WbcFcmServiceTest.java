/*
 * Robolectric tests that feed push-message intents into WbcFcmService.handleIntent and check the
 * preferences, notifications, scheduled jobs and activity starts that each notification_type
 * causes. setUp stores a running procedure for patch P-1 before it creates the service, so pushes
 * that name that patch are acted on. push() builds the intent with the extras the messaging
 * library expects plus the device id, type and extra key-value pairs. The tests share process-wide
 * state, namely the lifecycle and the static message counter, so one test's leftovers can affect
 * the next.
 */
package com.lantavio.webcardio.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.common.utils.SharedPreferenceUtils;
import com.lantavio.webcardio.ui.activity.PatchStatusActivity;
import com.lantavio.webcardio.ui.activity.assistant.ScreenTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Push messages delivered to the service as the messaging library hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class WbcFcmServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to check whether a job with a given id is pending after a push.
     */
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private WbcFcmService service;
    /** The library drops message ids it has seen, so ids stay unique across tests. */
    private static int messageId;

    @Before
    public void setUp() {
        PreferencesManager.putBoolean(app, "procedure_started", true);
        PreferencesManager.putInt(app, "Patch_status", 1);
        PreferencesManager.putString(app, "patch_id", "P-1");
        PreferencesManager.putString(app, "session_token", "t");
        // A display end time of 5000 is the baseline that the forward-only test compares against.
        PreferencesManager.putLong(app, "procedure_display_complete_time", 5000);
        service = Robolectric.setupService(WbcFcmService.class);
    }

    private void push(String deviceId, String type, String... pairs) {
        // The action the messaging library uses for a received message.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "sender");
        // The pre-increment gives m1, m2 and so on, never repeating within a run.
        intent.putExtra("google.message_id", "m" + ++messageId);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("notification_type", type);
        // The pairs alternate key and value; an odd count would read past the end of the array.
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        service.handleIntent(intent);
    }

    private String notificationText() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Reads the text of the notification with id 0.
        return shadowOf(shadowOf(manager).getNotification(0)).getContentText().toString();
    }

    @Test
    public void extendedEndTimeMovesTheEndOnlyForward() {
        // 4000 is before the stored 5000, so the display end time stays as it was and no
        // confirmation flag is set.
        push("P-1", "2", "extended_end_time", "4000");
        assertEquals(5000, PreferencesManager.getLong(app, "procedure_display_complete_time", 0));
        assertFalse(PreferencesManager.getBoolean(app, "confirm_extended_duration", false));

        // 9000 is after 5000, so both end times move, the confirmation flag is set and a
        // notification is shown.
        push("P-1", "2", "extended_end_time", "9000");
        assertEquals(9000, PreferencesManager.getLong(app, "procedure_complete_time", 0));
        assertEquals(9000, PreferencesManager.getLong(app, "procedure_display_complete_time", 0));
        assertTrue(PreferencesManager.getBoolean(app, "confirm_extended_duration", false));
        assertEquals(app.getString(R.string.procedure_end_time_extended), notificationText());
    }

    @Test
    public void extendedEndTimeWithAScreenInFrontOpensTheStatusScreen() throws Exception {
        ScreenTestSupport.createProviders();
        ActivityController<PatchStatusActivity> screen = Robolectric.buildActivity(PatchStatusActivity.class).setup();
        // Clears the start made during setup, so the next started activity is the one the push
        // caused.
        shadowOf(app).clearNextStartedActivities();
        push("P-1", "2", "extended_end_time", "12000");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PatchStatusActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("is_procedure_end_time_updated", false));
        // The process lifecycle is shared by the tests after this one: the app goes back to the background.
        screen.pause().stop();
        // Idling a second lets the delayed move to the background finish before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void liveModeRequestSwitchesLiveModeAndSchedulesItsAcknowledgement() {
        // Type 3 carries the live-mode switch and the request id that the acknowledgement job
        // answers.
        push("P-1", "3", "live_mode", "true", "request_id", "77");
        assertTrue(AppUtils.isLiveEcgModeEnabled(app));
        assertTrue(AppUtils.isUserInLiveEcgMode(app));
        assertFalse(AppUtils.isLiveModeConfirmed(app));
        assertNotNull(jobs.getPendingJob(211));
        assertEquals(app.getString(R.string.live_mode_enabled), notificationText());
    }

    @Test
    public void statusRequestSchedulesThePhoneStatus() {
        // Type 4 asks for the phone status, which is scheduled as job 116.
        push("P-1", "4");
        assertNotNull(jobs.getPendingJob(116));
    }

    @Test
    public void messagesForAnotherPatchOrAfterTheEndAreIgnored() {
        // P-2 does not match the stored patch_id; the next push matches the patch, but status 4
        // marks the procedure as ended, so neither push schedules the job.
        push("P-2", "4");
        PreferencesManager.putInt(app, "Patch_status", 4);
        push("P-1", "4");
        assertNull(jobs.getPendingJob(116));
    }

    @Test
    public void newTokenIsKeptForTheTokenJob() {
        // The new token is written to preferences, where the token job can read it.
        service.onNewToken("fcm-9");
        assertEquals("fcm-9", SharedPreferenceUtils.getFcmToken(app));
    }
}
