package com.lantavio.webcardio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lantavio.stubs.patch.StandInPatch;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.time.Duration;

/**
 * The rules the service's jobs rest on: where a restart resumes each status, how often failures
 * are retried, and when jobs are scheduled again.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private ServiceController<WebcardioService> controller;
    private WebcardioService service;

    @Before
    public void setUp() {
        // Status 8 keeps onCreate from resuming anything.
        PreferencesManager.putInt(app, "Patch_status", 8);
        controller = Robolectric.buildService(WebcardioService.class).create();
        service = controller.get();
        PreferencesManager.putString(app, "patch_id", "P-1");
        WebcardioService.retryCount = 0;
    }

    @After
    public void tearDown() {
        // Its receivers stay registered with the process-wide LocalBroadcastManager otherwise.
        controller.destroy();
    }

    /** The job id of the next intent the app sent to the service, or -1. */
    private int nextServiceJob() {
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !"com.lantavio.webcardio.service.DOZE_ALARM".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent == null ? -1 : intent.getIntExtra("JOB_ID", -1);
    }

    private long latency(int jobId) {
        assertNotNull("job " + jobId, jobs.getPendingJob(jobId));
        return jobs.getPendingJob(jobId).getMinLatencyMillis();
    }

    private void resumeAt(int status) {
        PreferencesManager.putInt(app, "Patch_status", status);
        JobScheduleUtils.resumePatch(app);
    }

    @Test
    public void restartResumesEachStatus() {
        // Up to the sleep check the patch is searched again.
        resumeAt(2);
        assertEquals(1, AppUtils.getPatchStatus(app));
        assertEquals(101, nextServiceJob());
        // Asleep: the wake-up alarm is set again for the time left, or at once when it has passed.
        long wakeUp = System.currentTimeMillis() + 600000;
        PreferencesManager.putLong(app, "sleep_request_time", wakeUp);
        resumeAt(3);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(wakeUp, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs(), 1000);
        PreferencesManager.putLong(app, "sleep_request_time", 0);
        resumeAt(3);
        assertEquals(System.currentTimeMillis() + 100, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs(), 1000);
        // Ended: the completion chain goes on; completed: nothing.
        resumeAt(6);
        assertEquals(0, latency(109));
        jobs.cancelAll();
        resumeAt(8);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertEquals(-1, nextServiceJob());
    }

    @Test
    public void aggregationFailuresAreRetriedThreeTimesEveryFiveMinutes() {
        WebcardioService.ICallBack callback = new AggregationCallback(service);
        callback.onFailure(207);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(-1, nextServiceJob());
        for (int attempt = 1; attempt <= 3; attempt++) {
            callback.onFailure(201);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            assertEquals(-1, nextServiceJob());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertEquals(104, nextServiceJob());
        }
        callback.onFailure(201);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(-1, nextServiceJob());
        assertTrue(PreferencesManager.getBoolean(app, "is_aggregation_pending", false));
    }

    @Test
    public void liveModeAcknowledgementIsRetriedFourTimes() {
        AppUtils.setLiveEcgModeEnabled(app, true);
        LiveModeAckCallback callback = new LiveModeAckCallback(service);
        for (int attempt = 1; attempt <= 4; attempt++) {
            callback.onSuccess();
            assertEquals(180000, latency(211));
            jobs.cancel(211);
        }
        callback.onSuccess();
        assertNull(jobs.getPendingJob(211));
    }

    @Test
    public void failedStepsAreScheduledAgain() {
        PreferencesManager.putInt(app, "Patch_status", 5);
        // A failed completion step is retried in two minutes, except while registration runs (207).
        new ProcedureCompressionCallback(service).onFailure(207);
        assertNull(jobs.getPendingJob(109));
        new ProcedureCompressionCallback(service).onFailure(202);
        assertEquals(120000, latency(109));
        // A failed phone status is sent again in three minutes until the procedure is complete.
        new PhoneStatusUpdateCallback(service, 0).onError();
        assertEquals(180000, latency(116));
        jobs.cancel(116);
        PreferencesManager.putInt(app, "Patch_status", 8);
        new PhoneStatusUpdateCallback(service, 0).onError();
        assertNull(jobs.getPendingJob(116));
        // A failed upload after sync waits for the network, or retries in five minutes.
        new DataUploadAfterSyncCallback(service).onFailure(208);
        assertEquals(0, latency(115));
        new DataUploadAfterSyncCallback(service).onFailure(206);
        assertEquals(300000, latency(115));
    }

    @Test
    public void errorAfterLongSleepDoesNotReconnect() {
        PreferencesManager.putInt(app, "Patch_status", 1);
        LivePatchCallback callback = new LivePatchCallback(service, null, new boolean[1]);
        callback.onPatchStateChanged(com.lantavio.webcardio.common.utils.Constants.PatchState.LONG_SLEEP, 120);
        // The sleeping patch stops streaming, which ends in a connection error.
        callback.onError("timeout");
        assertEquals(2, AppUtils.getPatchStatus(app));
        // Only the sleep check runs; no reconnect (101).
        assertEquals(105, nextServiceJob());
        assertEquals(-1, nextServiceJob());
    }

    @Test
    public void backupFlagWithoutSessionsLeavesTheRemainingTimeUnknown() {
        byte[] bytes = new StandInPatch(0).broadcast();
        bytes[81] = 1;
        assertEquals(-1, service.getBackupRemainingTime(new BroadcastData().parseBroadcast(bytes, InetAddress.getLoopbackAddress())));
    }

    @Test
    public void networkJobsWaitForTheNetwork() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PreferencesManager.putString(app, "session_token", "t");
        service.onStartJob(WebcardioServiceTest.params(116));
        assertEquals(0, latency(116));
        service.onStartJob(WebcardioServiceTest.params(113));
        assertEquals(0, latency(113));
    }
}
