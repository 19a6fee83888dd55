/*
 * Runs WebcardioService under Robolectric against the CloudServerRule server. Each test seeds
 * preferences through put and creates the service with start. It then either starts a scheduled
 * job by hand through runJob or lets the intents the service sends itself through deliver. Nothing
 * advances by itself here, so await repeatedly idles the main looper, delivers queued intents and
 * polls a condition while network and socket work finishes on real threads. setUp and tearDown
 * reset the static singletons, socket settings, service flags and patch config the tests change,
 * so one test's state does not reach the next.
 */
package com.lantavio.webcardio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.lantavio.webcardio.CloudServerRule;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.common.utils.SharedPreferenceUtils;
import com.lantavio.webcardio.db.provider.DBHelper;
import com.lantavio.webcardio.db.provider.WebcardioProvider;
import com.lantavio.webcardio.domain.interactor.interactorimpl.DiaryDbInteractorImpl;
import com.lantavio.webcardio.patch.BaseBackupPatchDataConnection;
import com.lantavio.webcardio.patch.Config;
import com.lantavio.webcardio.patch.FindPatchConnection;
import com.lantavio.webcardio.patch.LivePatchConnection;
import com.lantavio.webcardio.patch.socket.FindPatchSocket;
import com.lantavio.stubs.patch.StandInPatch;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The service's jobs as Android runs them: intents it sends itself are delivered to it, and
 * JobScheduler jobs are started through onStartJob, against the replacement cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebcardioServiceTest {
    /**
     * One server serves the whole class; tests stay apart because each uses a patch id built from
     * its own method name, so device records and upload folders don't mix.
     */
    @ClassRule
    public static final CloudServerRule server = new CloudServerRule();
    @Rule
    public final TestName name = new TestName();

    final Application app = RuntimeEnvironment.getApplication();
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    /**
     * Null until start or deliver creates the service; tearDown destroys it only when set.
     */
    ServiceController<WebcardioService> controller;
    WebcardioService service;
    String patchId;
    StandInPatch patch;
    File webcardio;
    /**
     * Incremented before each startCommand so every delivered intent gets a distinct start id, as
     * Android gives.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance keeps a database helper built in an earlier test from being
        // reused with this test's application.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        // Registers the provider under the authority that rows() queries.
        Robolectric.setupContentProvider(WebcardioProvider.class, "com.wizmobi.lantavio.provider");
        // A DatagramSocket with no arguments binds a free ephemeral port; closing it frees the
        // number for FindPatchSocket, and tearDown puts back 5001.
        try (DatagramSocket free = new DatagramSocket()) {
            FindPatchSocket.port = free.getLocalPort();
        }
        // A phone has one external storage, mounted; Constants keeps the log folder of the first test.
        webcardio = new File(Constants.LOG_DIRECTORY).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(webcardio.getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Removes files a previous test left, so the counts of files and uploads start at zero.
        Utils.deleteRecursive(webcardio);
        // For example, the diary test gets "P-diaryJobUploadsAndDeletesTheDiaries" and record
        // number "R-" plus that id, which the registration test then finds in the device record.
        patchId = "P-" + name.getMethodName();
        put("patch_id", patchId);
        put("hospital_record_number", "R-" + patchId);
        put("procedure_started", true);
    }

    @After
    public void tearDown() {
        // Tests that never started the service leave the controller null.
        if (controller != null) controller.destroy();
        LivePatchConnection.getInstance().disconnect();
        FindPatchConnection.getInstance().running = false;
        FindPatchConnection.instance = null;
        // Set by reflection because the field is not reachable directly from here.
        ReflectionHelpers.setStaticField(BaseBackupPatchDataConnection.class, "instance", null);
        // Restores the port and timeout that setUp and patchNearby change.
        FindPatchSocket.port = 5001;
        FindPatchSocket.timeout = 30000;
        // A run cut short by the end of a test must not hold the process-wide flags.
        ReflectionHelpers.setStaticField(WebcardioService.class, "aggregationInProgress", false);
        WebcardioService.procedureCompleteInProgress = false;
        Utils.deleteRecursive(webcardio);
        if (patch != null) patch.close();
        PatchConfig.isCompressionEnabled = false;
        PatchConfig.timeDiff = 1000;
        Config.enabled = false;
    }

    /** The stand-in patch broadcasting to this service, with a tenth of its packet time. */
    void patchNearby() throws Exception {
        // A short search timeout lets a search that finds nothing end well within the 30 s limit
        // of await.
        FindPatchSocket.timeout = 2000;
        // The patch sends to the free port chosen in setUp, which the service listens on.
        patch = new StandInPatch(FindPatchSocket.port);
        patch.patchId = "SIM001";
        patch.packetDuration = 100;
        patch.broadcastInterval = 100;
        // These preferences are written before the patch starts broadcasting.
        put("ap_ssid", "SIM001_AP");
        put("user_selected_channel_frequency", 12);
        put("patch_sleep_time", 3600);
        put("Patch_status", 1);
        patch.start();
    }

    /**
     * The receiver is built with a null handler, so onReceiveResult runs on whichever thread sends
     * while await reads from the test thread; a copy-on-write list keeps both sides consistent.
     */
    final List<Integer> results = new CopyOnWriteArrayList<>();

    /** Starts the service as the status screen does, which receives its results. */
    void startWithReceiver() {
        // The service is created first so the intent queued by startNotification reaches this
        // controller.
        start();
        WebcardioService.startNotification(app, false, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        });
        deliver();
    }

    void put(String key, Object value) {
        // Dispatches on the runtime type: String, Integer and Long go to their own setters, and
        // any other value is cast to Boolean, so passing a Double would throw ClassCastException.
        if (value instanceof String) PreferencesManager.putString(app, key, (String) value);
        else if (value instanceof Integer) PreferencesManager.putInt(app, key, (Integer) value);
        else if (value instanceof Long) PreferencesManager.putLong(app, key, (Long) value);
        else PreferencesManager.putBoolean(app, key, (Boolean) value);
    }

    int status() {
        // -9 is a default no test expects, so an unset status never passes a status check.
        return PreferencesManager.getInt(app, "Patch_status", -9);
    }

    String token() {
        // A null token means registration has not happened; the registration test asserts that
        // before it registers.
        return PreferencesManager.getString(app, "session_token", null);
    }

    WebcardioService start() {
        // create() runs only onCreate; any start command comes from deliver.
        controller = Robolectric.buildService(WebcardioService.class).create();
        service = controller.get();
        deliver();
        return service;
    }

    /** Delivers the intents the app sent to the service, as Android would. */
    void deliver() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop drains the queue,
        // including intents queued while earlier ones run; intents for other components are
        // dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(WebcardioService.class.getName())) {
                // When no service exists yet, start sets the controller and its own deliver call
                // handles any intents queued after this one before this one is started.
                if (controller == null) start();
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    JobInfo pending(int jobId) {
        // Null when no job with this id is pending.
        return jobs.getPendingJob(jobId);
    }

    /** Starts a scheduled job the way JobScheduler does once its constraints are met. */
    void runJob(int jobId) {
        assertNotNull("job " + jobId + " scheduled", pending(jobId));
        // Cancelling first means a later pending check only passes if the job schedules itself
        // again, as the phone status job does with a one-hour latency.
        jobs.cancel(jobId);
        service.onStartJob(params(jobId));
    }

    static JobParameters params(int jobId) {
        // Only the job id and empty extras are filled in; the other arguments are null or false.
        return new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null);
    }

    /** Runs the main looper and delivers intents until the condition holds, for at most 30 s. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is on the real clock because the service's network and socket work runs on
        // real threads.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            // Checked after idling and delivery, so results posted to the main looper and intents
            // sent meanwhile count.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // A short sleep gives background threads time to progress between polls.
            Thread.sleep(20);
        }
    }

    String device() {
        try {
            // Checked exceptions are wrapped so device() can be called inside the lambdas passed
            // to await.
            return server.device(patchId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void register() throws Exception {
        runJob(113);
        // The registration callback schedules the phone status job, then stores the live mode flag last.
        await("registration", () -> token() != null && pending(116) != null
                && PreferenceManager.getDefaultSharedPreferences(app).contains("is_live_ecg_mode_enabled"));
    }

    @Test
    public void registrationJobStoresTheTokenAndSchedulesThePhoneStatus() throws Exception {
        put("Patch_status", 1);
        start();
        assertNull(token());
        register();
        // The whole device record is the failure message, so a mismatch shows what was stored.
        assertTrue(device(), device().contains("\"hospital_record_id\":\"R-" + patchId + "\""));
    }

    @Test
    public void phoneStatusJobSendsTheStatusAndRepeatsHourly() throws Exception {
        put("Patch_status", 1);
        start();
        register();
        runJob(116);
        await("phone status", () -> device().contains("phone_status") && pending(116) != null);
        // 3600000 ms is one hour: the job runs, reports and schedules itself again an hour ahead.
        assertEquals(3600000L, pending(116).getMinLatencyMillis());
    }

    @Test
    public void fcmTokenJobSendsANewTokenOnce() throws Exception {
        put("Patch_status", 1);
        start();
        register();
        SharedPreferenceUtils.saveFcmToken(app, "fcm-1");
        JobScheduleUtils.scheduleFcmTokenUpdate(app);
        runJob(209);
        // The server's answer is kept as the cloud copy, so the same token is not sent again.
        await("cloud token", () -> "fcm-1".equals(PreferencesManager.getString(app, "fcm_token", null)));
        assertTrue(device().contains("\"fcm_reg_id\":\"fcm-1\""));
        // With the saved and cloud tokens now equal, scheduling again leaves job 209 unscheduled.
        JobScheduleUtils.scheduleFcmTokenUpdate(app);
        assertNull(pending(209));
    }

    @Test
    public void extendedDurationJobConfirmsTheNewEndTime() throws Exception {
        put("Patch_status", 1);
        start();
        register();
        put("procedure_display_complete_time", 1900000000000L);
        put("confirm_extended_duration", true);
        JobScheduleUtils.scheduleConfirmExtendedDuration(app);
        runJob(210);
        // The default true keeps a missing key from passing as acknowledged.
        await("confirmation", () -> !PreferencesManager.getBoolean(app, "confirm_extended_duration", true));
        assertTrue(device().contains("\"extended_end_time\":1900000000000"));
    }

    @Test
    public void liveModeJobAcknowledgesEachRequest() throws Exception {
        put("Patch_status", 1);
        start();
        register();
        AppUtils.setLiveEcgModeEnabled(app, true);
        // Two requests, 77 and 78, are queued before the job runs; the device record must end with
        // both set true.
        AppUtils.updateLiveEcgModeRequest(app, 77, false);
        AppUtils.updateLiveEcgModeRequest(app, 78, false);
        JobScheduleUtils.scheduleConfirmLiveMode(app);
        runJob(211);
        // Each acknowledged request schedules the job again while another one waits.
        await("second acknowledgement", () -> pending(211) != null);
        runJob(211);
        await("both acknowledged", () -> AppUtils.isLiveModeConfirmed(app));
        assertTrue(device().contains("\"live_mode_requests\":{\"77\":true,\"78\":true}"));
    }

    @Test
    public void diaryJobUploadsAndDeletesTheDiaries() throws Exception {
        put("Patch_status", 1);
        start();
        register();
        new DiaryDbInteractorImpl().putData(app, new PatientDiary("1700000000000", "Dizziness", "Walking"));
        // One saved diary is enough for the upload to be ready before the job is scheduled.
        assertTrue(WebcardioService.isUploadReady(app));
        JobScheduleUtils.schedulePatientDiaryUpload(app);
        runJob(212);
        await("diary deleted", () -> new DiaryDbInteractorImpl().isDBEmpty(app));
        // The diary's timestamp string becomes the key and its symptom and activity the array.
        assertTrue(device().contains("\"symptoms\":{\"1700000000000\":[\"Dizziness\",\"Walking\"]}"));
    }

    /** Stores live packets first..last of the stand-in patch as the live connection does. */
    void insertPackets(StandInPatch patch, int first, int last) {
        // Each index k becomes one PacketData through the service's own insert path; 0 to 63 gives
        // 64 packets.
        for (int k = first; k <= last; k++) service.insertPacket(new PacketData(patch.packet(k)));
    }

    int rows(String table) {
        // The cursor counts every row of the table URI and is closed by try-with-resources.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.wizmobi.lantavio.provider/" + table), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    File[] files(String folder, String part) {
        // listFiles returns null when the folder does not exist, so an empty array is returned and
        // length checks still work.
        File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles((dir, n) -> n.contains(part));
        return files == null ? new File[0] : files;
    }

    /** A registered patient service that has seen the patch's broadcast. */
    StandInPatch configured(int status) throws Exception {
        put("Patch_status", 1);
        start();
        register();
        // Built on port 0 and never started: only its broadcast bytes are parsed and passed
        // straight to initPatchConfig, so no network search happens.
        StandInPatch patch = new StandInPatch(0);
        service.initPatchConfig(new BroadcastData().parseBroadcast(patch.broadcast(), InetAddress.getLoopbackAddress()));
        // The status is set only after registration, which the tests run under status 1.
        put("Patch_status", status);
        return patch;
    }

    @Test
    public void aggregationJobWritesBatchesAndUploadsEachFullFile() throws Exception {
        StandInPatch patch = configured(3);
        insertPackets(patch, 0, 63);
        JobScheduleUtils.scheduleAggregation(app);
        await("batch saved", () -> PreferencesManager.getInt(app, "saved_pkt_count", -1) == 1
                && !PreferencesManager.getBoolean(app, "is_aggregation_pending", true) && rows("table_sessions") == 1);
        assertEquals(0, rows("table_raw"));
        assertEquals(patch.epoch + 63000, PreferencesManager.getLong(app, "aggregation_start_time", -1));
        File first = new File(PreferencesManager.getString(app, "working_file_name", null));
        // One line per saved batch, so the working file holds one line after the first 64 packets.
        assertEquals(1, Files.readAllLines(first.toPath()).size());

        // The tenth batch fills the file: it is compressed and uploaded, and a new one is started.
        put("saved_pkt_count", 9);
        // With the counter set to 9, packets 64 to 127 make the batch that fills the file, without
        // writing nine more first.
        insertPackets(patch, 64, 127);
        JobScheduleUtils.scheduleAggregation(app);
        await("upload", () -> !first.exists() && files("Webcardio/CompressedFolder", ".gz").length == 0
                && new File(server.dataDir, "uploads/" + patchId).list() != null);
        String[] uploaded = new File(server.dataDir, "uploads/" + patchId).list();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].startsWith("compressed_" + patchId));
        // The counter starts again at zero for the new working file.
        assertEquals(0, PreferencesManager.getInt(app, "saved_pkt_count", -1));
    }

    @Test
    public void uploadJobSendsTheCompressedFiles() throws Exception {
        put("Patch_status", 3);
        start();
        register();
        File folder = new File(Environment.getExternalStorageDirectory(), "Webcardio/CompressedFolder");
        folder.mkdirs();
        File compressed = new File(folder, "compressed_" + patchId + "_1.gz");
        // Four bytes are written by hand, so the server copy must be exactly 4 bytes long.
        Files.write(compressed.toPath(), new byte[]{31, -117, 8, 0});
        JobScheduleUtils.scheduleDataUploadAfterSync(app);
        // Job 115 is the one that scheduleDataUploadAfterSync leaves pending.
        runJob(115);
        await("uploaded", () -> !compressed.exists());
        assertEquals(4, new File(server.dataDir, "uploads/" + patchId + "/" + compressed.getName()).length());
    }

    @Test
    public void stopProcedureRunsTheCompletionChainAndWipesTheData() throws Exception {
        StandInPatch patch = configured(3);
        insertPackets(patch, 0, 63);
        // The stop intent goes straight to the controller instead of through deliver, as the
        // status screen's stop would start the service.
        controller.withIntent(new Intent("com.lantavio.webcardio.ACTION_STOP_PROCEDURE")).startCommand(0, ++startId);
        // The wipe restores the kept keys and cancels every job last.
        await("procedure complete", () -> status() == 8 && patchId.equals(PreferencesManager.getString(app, "patch_id", null))
                && jobs.getAllPendingJobs().isEmpty());
        String device = device();
        // The device record must show a normal completion and a log file named with "Compressed_"
        // followed by the patch id.
        assertTrue(device, device.contains("\"procedure_completed\":\"normal\",\"log_file\":\"Compressed_" + patchId));
        // Exactly one data file (the 64 stored packets) and at least two log files reach the
        // server, and the token and sessions are gone after the wipe.
        assertEquals(1, new File(server.dataDir, "uploads/" + patchId).list().length);
        assertTrue(new File(server.dataDir, "logs/" + patchId).list().length >= 2);
        assertNull(token());
        assertEquals(0, rows("table_sessions"));
    }

    @Test
    public void connectJobStreamsThenVerifiesTheSleepAndSchedulesTheWakeUp() throws Exception {
        patchNearby();
        // An end time an hour ahead makes the service put the patch to sleep; the next test puts
        // the end time in the past instead.
        put("procedure_complete_time", System.currentTimeMillis() + 3600000);
        startWithReceiver();
        // Found and configured (1005), streaming (0); the first live packet is stored and the
        // patch is sent to sleep, which the 105 check confirms once its broadcasts stop.
        await("asleep", () -> results.contains(3));
        // Results must arrive in the order 1005, then 0, then 3.
        assertTrue(results.toString(), results.indexOf(1005) < results.indexOf(0) && results.indexOf(0) < results.indexOf(3));
        assertTrue(patch.sleepSeconds > 0);
        assertTrue(PreferencesManager.getLong(app, "last_live_pkt_rcvd_time", -1) > patch.epoch);
        ShadowAlarmManager.ScheduledAlarm wakeUp = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertTrue(wakeUp.getTriggerAtMs() > System.currentTimeMillis() + 60000);
        // The stored sleep time must match the armed alarm within 1000 ms.
        assertEquals(wakeUp.getTriggerAtMs(), PreferencesManager.getLong(app, "sleep_request_time", -1), 1000);
        assertNotNull(pending(116));
    }

    @Test
    public void packetAfterTheEndTimeTurnsThePatchOffAndVerifiesIt() throws Exception {
        patchNearby();
        // An end time a minute in the past means the first packet already comes after the end.
        put("procedure_complete_time", System.currentTimeMillis() - 60000);
        startWithReceiver();
        // The patch confirms the turn-off, and the completion chain starts (4).
        await("turned off", () -> patch.hasCommand(5) && results.contains(4)
                && PreferencesManager.getLong(app, "turnoff_request_time", 0) > 0);
        assertTrue(status() >= 4);
    }

    @Test
    public void assistantTurnOffJobEndsOnceThePatchIsSilent() throws Exception {
        patchNearby();
        // Assistant mode is set before the service starts.
        put("is_assistant_mode", true);
        startWithReceiver();
        JobScheduleUtils.scheduleConnectPatch(app);
        await("streaming", () -> results.contains(0));
        assertEquals("4.2.7.42", PreferencesManager.getString(app, "firmware_version", null));
        JobScheduleUtils.scheduleTurnOffPatch(app);
        // The 107 check reports 10 once the patch has stopped broadcasting, and ends the service.
        await("turn-off verified", () -> results.contains(10) && shadowOf(service).isStoppedBySelf());
        assertTrue(patch.hasCommand(5));
    }

    AlarmManager alarms() {
        return app.getSystemService(AlarmManager.class);
    }

    @Test
    public void bootRestartsTheServiceWhichReArmsTheWakeUp() throws Exception {
        put("Patch_status", 3);
        long wakeUp = System.currentTimeMillis() + 3600000;
        put("sleep_request_time", wakeUp);
        // The app's boot receiver starts the service; await's deliver then creates the controller
        // for that intent.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("service started", () -> controller != null && shadowOf(service).getLastForegroundNotification() != null);
        assertEquals(app.getString(com.lantavio.webcardio.R.string.app_contect_text),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // The wake-up alarm is armed again at the stored sleep time, within 1 s.
        assertEquals(wakeUp, shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs(), 1000);

        // Nothing is restarted before a procedure has started.
        controller.destroy();
        // Nulling the controller lets the next check see that no new service was started.
        controller = null;
        put("procedure_started", false);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // peek does not remove the intent, so a started service would still show here.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void wakeUpAlarmSearchesWhileAwakeAndLetsTheDeviceSleepWhenThePatchStaysSilent() throws Exception {
        // No patch broadcasts in this test, so a short timeout lets the search end and the wake
        // lock be released.
        FindPatchSocket.timeout = 2000;
        put("Patch_status", 3);
        put("sleep_request_time", System.currentTimeMillis() + 60000);
        start();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        // A non-null AlarmClockInfo shows the wake-up was set as an alarm clock.
        assertNotNull(alarm.getAlarmClockInfo());
        // Sending the alarm's PendingIntent directly fires it without advancing the clock.
        alarm.operation.send();
        await("searching", () -> status() == 1 && ShadowPowerManager.getLatestWakeLock() != null);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The wake lock must be released once the search finds no patch.
        await("wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
