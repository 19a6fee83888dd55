/*
 * Runs a recording patch's procedure on the phone from a JobService that is also started with
 * plain intents. It searches for and connects the patch, sends it to sleep or turns it off,
 * aggregates stored packets into EcgData_ files on external storage, compresses and uploads them,
 * registers the patient and keeps the cloud informed. Work arrives three ways: DOZE_ALARM intents
 * carrying a JOB_ID, JobScheduler jobs in onStartJob, and broadcast receivers for network,
 * Bluetooth, hotspot and local Bluetooth-manager messages. Nearly every decision reads the stored
 * "Patch_status", so the code acts as a state machine whose current step survives restarts. Static
 * flags, the static PatchConfig and AWSConfig values and the package-private members are shared
 * with callback objects built with this service, and results reach the UI through sendResult.
 */
package com.lantavio.webcardio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.bluetooth.BTConnectionManager;
import com.lantavio.webcardio.common.AWSConfig;
import com.lantavio.webcardio.common.PatchVariant;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.PubSubService;
import com.lantavio.webcardio.common.models.CloudSession;
import com.lantavio.webcardio.common.models.DeviceBatteryInfo;
import com.lantavio.webcardio.common.models.FileFormatHeader;
import com.lantavio.webcardio.common.models.FormattedBytes;
import com.lantavio.webcardio.common.models.PacketData;
import com.lantavio.webcardio.common.models.RawData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.common.utils.DeviceBatteryUtils;
import com.lantavio.webcardio.common.utils.DeviceInfoUtils;
import com.lantavio.webcardio.common.utils.NetworkUtils;
import com.lantavio.webcardio.common.utils.PatchConfig;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.common.utils.SharedPreferenceUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.db.DBManager;
import com.lantavio.webcardio.db.provider.WebcardioProvider;
import com.lantavio.webcardio.domain.interactor.CloudSyncInteractor;
import com.lantavio.webcardio.domain.interactor.ConfirmExtendedDurationInteractor;
import com.lantavio.webcardio.domain.interactor.DBInteractor;
import com.lantavio.webcardio.domain.interactor.DiaryDbInteractor;
import com.lantavio.webcardio.domain.interactor.FcmTokenUpdateInteractor;
import com.lantavio.webcardio.domain.interactor.FindPatchInteractor;
import com.lantavio.webcardio.domain.interactor.LiveModeAckInteractor;
import com.lantavio.webcardio.domain.interactor.LivePatchInteractor;
import com.lantavio.webcardio.domain.interactor.OfflineRegisterDeviceInteractor;
import com.lantavio.webcardio.domain.interactor.PhoneStatusUpdateInteractor;
import com.lantavio.webcardio.domain.interactor.ProcedureCompleteInteractor;
import com.lantavio.webcardio.domain.interactor.interactorimpl.CloudSyncInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.ConfirmExtendedDurationInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.DBInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.DiaryDbInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.FcmTokenUpdateInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.FindPatchInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.HotspotInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.LiveModeAckInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.LivePatchInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.OfflineRegisterDeviceInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.PhoneStatusUpdateInteractorImpl;
import com.lantavio.webcardio.domain.interactor.interactorimpl.ProcedureCompleteInteractorImpl;
import com.lantavio.webcardio.domain.interactor.model.PatientInfo;
import com.lantavio.webcardio.domain.interactor.model.ProcedureInfo;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.logger.LogglyLog;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.model.HandOverModel;
import com.lantavio.webcardio.patch.BackupPatchDataConnectionFactory;
import com.lantavio.webcardio.patch.Config;
import com.lantavio.webcardio.patch.MissingPatchDataConnection;
import com.lantavio.webcardion.network.api.model.RegDeviceResponse;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ConfirmExtendedDuration;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.FcmTokenUpdate;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.PhoneStatus;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.SessionInfo;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields and helpers are package-private, and callback classes such as LivePatchCallback,
 * AggregationCallback and ProcedureCompressionCallback are constructed with this service, so these
 * members are the surface those callbacks can reach.
 */
public class WebcardioService extends JobService {
    static final String logTag;
    /**
     * Monitor taken by the find-patch timeout path in findPatchForState, so its sleep or turn-off
     * bookkeeping runs one at a time.
     */
    static final Object callbackLock;
    /**
     * Monitor for aggregationInProgress: startAggregation waits on it while another aggregation
     * runs, and releaseAggregationLock notifies it.
     */
    private static final Object aggregationLock;
    /**
     * Set by startAggregation and cleared only by releaseAggregationLock, which
     * compressAggregatedFile and the aggregation failure path call; the registration success path
     * does not schedule aggregation while it is set.
     */
    private static boolean aggregationInProgress;
    /**
     * One shared finder used by findPatchForState; connectPatch and the other helpers create fresh
     * FindPatchInteractorImpl instances instead.
     */
    private static FindPatchInteractorImpl findPatchInteractor = new FindPatchInteractorImpl();
    /**
     * Set to true in onCreate.
     */
    public static boolean running;
    /**
     * Guard that keeps runProcedureCompleteTasks from starting a second step while one is running;
     * handleNetworkChange, sendProcedureComplete and the log-upload step clear it, and aggregation
     * job 104 does not start aggregation while it is set.
     */
    static boolean procedureCompleteInProgress;
    static int retryCount;
    /**
     * Shared handler whose pending callbacks and messages are all dropped when job 101 or job 112
     * starts a new patch search.
     */
    static Handler handler = new Handler();
    /**
     * Folder named Webcardio on external storage, set in onCreate; working files, leftover
     * EcgData_ files and compressed output are looked up under it.
     */
    File rootFolder;
    BTConnectionManager btConnectionManager = BTConnectionManager.getInstance();
    /**
     * Time of the last hotspot reset; connectPatch sets it whenever a search starts, and
     * ACTION_SET_LAST_HOTSPOT_RESET_TIME overwrites it with the caller's timestamp.
     */
    long lastHotspotResetTime;
    /**
     * Taken from the "receiver" extra of each intent that reaches the last branch of
     * onStartCommand, so a start without that extra sets it to null and sendResult then reports
     * nothing.
     */
    ResultReceiver resultReceiver;
    /**
     * Loaded from preferences in onCreate and cleared by ACTION_START_PROCEDURE; while true, no
     * notification is shown, and onCreate, the connectivity receiver and the aggregation job stop
     * before scheduling any work.
     */
    boolean isAssistantMode = false;
    /**
     * Block count of the backup session being tracked, taken from sessionDuration[0][2] when
     * getBackupRemainingTime meets a new session id.
     */
    long blockCount;
    /**
     * Five minutes by default; loadConfig sets two minutes in assistant mode, and a failed hotspot
     * toggle in setHotspotEnabled lowers it to three minutes.
     */
    long syncIntervalMillis = 5 * 60 * 1000;
    /**
     * Created in onCreate with this service; supplies the cloud sessions used for the phone
     * status, the session block in working files, the sessions table and force-stop reports.
     */
    SessionHelper sessionHelper;
    private HotspotStatusListener hotspotStatusListener = new HotspotStatusListener();
    private PowerManager.WakeLock wakeLock;
    private HotSpotMonitor hotSpotMonitor;
    private HotspotInteractorImpl hotspotInteractor;

    /**
     * Backup progress state for getBackupRemainingTime: the session id being counted, -1 for none,
     * and the blocks counted in it; connectToPatch resets the id and remainingTime on each
     * connection.
     */
    long currentSessionId = -1;
    long totalReceivedBlocks = 0;
    /**
     * Last backup remaining time, or -1 when unknown; sendResult attaches it only to status 0
     * results.
     */
    int remainingTime = -1;

    /**
     * Brings delayed network work forward when connectivity changes. A pending job that
     * findPendingJob reports with a minimum latency above zero is taken as a delayed retry and is
     * scheduled again on this change.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -2 is the fallback when no status is stored, which leads to the registration or
            // network-job path below.
            int appStatus = PreferencesManager.getInt(WebcardioService.this, "Patch_status", -2);
            String sessionToken = PreferencesManager.getString(WebcardioService.this, "session_token", null);
            Log.info(logTag, "N/W CHANGED : App Status: " + appStatus);
            if (isAssistantMode || appStatus >= 8)
                return;

            // Status 4 and above is treated as a completed procedure: only the completion tasks
            // (job 109) are scheduled again, when a network is available and either no token
            // exists or job 109 waits on a delay. The result and notification are refreshed either
            // way so the network text updates.
            if (appStatus >= 4) {
                JobInfo pendingJob = JobScheduleUtils.findPendingJob(context, 109);
                if (NetworkUtils.isNetworkAvailable(context) && (TextUtils.isEmpty(sessionToken) || ((pendingJob != null) && (pendingJob.getMinLatencyMillis() > 0)))) {
                    Log.info(logTag, "Start procedure complete called on n/w change");
                    JobScheduleUtils.scheduleStartProcedureComplete(context);
                }
                sendResult(appStatus);
                updateStatusNotification();
            } else if (NetworkUtils.isNetworkAvailable(context)) {
                // Below status 4 the token decides the work: with a token, pending data and status
                // jobs are scheduled; without one, only a delayed registration retry (job 113) is
                // brought forward.
                if (!TextUtils.isEmpty(sessionToken)) {
                    // The status is read again here, so a pending aggregation is resumed only
                    // while the patch sleeps (status 3), as in onCreate. Otherwise a delayed data
                    // upload (job 115) is brought forward.
                    if (PreferencesManager.getInt(WebcardioService.this, "Patch_status", -2) > 2 && PreferencesManager.getBoolean(WebcardioService.this, "is_aggregation_pending", false)) {
                        JobScheduleUtils.scheduleAggregation(WebcardioService.this);
                    } else {
                        JobInfo pendingJob = JobScheduleUtils.findPendingJob(context, 115);
                        if ((pendingJob != null) && (pendingJob.getMinLatencyMillis() > 0)) {
                            Log.info(logTag, "Data upload after sync with delay cancelled on n/w change");
                            JobScheduleUtils.scheduleDataUploadAfterSync(context);
                        }
                    }
                    // These jobs are scheduled on every connectivity change while a token exists;
                    // each one checks the network and its own conditions again in onStartJob
                    // before sending anything.
                    JobScheduleUtils.scheduleFcmTokenUpdate(context);
                    JobScheduleUtils.scheduleConfirmExtendedDuration(context);
                    JobScheduleUtils.scheduleConfirmLiveMode(context);
                    if (WebcardioService.isUploadReady(WebcardioService.this))
                        JobScheduleUtils.schedulePatientDiaryUpload(WebcardioService.this);
                } else {
                    JobInfo pendingJob = JobScheduleUtils.findPendingJob(context, 113);
                    if ((pendingJob != null) && (pendingJob.getMinLatencyMillis() > 0)) {
                        Log.info(logTag, "Register patient with delay cancelled ");
                        JobScheduleUtils.schedulePatientRegistration(context);
                    }
                }
            }
        }
    };

    /**
     * Handles local broadcasts from the Bluetooth manager: storing a received handover payload,
     * building and sending a handover, and flagging a patch restart.
     */
    private BroadcastReceiver btMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            Log.debug(logTag, LogMessages.compose("rxed", "brdc"), action);
            switch (action) {
                case "BT_M_BCAST_PATCH_CONNECT_ACK_RECD":
                    Log.debug(logTag, LogMessages.compose("findpatch", "thd", "stopd", "aftr", "patch", "connect", "ack"));
                    break;
                case "BT_M_BCAST_HANDOVER_PAYLOAD_RECD":
                    String payload = (String) intent.getStringExtra("payload");
                    Log.debug(logTag, LogMessages.compose("rxed", "brdc", "params"));
                    HandOverModel handOverModel;
                    // The payload is parsed leniently; any parse exception ends this case with
                    // every stored preference left as it was.
                    try {
                        Gson gson = new Gson();
                        JsonReader reader = new JsonReader(new StringReader(payload));
                        reader.setLenient(true);
                        handOverModel = gson.fromJson(reader, HandOverModel.class);
                        Log.debug(logTag, "Handover payload" + handOverModel);
                    } catch (Exception ex) {
                        Log.error(logTag, ex);
                        Log.error(logTag, LogMessages.compose("invalid", "handover", "msg"));
                        break;
                    }

                    // A parsed payload replaces the session: token, patch id, access-point
                    // credentials and sleep time are stored, status returns to -2, and both
                    // completion times become now plus the duration in seconds, so a duration of
                    // 86400 sets them 86,400,000 ms ahead.
                    if (handOverModel != null) {
                        PreferencesManager.putString(WebcardioService.this, "session_token", handOverModel.getToken());
                        PreferencesManager.putInt(WebcardioService.this, "expire", handOverModel.getDuration());
                        PreferencesManager.putString(WebcardioService.this, "user_email", handOverModel.getName());
                        PreferencesManager.putString(WebcardioService.this, "user_name", handOverModel.getName());
                        PreferencesManager.putInt(WebcardioService.this, "Patch_status", -2);
                        PreferencesManager.putString(WebcardioService.this, "patch_id", handOverModel.getPatchId());
                        PreferencesManager.putString(WebcardioService.this, "ap_password", handOverModel.getPassword());
                        PreferencesManager.putString(WebcardioService.this, "ap_ssid", handOverModel.getSSID());
                        PreferencesManager.putInt(WebcardioService.this, "patch_sleep_time", handOverModel.getSleepTime());
                        PreferencesManager.putLong(WebcardioService.this, "procedure_complete_time", System.currentTimeMillis() + (handOverModel.getDuration() * 1000L));
                        PreferencesManager.putLong(WebcardioService.this, "procedure_display_complete_time", System.currentTimeMillis() + (handOverModel.getDuration() * 1000L));
                    }
                    break;
                // Builds the handover from stored procedure settings and sends it as JSON over the
                // Bluetooth connection; nothing is sent without a connection manager.
                case "BT_M_BCAST_SEND_HANDOVER_MESSAGE":
                    if (btConnectionManager != null) {
                        HandOverModel handOverMessage = new HandOverModel();
                        int duration = PreferencesManager.getInt(WebcardioService.this, "procedure_duration");
                        // A stored duration above 3 is taken as minutes (10 becomes 600 seconds).
                        // The values 3 and below are codes converted by
                        // Utils.getProcedureDurationInSec.
                        if (duration > 3) {
                            handOverMessage.setDuration(duration * 60);
                        } else {
                            handOverMessage.setDuration(Utils.getProcedureDurationInSec(duration));
                        }
                        handOverMessage.setPatchId(PreferencesManager.getString(WebcardioService.this, "patch_id"));
                        handOverMessage.setSSID(PreferencesManager.getString(WebcardioService.this, "patch_id"));
                        // Stored sleep minutes become seconds, so 60 gives 3600; zero or a
                        // negative value falls back to 3600 seconds.
                        int sleepTime = PreferencesManager.getInt(WebcardioService.this, "procedure_sleep_duration");
                        if (sleepTime > 0) {
                            handOverMessage.setSleepTime(sleepTime * 60);
                        } else {
                            handOverMessage.setSleepTime(3600);
                        }

                        // The access-point password is a prefix of a random UUID string, so it
                        // holds only hex digits and hyphens; its length comes from the
                        // ssid_gen_passwd_length resource.
                        String password = UUID.randomUUID().toString().substring(0, getResources().getInteger(com.lantavio.webcardio.resources.R.integer.ssid_gen_passwd_length));
                        handOverMessage.setPassword(password);
                        String deviceToken = PreferencesManager.getString(WebcardioService.this, "session_token");
                        handOverMessage.setToken(deviceToken);
                        handOverMessage.setTokenExpire(PreferencesManager.getLong(WebcardioService.this, "device_token_expire"));
                        handOverMessage.setName("");

                        handOverMessage.setDigGain(51);
                        handOverMessage.setIaGain(0x3333);
                        handOverMessage.setSampleFreq(52340);
                        handOverMessage.setChannelConfig(0x1100);

                        // The password and SSID that go into the message are also stored under the
                        // handover_ keys.
                        PreferencesManager.putString(WebcardioService.this, "handover_ap_password", handOverMessage.getPassword());
                        PreferencesManager.putString(WebcardioService.this, "handover_ap_name", handOverMessage.getSSID());
                        String obj = new Gson().toJson(handOverMessage, HandOverModel.class).toString();
                        btConnectionManager.sendMessage(obj);
                        Log.debug(logTag, LogMessages.compose("sending", "handover", "msg"));
                    }
                    break;
                // Job 200 in onStartCommand sets the same restart flag.
                case "BT_M_BCAST_SEND_RESTART_PATCH":
                    PreferencesManager.putBoolean(WebcardioService.this, "patch_restart_mode_enabled", true);
                    Log.debug(logTag, LogMessages.compose("patch", "restrt", "reqstd"));
                    break;
            }
        }
    };

    /**
     * Logs Bluetooth state changes and switches Bluetooth off again when it is turned on while
     * AppUtils.getPatchStatus reports 2 or lower; connectPatch also disables it before each
     * search.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (Objects.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.info(logTag, "Bluetooth OFF");
                    WebcardioLoggly.logEvent("Bluetooth_Status", "OFF");
                } else if (state == BluetoothAdapter.STATE_ON) {
                    Log.info(logTag, "Bluetooth ON. Hence disable....");
                    WebcardioLoggly.logEvent("Bluetooth_Status", "ON");
                    int appStatus = AppUtils.getPatchStatus(context);
                    if (appStatus <= 2) {
                        WebcardioLoggly.logEvent("Bluetooth_Status", "Turned OFF");
                        NetworkUtils.disableBluetooth();
                    }
                }
            }
        }
    };

    /**
     * The timestamp is taken in the caller and delivered as an intent extra, which onStartCommand
     * copies into lastHotspotResetTime.
     */
    public static void sendLastHotspotResetTime(Context context) {
        Intent intent = new Intent(context, WebcardioService.class);
        intent.setAction("com.lantavio.webcardio.ACTION_SET_LAST_HOTSPOT_RESET_TIME");
        intent.putExtra("last_hotspot_reset_time", System.currentTimeMillis());
        context.startService(intent);
    }

    /**
     * The user switched the hotspot on by hand, so the search does not ask for it again (1004)
     * within a sync interval.
     */
    public static void onHotspotConfigured(Context context) {
        sendLastHotspotResetTime(context);
    }

    /**
     * A plain start reaches the last branch of onStartCommand, which replaces resultReceiver with
     * null and refreshes the notification because the flag extra defaults to true.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, WebcardioService.class));
    }

    /**
     * Attaches a ResultReceiver that onStartCommand keeps for sendResult; the notification is
     * refreshed only when the flag is true.
     */
    public static void startNotification(Context context, Boolean notificaion, ResultReceiver resultReciever) {
        Intent intent = new Intent(context, WebcardioService.class);
        intent.putExtra("receiver", resultReciever);
        intent.putExtra("notificaion", notificaion);
        Log.info("Start Notification", String.valueOf(notificaion));
        context.startService(intent);
    }

    /**
     * onStartCommand handles this action by stopping the patch connections and the hotspot and
     * then stopping the service.
     */
    public static void requestStop(Context context) {
        Intent intent = new Intent(context, WebcardioService.class);
        intent.setAction("com.lantavio.webcardio.ACTION_STOP");
        Log.debug(logTag, LogMessages.compose("service", "stop", "reqstd"), System.currentTimeMillis());
        context.startService(intent);
    }

    /**
     * Takes the service out of assistant mode and persists that, so a later onCreate also starts
     * in procedure mode.
     */
    public static void requestStartProcedure(Context context) {
        Intent intent = new Intent(context, WebcardioService.class);
        intent.setAction("com.lantavio.webcardio.ACTION_START_PROCEDURE");
        context.startService(intent);
    }

    /**
     * Also logs an App_Restart_Info event with the reason "Phone Rebooted" before onStartCommand
     * refreshes the notification.
     */
    public static void requestNotificationStart(Context context, Boolean notificaion) {
        Intent intent = new Intent(context, WebcardioService.class);
        intent.setAction("com.lantavio.webcardio.ACTION_STARTACTION_NOTIFICATION");
        intent.putExtra("notificaion", notificaion);
        Log.debug(logTag, LogMessages.compose("service", "start", "notification", "enabld"), notificaion);
        logRestartInfo(context, "Phone Rebooted");
        context.startService(intent);

    }

    /**
     * Starts the Bluetooth manager as server (810) or as client of the device whose address is
     * stored in "bt_device" (809). Returns false when the default adapter is missing, the address
     * is empty, no device comes back or the mode is anything else, and true once the manager was
     * started.
     */
    public static boolean startBluetoothManager(Context context, PersistableBundle bundle) {
        int mode = bundle.getInt("bt_manager_mode");
        String bluetoothDeviceId;
        switch (mode) {
            // Server mode
            case 810:
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    BTConnectionManager.getInstance().startInServerMode(context, BluetoothAdapter.getDefaultAdapter());
                    Log.info(logTag, LogMessages.compose("bluetooth", "manager", "start", "in", "server", "mode"));
                } else {
                    Log.info(logTag, LogMessages.compose("bluetooth", "manager", "fail", "to", "strt", "invalid", "bluetooth", "adapter"));
                    return false;
                }
                break;
            // Client mode
            case 809:
                bluetoothDeviceId = bundle.getString("bt_device");
                if (TextUtils.isEmpty(bluetoothDeviceId)) {
                    Log.info(logTag, LogMessages.compose("bluetooth", "manager", "start", "invalid", "bluetooth", "device", "mac"));
                    return false;
                }
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothDeviceId.trim());
                if (device != null) {
                    BTConnectionManager.getInstance().startInClientMode(context, device);
                    Log.info(logTag, LogMessages.compose("bluetooth", "manager", "start", "in", "client", "mode"));
                } else {
                    Log.info(logTag, LogMessages.compose("bluetooth", "manager", "fail", "to", "strt", "invalid", "bluetooth", "device"));
                    return false;
                }
                break;
            default:
                Log.warn(logTag, LogMessages.compose("bluetooth", "manager", "mode", "unhandld"), mode);
                return false;
        }
        return true;
    }

    static {
        // Assigned in a static block, so the tag and both monitors exist before any instance,
        // receiver or static helper uses them.
        logTag = "WebcardioService";
        callbackLock = new Object();
        aggregationLock = new Object();
    }

    /**
     * Sets up receivers and static configuration, then, outside assistant mode and below status 8,
     * repairs the aggregation pointer and resumes whatever step was interrupted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running=true;
        Log.debug(logTag, LogMessages.compose("service"), "start");
        DeviceBatteryUtils.logBatteryInfo(getApplicationContext());
        NetworkUtils.getWifiApState(this);
        String basePath = Environment.getExternalStorageDirectory() + "/Webcardio";
        rootFolder = new File(basePath);
        Log.debug(logTag, LogMessages.compose("root", "folder"), rootFolder.getAbsolutePath());
        hotspotInteractor = new HotspotInteractorImpl(this);
        sessionHelper = new SessionHelper(this);

        // One receiver is registered once per action it handles, each with its own filter;
        // onDestroy removes all four registrations with a single unregister call.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(btMessageReceiver,
                        new IntentFilter("BT_M_BCAST_SEND_HANDOVER_MESSAGE"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(btMessageReceiver,
                        new IntentFilter("BT_M_BCAST_SEND_RESTART_PATCH"));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(btMessageReceiver,
                        new IntentFilter("BT_M_BCAST_HANDOVER_PAYLOAD_RECD"));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(btMessageReceiver,
                        new IntentFilter("BT_M_BCAST_PATCH_CONNECT_ACK_RECD"));

        // Every SDK branch registers the same connectivity filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } else {
            registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        // The hotspot monitor is a shared singleton and the listener is attached statically, so
        // onDestroy removes the listener as well as unregistering the receiver.
        hotSpotMonitor = HotSpotMonitor.getInstance();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
        registerReceiver(hotSpotMonitor, intentFilter);
        HotSpotMonitor.addListener(hotspotStatusListener);

        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // The persisted assistant flag is mirrored into Config.enabled before loadConfig, which
        // picks the sync interval from it.
        isAssistantMode = PreferencesManager.getBoolean(this, "is_assistant_mode", false);
        Config.enabled = isAssistantMode;
        Log.info(logTag, "isAppRunningAssistantMode: " + isAssistantMode);

        int appStatus = PreferencesManager.getInt(this, "Patch_status", -2);
        Log.info(logTag, "Patch Status: " + appStatus);

        // Runs before the early return, so the static configuration is loaded even in assistant
        // mode or from status 8 on.
        loadConfig();

        if (isAssistantMode || appStatus >= 8)
            return;

        long pref_aggregationStartTime = PreferencesManager.getLong(this, "aggregation_start_time", -1);
        long db_aggregationStartTime = DBManager.getLastAggregationTime(this);
        Log.info(logTag, "Next Agg pointer: [ Pref-> " + pref_aggregationStartTime + ", DB-> " + db_aggregationStartTime + " ]");

        // The database's last aggregation time wins when a stored pointer exists and differs: a
        // stored 1000 against a database value of 900 becomes 900. An unset pointer (-1) stays
        // unset.
        if ((pref_aggregationStartTime != -1) && (pref_aggregationStartTime != db_aggregationStartTime)) {
            Log.info(logTag, "Aggregation pointer mismatch");
            PreferencesManager.putLong(this, "aggregation_start_time", db_aggregationStartTime);
        }

        // resumePatch runs for every status below 8 outside assistant mode; the work below runs
        // only below status 4.
        JobScheduleUtils.resumePatch(this);
        if (appStatus < 4) {
            logRestartInfo(this, "Service recreated");
            String sessionToken = PreferencesManager.getString(WebcardioService.this, "session_token", null);
            // Without a token, registration comes first; with one, the status, FCM,
            // extended-duration, live-mode and diary jobs are scheduled.
            if (TextUtils.isEmpty(sessionToken)) {
                JobScheduleUtils.schedulePatientRegistration(WebcardioService.this);
            } else {
                JobScheduleUtils.schedulePhoneStatusUpdate(WebcardioService.this);
                JobScheduleUtils.scheduleFcmTokenUpdate(WebcardioService.this);
                JobScheduleUtils.scheduleConfirmExtendedDuration(WebcardioService.this);
                JobScheduleUtils.scheduleConfirmLiveMode(WebcardioService.this);
                if (isUploadReady(WebcardioService.this))
                    JobScheduleUtils.schedulePatientDiaryUpload(WebcardioService.this);
                // At status 3, interrupted work resumes in order of precedence: a pending
                // aggregation, else compression of leftover EcgData_ files, else a check for data
                // still to upload.
                if (appStatus > 2) {
                    if (PreferencesManager.getBoolean(this, "is_aggregation_pending", false)) {
                        Log.info(logTag, "Aggregation pending..Hence start");
                        JobScheduleUtils.scheduleAggregation(WebcardioService.this);
                    } else {
                        String workingFileName = PreferencesManager.getString(this, "working_file_name");
                        // Leftover files are those whose name contains EcgData_ and whose path
                        // does not contain the current working file name, so the file still being
                        // written is not compressed early.
                        File[] localList = rootFolder.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                return !file.getAbsolutePath()
                                        .contains(workingFileName) && file
                                        .getName()
                                        .contains("EcgData_");
                            }
                        });
                        if ((localList != null) && (localList.length > 0)) {
                            Log.info(logTag, "Compression pending..Hence start");
                            // Passing null means compressAggregatedFile reports its outcome to no
                            // callback.
                            compressAggregatedFile(null);
                        } else {
                            Log.info(logTag, "Checking for pending data upload...");
                            JobScheduleUtils.scheduleDataUploadAfterSync(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the job id: 109 completion tasks, 113 registration, 115 upload after sync, 116
     * phone status, 209 FCM token, 210 extended duration, 211 live-mode acknowledgement, 212 diary
     * upload; other ids do nothing.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        boolean jobHandled = false;
        try {
            int jobId = params.getJobId();
            if (jobId == 109) {
                Log.debug(logTag, "Start procedure complete from Job scheduler");
                runProcedureCompleteTasks();
                // Returning false tells JobScheduler no work is still running for the job; only
                // jobs 115 and 212 return true.
                jobHandled = false;
            } else if (jobId == 113) {
                Log.debug(logTag, "Register Patient from Job scheduler");
                registerPatient();
                jobHandled = false;
            } else if (jobId == 115) {
                Log.debug(logTag, "Data upload after sync from Job scheduler");
                jobHandled = true;
                uploadDataAfterSync();
            } else if (jobId == 116) {
                Log.debug(logTag, "Phone status update from Job scheduler");
                jobHandled = false;
                // Jobs 116, 209 and 210 each reschedule themselves when there is no network and
                // send nothing without a session token.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    Log.info(logTag, "Network Unavailable");
                    JobScheduleUtils.schedulePhoneStatusUpdate(this);
                } else {
                    String sessionToken = PreferencesManager.getString(WebcardioService.this, "session_token", null);
                    if (!TextUtils.isEmpty(sessionToken)) {
                        // The start time falls back to now, and the last sleep and last
                        // live-packet times fall back to the start time, so a fresh procedure
                        // reports all three as the same value.
                        long procedureStartTime = PreferencesManager.getLong(this, "procedure_start_time_", System.currentTimeMillis());
                        long lastSleepTime = PreferencesManager.getLong(this, "last_sleep_time", procedureStartTime);
                        long lastLivePktTime = PreferencesManager.getLong(this, "last_live_pkt_rcvd_time", procedureStartTime);
                        Log.info(logTag, "Procedure Start time: " + procedureStartTime);
                        try {
                            DeviceBatteryInfo info = DeviceBatteryUtils.getBatteryInfo(this);
                            PhoneStatus phoneStatus = new PhoneStatus();
                            phoneStatus.batteryLevel = info.getPercent();
                            phoneStatus.chargeStatus = info.isCharging ? 1 : 0;
                            phoneStatus.networkType = NetworkUtils.getNetworkType(this);

                            FormattedBytes ramSize = Utils.formatBytes(DeviceInfoUtils.getTotalRam(this));
                            // Available RAM is written in the unit chosen for the total, followed
                            // by the total in parentheses; storage uses the same pattern below.
                            phoneStatus.internalRAM = Utils.formatInUnit(DeviceInfoUtils.getAvailableRam(this), ramSize.units) + "(" + ramSize.value + ")";

                            FormattedBytes storageSize = Utils.formatBytes(DeviceInfoUtils.getTotalStorage());
                            phoneStatus.sharedStorageSize = Utils.formatInUnit(DeviceInfoUtils.getAvailableStorage(), storageSize.units) + "(" + storageSize.value + ")";

                            phoneStatus.lastLivePktTime = lastLivePktTime;
                            phoneStatus.lastSleepTime = lastSleepTime;
                            ArrayList<SessionInfo> cloudSessions = getCloudSessions();
                            // Cloud sessions are attached only when there are any, so an empty
                            // list is not sent.
                            if (!cloudSessions.isEmpty())
                                phoneStatus.cloudSessions = cloudSessions;
                            Log.info(logTag, "Current Status:" + phoneStatus.toString());

                            // The callback is given the same sleep time that was sent.
                            new PhoneStatusUpdateInteractorImpl().updateStatus(sessionToken, phoneStatus, new PhoneStatusUpdateCallback(WebcardioService.this, lastSleepTime));
                        } catch (Exception ex) {
                            Log.error(logTag, "Phone status update failed: " + ex);
                            // Any exception while building or sending the status schedules a retry
                            // after 180000 ms, three minutes.
                            JobScheduleUtils.schedulePhoneStatusUpdateWithDelay(this, 180000L);
                        }
                    }
                }
            } else if (jobId == 209) {
                Log.debug(logTag, "FCM token update from Job scheduler");
                jobHandled = false;

                if (!NetworkUtils.isNetworkAvailable(this)) {
                    Log.info(logTag, "Network Unavailable : updateFcmToken");
                    JobScheduleUtils.scheduleFcmTokenUpdate(this);
                } else {
                    String sessionToken = PreferencesManager.getString(WebcardioService.this, "session_token", null);
                    Log.info(logTag, "Session Token available :" + !TextUtils.isEmpty(sessionToken));
                    if (!TextUtils.isEmpty(sessionToken)) {
                        String fcmToken = SharedPreferenceUtils.getFcmToken(this);
                        Log.info(logTag, "FCM Token available :" + !TextUtils.isEmpty(fcmToken));
                        if (!TextUtils.isEmpty(fcmToken)) {
                            String cloudToken = PreferencesManager.getString(WebcardioService.this, "fcm_token", null);
                            Log.info(logTag, "Cloud Token available :" + !TextUtils.isEmpty(cloudToken));
                            // The FCM token is sent only when no copy is stored under fcm_token or
                            // the stored copy differs, and only while the status is below 4.
                            if (TextUtils.isEmpty(cloudToken) || !cloudToken.equals(fcmToken)) {
                                int appStatus = PreferencesManager.getInt(this, "Patch_status", -1);
                                Log.info(logTag, "App Status :" + appStatus);
                                if (appStatus < 4) {
                                    try {
                                        FcmTokenUpdate fcmTokenUpdate = new FcmTokenUpdate();
                                        fcmTokenUpdate.patchId = AppUtils.getPatchId(WebcardioService.this);
                                        fcmTokenUpdate.fcmToken = fcmToken;
                                        Log.info(logTag, fcmTokenUpdate.toString());
                                        new FcmTokenUpdateInteractorImpl().updateToken(sessionToken, fcmTokenUpdate, new FcmTokenUpdateCallback(WebcardioService.this));
                                    } catch (Exception ex) {
                                        Log.error(logTag, "FCM token update Failed :" + ex);
                                        JobScheduleUtils.scheduleFcmTokenUpdateWithDelay(this, 180000L);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (jobId == 210) {
                Log.debug(logTag, "Confirm Extended Duration from Job scheduler");
                jobHandled = false;

                if (!NetworkUtils.isNetworkAvailable(this)) {
                    Log.info(logTag, "Network Unavailable : confirmExtendedDuration");
                    JobScheduleUtils.scheduleConfirmExtendedDuration(this);
                } else {
                    String sessionToken = PreferencesManager.getString(WebcardioService.this, "session_token", null);
                    Log.info(logTag, "Session Token available :" + !TextUtils.isEmpty(sessionToken));
                    if (!TextUtils.isEmpty(sessionToken)) {
                        // Sent only while the confirm flag is set and the status is below 4; the
                        // confirmed end time is the stored display completion time.
                        boolean extDurationAck = PreferencesManager.getBoolean(this, "confirm_extended_duration", false);
                        if (extDurationAck) {
                            int appStatus = PreferencesManager.getInt(this, "Patch_status", -1);
                            Log.info(logTag, "App Status :" + appStatus);
                            if (appStatus < 4) {
                                try {
                                    ConfirmExtendedDuration confirmExtendedDuration = new ConfirmExtendedDuration();
                                    confirmExtendedDuration.patchId = PreferencesManager.getString(WebcardioService.this, "patch_id");
                                    long extPktRxTime = PreferencesManager.getLong(WebcardioService.this, "procedure_display_complete_time");
                                    confirmExtendedDuration.confirmedEndTime = extPktRxTime;
                                    Log.info(logTag, confirmExtendedDuration.toString());
                                    new ConfirmExtendedDurationInteractorImpl().confirmExtendDuration(sessionToken, confirmExtendedDuration, new ConfirmExtendedDurationCallback(WebcardioService.this));
                                } catch (Exception ex) {
                                    Log.error(logTag, "Confirm Extended Duration Failed :" + ex);
                                    JobScheduleUtils.scheduleConfirmExtendedDurationWithDelay(this, 180000L);
                                }
                            }
                        }
                    }
                }
            } else if (jobId == 211) {
                Log.debug(logTag, "Confirm Live Mode from Job scheduler");
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    Log.info(logTag, "Network Unavailable : acknowledgeLiveMode");
                    JobScheduleUtils.scheduleConfirmLiveMode(this);
                } else {
                    // The acknowledgement carries the full procedure info from buildProcedureInfo
                    // and is sent only when AppUtils.canRequestLiveEcgMode allows it.
                    if (AppUtils.canRequestLiveEcgMode(this)) {
                        new LiveModeAckInteractorImpl().acknowledgeLiveMode(buildProcedureInfo(), new LiveModeAckCallback(WebcardioService.this));
                    }
                }
            } else if (jobId == 212) {
                // The diary upload runs on its own thread, which checks the network and readiness
                // again before reading the diary database.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!NetworkUtils.isNetworkAvailable(WebcardioService.this)) {
                            Log.info(logTag, "Network Unavailable : uploadPatientDiaries");
                            JobScheduleUtils.schedulePatientDiaryUpload(WebcardioService.this);
                            return;
                        }
                        final DiaryDbInteractorImpl diaryDbInteractor = new DiaryDbInteractorImpl();
                        if (isUploadReady(WebcardioService.this)) {
                            Log.info(logTag, "Started uploadPatientDiaries....");
                            diaryDbInteractor.getData(WebcardioService.this, new DiaryReadCallback(WebcardioService.this, diaryDbInteractor));
                        }
                    }
                }).start();
                return true;
            }
        } finally {
            jobFinished(params, false);
        }

        return jobHandled;
    }

    /**
     * True only when a session token is stored and the diary database holds entries.
     */
    public static boolean isUploadReady(Context context) {
        String sessionToken = PreferencesManager.getString(context, "session_token", null);
        return !TextUtils.isEmpty(sessionToken) && !new DiaryDbInteractorImpl().isDBEmpty(context);
    }

    /**
     * Returns true only when a session token already exists. Every other path returns false,
     * including the one that sends the registration, whose outcome arrives later in the callback;
     * compressAggregatedFile therefore fails its current attempt whenever no token is stored yet.
     */
    private boolean registerPatient() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            JobScheduleUtils.schedulePatientRegistration(this);
            Log.info(logTag, LogMessages.compose("patient", "register", "netwrk", "not", "available"));
            // Publishing a publisher without a value notifies RegDeviceResponse subscribers with
            // no response.
            PubSubService.publish(new PubSubService.Publisher(RegDeviceResponse.class));
            return false;
        } else {
            Log.info(logTag, LogMessages.compose("patient", "register"));
            String sessionToken = PreferencesManager.getString(WebcardioService.this, "session_token", null);
            Log.info(logTag, "Session Token available : " + !TextUtils.isEmpty(sessionToken));
            if (TextUtils.isEmpty(sessionToken)) {
                OfflineRegisterDeviceInteractorImpl deviceInteractor = new OfflineRegisterDeviceInteractorImpl();
                String hospitalID = PreferencesManager.getString(WebcardioService.this, "hospital_record_number");
                PatientInfo patientInfo = new PatientInfo();
                // Patient data is sent only when a hospital record number is stored; otherwise no
                // request is made and false is returned.
                if (!TextUtils.isEmpty(hospitalID)) {
                    patientInfo.hospitalRecordId = hospitalID;
                    patientInfo.age = PreferencesManager.getInt(this, "patient_age");
                    patientInfo.height = PreferencesManager.getInt(this, "patient_height");
                    patientInfo.weight = PreferencesManager.getInt(this, "patient_weight");
                    patientInfo.sex = PreferencesManager.getString(this, "patient_sex");
                    patientInfo.patientPhone = PreferencesManager.getString(this, "patient_phone_number");
                    patientInfo.doctorEmail = PreferencesManager.getString(this, "doctor_email");
                    patientInfo.doctorName = PreferencesManager.getString(this, "doctor_name");
                    String alternateUserMobile = PreferencesManager.getString(this, "alternate_patient_phone");
                    patientInfo.alternatePatientPhone = alternateUserMobile;
                } else
                    patientInfo = null;

                if (patientInfo == null)
                    return false;

                final ProcedureInfo procedureInfo = buildProcedureInfo();
                Log.info(logTag, "Firmware Version :" + procedureInfo.firmwareVersion);
                Log.info(logTag, "App Version :" + procedureInfo.appVersion);
                Log.info(logTag, "Phone Details :" + procedureInfo.phoneDetails);
                Log.info(logTag, "Sampling Frequency :" + procedureInfo.samplingFrequency);


                deviceInteractor.execute(patientInfo, procedureInfo, new OfflineRegisterDeviceInteractor.ResponseCallback() {
                    // This path records the hospital-id failure: it sets hospital_reg_failed,
                    // reports 1001, and outside assistant mode posts notification 3001, whose tap
                    // sends a broadcast limited to this package.
                    @Override
                    public void onSuccess() {
                        PreferencesManager.putBoolean(WebcardioService.this, "hospital_reg_failed", true);
                        sendResult(1001);
                        if (!isAssistantMode) {
                            int reqCode = 100;
                            Intent notificationIntent = new Intent(Constants.NOTIFICATION_HOSPITAL_ID_FAILED_ACTION).setPackage(getPackageName());
                            PendingIntent contentIntent = PendingIntent.getBroadcast(WebcardioService.this, reqCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                            Notification notification = new Notification.Builder(WebcardioService.this)
                                    .setContentTitle(getResources().getString(com.lantavio.webcardio.common.R.string.app_name))
                                    .setContentIntent(contentIntent)
                                    .setOngoing(true)
                                    .setContentText(getString(com.lantavio.webcardio.common.R.string.notification_hospital_id_failed))
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setAutoCancel(true).build();
                            int NOTIFICATION_ID = 3001;
                            Log.debug(logTag, LogMessages.compose("service", "start", "in", "foreground"));
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.notify(NOTIFICATION_ID, notification);
                        }
                        PubSubService.publish(new PubSubService.Publisher(RegDeviceResponse.class));
                        Log.info(logTag, LogMessages.compose("patient", "register", "hospital id", "fail"));
                    }

                    // Stores the token and its expiry, reports 1002, publishes the response and
                    // schedules a phone status update. With no stored status the default 4 leads
                    // into the completion tasks, and that branch returns before the live-mode flag
                    // is saved.
                    @Override
                    public void onResponse(RegDeviceResponse response) {
                        Log.info(logTag, LogMessages.compose("patient", "register", "succx"));
                        WebcardioLoggly.logEvent("Patient_Reg_Status", "Succeeded");
                        PreferencesManager.putBoolean(WebcardioService.this, "patch_reg_failed", false);
                        PreferencesManager.putString(WebcardioService.this, "session_token", response.getToken());
                        PreferencesManager.putLong(WebcardioService.this, "device_token_expire", response.getExpire());
                        int appStatus = PreferencesManager.getInt(WebcardioService.this, "Patch_status", 4);
                        sendResult(1002);
                        PubSubService.Publisher publisher = new PubSubService.Publisher<>(RegDeviceResponse.class);
                        publisher.value = response;
                        PubSubService.publish(publisher);
                        JobScheduleUtils.schedulePhoneStatusUpdate(WebcardioService.this);
                        if (appStatus >= 4) {
                            updateStatusNotification();
                            runProcedureCompleteTasks();
                            return;
                        } else if (appStatus > 2) {
                            // At status 3, aggregation is scheduled unless one is already running,
                            // together with the FCM token and diary jobs.
                            if (!aggregationInProgress)
                                JobScheduleUtils.scheduleAggregation(WebcardioService.this);
                            JobScheduleUtils.scheduleFcmTokenUpdate(WebcardioService.this);
                            if (isUploadReady(WebcardioService.this))
                                JobScheduleUtils.schedulePatientDiaryUpload(WebcardioService.this);
                        }
                        AppUtils.setLiveEcgModeEnabled(WebcardioService.this, response.isLiveModeEnabled());
                    }

                    // Registration is retried after a delay only while no token has been stored in
                    // the meantime.
                    @Override
                    public void onError(String error) {
                        WebcardioLoggly.logEvent("Patient_Reg_Status", "Failed");
                        PubSubService.publish(new PubSubService.Publisher(RegDeviceResponse.class));
                        Log.info(logTag, error);
                        String sessionToken = PreferencesManager.getString(WebcardioService.this, "session_token", null);
                        Log.info(logTag, "Session Token available : " + !TextUtils.isEmpty(sessionToken));
                        if (TextUtils.isEmpty(sessionToken)) {
                            JobScheduleUtils.schedulePatientRegistrationWithDelay(WebcardioService.this);
                        }
                    }

                    // After a completed procedure (status 4 and above) the failure is recorded in
                    // patch_reg_failed, which makes updateStatusNotification show the
                    // registration-failed text; with no token a delayed retry follows for any
                    // status, and an unset status reads as 1.
                    @Override
                    public void onFailure() {
                        Log.info(logTag, LogMessages.compose("patient", "register", "patch", "fail"));
                        WebcardioLoggly.logEvent("Patient_Reg_Status", "Failed");
                        PubSubService.publish(new PubSubService.Publisher(RegDeviceResponse.class));
                        String sessionToken = PreferencesManager.getString(WebcardioService.this, "session_token", null);
                        Log.info(logTag, "Session Token available : " + !TextUtils.isEmpty(sessionToken));
                        if (TextUtils.isEmpty(sessionToken)) {
                            int appStatus = PreferencesManager.getInt(WebcardioService.this, "Patch_status", 1);
                            if (appStatus >= 4) {
                                PreferencesManager.putBoolean(WebcardioService.this, "patch_reg_failed", true);
                                sendResult(4);
                                updateStatusNotification();
                            }
                            JobScheduleUtils.schedulePatientRegistrationWithDelay(WebcardioService.this);
                        }
                    }
                });

            } else {
                Log.info(logTag, LogMessages.compose("patient", "register", "alrdy", "complete"));
                return true;
            }

            return false;
        }
    }

    /**
     * Maps each CloudSession to a SessionInfo with its id, connect time as start and disconnect
     * time as end; the list is empty when there is no session helper or no sessions, and never
     * null.
     */
    @NonNull
    final ArrayList<SessionInfo> getCloudSessions() {
        ArrayList<SessionInfo> cloudSessions = new ArrayList<>();
        if (sessionHelper != null) {
            List<CloudSession> sessions = sessionHelper.getCloudSessions();
            Log.info(logTag, "Cloud Sessions :" + sessions);
            if (!sessions.isEmpty()) {
                for (CloudSession session : sessions) {
                    SessionInfo sessionInfo = new SessionInfo();
                    sessionInfo.setEnd(session.disconnectTime);
                    sessionInfo.setId(session.id);
                    sessionInfo.setStart(session.connectTime);
                    cloudSessions.add(sessionInfo);
                }
            }
        }
        return cloudSessions;
    }

    final ProcedureInfo buildProcedureInfo() {
        ProcedureInfo procedureInfo = new ProcedureInfo();
        int procedureDuration = PreferencesManager.getInt(this, "procedure_duration", 1);
        procedureInfo.procedureDuration = procedureDuration;
        String patchVersion = PreferencesManager.getString(this, "firmware_version");
        procedureInfo.firmwareVersion = TextUtils.isEmpty(patchVersion) ? "NA" : patchVersion;
        procedureInfo.samplingFrequency = PatchUtils.getSampleFrequency(PatchConfig.channelFrequency);
        procedureInfo.procedureStartTime = PreferencesManager.getLong(this, "procedure_start_time_", System.currentTimeMillis());
        // A reusable variant maps to patch type 1 and every other value to 2.
        PatchVariant patchVariant = PatchVariant.fromValue(PreferencesManager.getString(this, "patch_variant", null));
        switch (patchVariant) {
            case REUSABLE:
                procedureInfo.patchType = 1;
                break;
            default:
                procedureInfo.patchType = 2;
                break;
        }
        String appVersion = DeviceInfoUtils.getAppVersionName(this);
        procedureInfo.appVersion = TextUtils.isEmpty(appVersion) ? "NA" : appVersion;
        String phoneDetails = DeviceInfoUtils.getDeviceKey();
        procedureInfo.phoneDetails = phoneDetails;
        procedureInfo.instanceId = SharedPreferenceUtils.getInstanceId(this);
        String androidId = AppUtils.getPatchId(this);
        String sessionToken = PreferencesManager.getString(this, "session_token", null);
        if (sessionToken != null)
            procedureInfo.sessionToken = sessionToken;
        procedureInfo.deviceId = androidId;
        long eventId = PreferencesManager.getLong(this, "fcm_live_mode_enable_req_id");
        procedureInfo.liveModeRequestId = eventId;
        procedureInfo.liveModeEnabled = AppUtils.isLiveEcgModeEnabled(this);
        // A stored time zone wins over the device's current zone id.
        procedureInfo.timeZone = PreferencesManager.getString(this, "time_zone", Calendar.getInstance().getTimeZone().getID());
        // The stored sleep time is in seconds and is sent in hours, but only 12 and 24 pass
        // through: 43200 gives 12, while 7200 gives 2 and is sent as 1, as is any other value.
        int sleepDuration = PreferencesManager.getInt(this, "patch_sleep_time") / 3600;
        if (sleepDuration == 12 || sleepDuration == 24)
            procedureInfo.sleepDuration = sleepDuration;
        else
            procedureInfo.sleepDuration = 1;
        return procedureInfo;
    }

    /**
     * Status 4 and above counts as complete; an unset status reads as 0.
     */
    final boolean isProcedureComplete() {
        return PreferencesManager.getInt(this, "Patch_status", 0) >= 4;
    }

    /**
     * The order matters: the patch is told to turn off, status 4 is stored so
     * runProcedureCompleteTasks passes its status check and starts aggregation, and all scheduled
     * jobs are cancelled last.
     */
    final void completeProcedure() {
        turnOffPatch();

        PreferencesManager.putInt(this, "Patch_status", 4);
        Log.info("PROCEDURE_COMPLETE", "notifyProcedureCompleted");

        updateStatusNotification();
        runProcedureCompleteTasks();
        JobScheduleUtils.cancelAllJobs(this);
    }

    /**
     * Runs one step of the completion chain chosen by the stored status: 4 aggregates, 5
     * compresses, 6 uploads the data, 7 compresses and uploads the logs. Each step hands its
     * outcome to a callback class built with this service; for any other status the step only
     * reports the status.
     */
    void runProcedureCompleteTasks() {
        // An unset status reads as 4 here, so a missing value starts the chain with aggregation.
        final int appStatus = PreferencesManager.getInt(this, "Patch_status", 4);
        Log.info("PROCEDURE_COMPLETE", "App Status " + appStatus);
        if (procedureCompleteInProgress || appStatus < 4)
            return;
        Log.info("PROCEDURE_COMPLETE", "isProcedureCompleteInProgress=true");
        procedureCompleteInProgress = true;

        sendResult(appStatus);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.info("PROCEDURE_COMPLETE", "AsyncTask Executed...");
                switch (appStatus) {
                    case 4:
                        Log.info("PROCEDURE_COMPLETE", "Start Aggregate");
                        startAggregation(new ProcedureAggregationCallback(WebcardioService.this));
                        break;
                    case 5:
                        Log.info("PROCEDURE_COMPLETE", "Start Compress");
                        compressAggregatedFile(new ProcedureCompressionCallback(WebcardioService.this));
                        break;
                    case 6:
                        Log.info("PROCEDURE_COMPLETE", "Start Upload");
                        // Without a network handleNetworkChange clears the guard and schedules job
                        // 109, so the upload is tried again later.
                        if (!handleNetworkChange()) {
                            uploadToS3(new ProcedureDataUploadCallback(WebcardioService.this));
                        }
                        break;
                    case 7: {
                        Log.info("PROCEDURE_COMPLETE", "Start Log Upload");

                        Log.info(logTag, "Started Log Upload....");

                        String appUniqueId = AppUtils.getPatchId(WebcardioService.this);

                        Log.info(logTag, "Log and SQLite Compression Started....");
                        boolean status = false;

                        // Log compression and database export are done once; once log_saved is
                        // set, later runs skip them and go straight to the upload.
                        if (!PreferencesManager.getBoolean(WebcardioService.this, "log_saved", false)) {
                            File log_folder = new File(Constants.LOG_DIRECTORY);
                            // The log directory is emptied first, the log file is compressed to
                            // Compressed_<patch id>_<millis>.gz, and log_saved is set only after
                            // both the compression and the database export succeed.
                            boolean isCleared = Utils.clearFolder(log_folder);
                            Log.info(logTag, "Log Folder Cleared: " + isCleared);
                            if (isCleared) {
                                String fileName = PreferencesManager.getString(WebcardioService.this, "log_file_name");
                                String compressedFileName = "Compressed_" + appUniqueId + "_" + System.currentTimeMillis() + ".gz";
                                Log.info(logTag, "Compressed Log File Name: " + compressedFileName);
                                status = Utils.compressFile(fileName, compressedFileName);

                                if (status) {
                                    PreferencesManager.putString(WebcardioService.this, "compressed_log_file_name", compressedFileName);
                                    boolean isDBExported = DBManager.exportDatabase(getApplicationContext(), appUniqueId, "" + System.currentTimeMillis());
                                    if (isDBExported) {
                                        Log.info(logTag, "DB export is success :" + isDBExported);
                                        PreferencesManager.putBoolean(WebcardioService.this, "log_saved", true);
                                        status = true;
                                    } else {
                                        status = false;
                                    }
                                }
                            }
                        } else {
                            status = true;
                        }

                        Log.info(logTag, "log", "folder", "copied", status ? "succx" : "fail");

                        // handleNetworkChange runs before status is checked, so a missing network
                        // schedules job 109 even when the log step failed, and a failed step adds
                        // a delayed job 109. On both ways the guard is cleared so the retry can
                        // run.
                        if (!handleNetworkChange() && status) {
                            Log.info(logTag, "log", "strt");
                            final String token = PreferencesManager.getString(WebcardioService.this, "session_token", null);
                            File localFile = new File(Constants.LOG_DIRECTORY);
                            new CloudSyncInteractorImpl().logUploadToPreSignedS3(localFile, token,
                                    new ProcedureLogUploadCallback(WebcardioService.this));
                        } else {
                            if (!status) {
                                JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(WebcardioService.this);
                            }
                            procedureCompleteInProgress = false;
                            logNetworkStatus(WebcardioService.this);
                        }

                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returns true when there is no network, after reporting status 4, clearing the completion
     * guard and scheduling job 109; the notification is refreshed first in both cases so its
     * network text stays current.
     */
    final boolean handleNetworkChange() {
        updateStatusNotification();
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Log.info("NETWORK_CHANGE", "No Network");
            sendResult(4);
            procedureCompleteInProgress = false;
            JobScheduleUtils.scheduleStartProcedureComplete(this);
            return true;
        } else {
            Log.info("NETWORK_CHANGE", "Network Available...");
        }
        return false;
    }

    /**
     * Storing 0 as the completion time makes isProcedureTimeOver true for any later time, since 0
     * is not the -1 unset value and is below every current timestamp.
     */
    private void turnOffPatch() {
        Log.info(logTag, "turnOffPatch From after sleep confirmed");
        changePatchState(Constants.PatchState.TURN_OFF);
        PreferencesManager.putLong(this, "procedure_complete_time", 0L);
    }

    /**
     * Job 104 is not rescheduled. For jobs 101 and 112 a new connect job is scheduled when a patch
     * id is known and long sleep is off, and returning true also asks JobScheduler to reschedule
     * the stopped job.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        int jobId = params.getJobId();
        if (jobId == 104) {
            Log.info(logTag, "stopped file aggregation...");
            return false;
        } else if (jobId == 101 || jobId == 112) {
            Log.info(logTag, "connect patch job stopped...");
            String patchName = PreferencesManager.getString(WebcardioService.this, "patch_id", null);
            boolean isLongsleep = PreferencesManager.getBoolean(WebcardioService.this, "is_long_sleep_enabled", false);
            if (!TextUtils.isEmpty(patchName) && !isLongsleep) {
                JobScheduleUtils.scheduleConnectPatch(this);
            }
            return true;
        } else
            return false;
    }

    /**
     * Connects to patch and start receiving data.
     */
    private void connectPatch() {
        Log.debug(logTag, LogMessages.compose("connect", "patch", "job", "start"), System.currentTimeMillis());
        loadConfig();
        DeviceBatteryUtils.logBatteryInfo(getApplicationContext());
        NetworkUtils.getWifiApState(getApplicationContext());

        // Bluetooth is switched off before the search, which only starts when a patch id is
        // stored; the reset time marks the start of this search.
        String patchName = PreferencesManager.getString(WebcardioService.this, "patch_id", null);
        if (NetworkUtils.isBluetoothEnabled())
            NetworkUtils.disableBluetooth();
        if (!TextUtils.isEmpty(patchName)) {
            lastHotspotResetTime = System.currentTimeMillis();
            new FindPatchInteractorImpl().findPatch(new FindPatchCallback(WebcardioService.this));
        } else {
            Log.debug(logTag, LogMessages.compose("stopd", "findpatch", "con", "empty", "patch", "name"));
        }
    }

    /**
     * Only a held lock is released, and the field is cleared only in that case.
     */
    void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * DOZE_ALARM intents carry the id of the job that fired, and each id maps to one patch step;
     * other actions control the service itself, and an intent without a known action sets the
     * result receiver. Every path except ACTION_STOP returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getAction() != null && intent.getAction()
                    .equals("com.lantavio.webcardio.service.DOZE_ALARM")) {

                int LAST_STARTED_JOB = intent.getExtras()
                        .getInt("JOB_ID");
                Log.info(logTag, "STARTED_JOB: " + LAST_STARTED_JOB);


                if (LAST_STARTED_JOB == 112) {
                    // Keep the device awake while the patch is searched after sleep
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // Any earlier lock is released first so the field holds one partial wake lock
                    // at a time; it stays held until RELEASE_WAKELOCK arrives or the next job 112
                    // replaces it.
                    releaseWakeLock();
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
                        wakeLock.acquire();
                    }
                }

                try {
                    if (LAST_STARTED_JOB == 101) {
                        // Job 101 does nothing once the procedure is complete. The one-shot
                        // hotspot flag is consumed only with automatic mode support, and pending
                        // handler work and the pending-aggregation flag are cleared so onCreate
                        // and the connectivity receiver do not resume an aggregation during the
                        // connection.
                        if (!isProcedureComplete()) {
                            handler.removeCallbacksAndMessages(null);
                            PreferencesManager.putBoolean(WebcardioService.this, "is_aggregation_pending", false);
                            if (PreferencesManager.getBoolean(WebcardioService.this, "enable_hotspot_in_connect_patch") && PreferencesManager.getBoolean(WebcardioService.this, "is_automatic_mode_supported")) {
                                PreferencesManager.putBoolean(WebcardioService.this, "enable_hotspot_in_connect_patch", false);
                                setHotspotEnabled(true);
                            }else {
                                Log.info(logTag, "onStartJob: not enable the Hotspot");
                            }
                            connectPatch();
                        }
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 104) {
                        // The pending flag is stored before starting so an interrupted aggregation
                        // is resumed after a restart or a network change; while procedure
                        // completion runs, the job leaves aggregation to that chain.
                        if (!isAssistantMode && PreferencesManager.getInt(WebcardioService.this, "Patch_status", 0) <= 8) {
                            Log.debug(logTag, LogMessages.compose("aggregation", "job", "start"), System.currentTimeMillis());
                            PreferencesManager.putBoolean(WebcardioService.this, "is_aggregation_pending", true);
                            if (!procedureCompleteInProgress) {
                                Log.info(logTag, "AGGREGATION_STARTED");
                                startAggregation(new AggregationCallback(WebcardioService.this));
                            }
                        }
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 105) {
                        Log.debug(logTag, LogMessages.compose("verify", "sleep", "patch", "job", "start"), System.currentTimeMillis());
                        // Job 105 verifies the sleep command: findPatchForState(true) sends it
                        // again if the patch is still broadcasting.
                        findPatchForState(true);
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 106) {
                        Log.debug(logTag, LogMessages.compose("turn off", "patch", "job", "start"), System.currentTimeMillis());
                        // Job 106 sends the turn-off command directly.
                        turnOffPatch();
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 107) {
                        Log.debug(logTag, LogMessages.compose("verify", "turn off", "patch", "job", "start"), System.currentTimeMillis());
                        // Jobs 107 and 110 both verify a turn-off in the same way.
                        findPatchForState(false);
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 108) {
                        Log.debug(logTag, LogMessages.compose("log", "out", "job", "start"), System.currentTimeMillis());
                        // Job 108 runs the completion chain from its current step.
                        runProcedureCompleteTasks();
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 102 || LAST_STARTED_JOB == 250) {
                        // Jobs 102, 250 and 111 only keep the service sticky; 111 also logs.
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 111) {
                        Log.debug(logTag, LogMessages.compose("brdc", "srch"), System.currentTimeMillis());
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 103) {
                        Log.debug(logTag, LogMessages.compose("sleep", "patch", "job", "start"), System.currentTimeMillis());
                        // Job 103 sends the long-sleep command.
                        changePatchState(Constants.PatchState.LONG_SLEEP);
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 110) {
                        Log.debug(logTag, LogMessages.compose("verify", "turn off", "patch", "job", "start"), System.currentTimeMillis());
                        findPatchForState(false);
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 200) {
                        PreferencesManager.putBoolean(WebcardioService.this, "patch_restart_mode_enabled", true);
                        return START_STICKY;
                    } else if (LAST_STARTED_JOB == 112) {
                        Log.debug(logTag, "search broadcast after sleep");
                        // Job 112 restarts the search after sleep: status 1 is stored and
                        // reported, live mode is turned back on for the user when it is enabled,
                        // and the hotspot is switched on before connecting.
                        handler.removeCallbacksAndMessages(null);
                        PreferencesManager.putBoolean(WebcardioService.this, "is_aggregation_pending", false);
                        int status = 1;
                        PreferencesManager.putInt(WebcardioService.this, "Patch_status", status);
                        sendResult(status);
                        if (AppUtils.isLiveEcgModeEnabled(this)) {
                            AppUtils.setUserInLiveEcgMode(WebcardioService.this, true);
                        }

                        setHotspotEnabled(true);
                        connectPatch();
                        return START_STICKY;
                    }
                } catch (Exception ex) {
                    // A failing step is only logged, and the service stays sticky.
                    Log.error(logTag, "Exception:" + ex);
                }

                return START_STICKY;
            } else if (intent.getAction() != null && intent.getAction().equals("com.lantavio.webcardio.service.RELEASE_WAKELOCK")) {
                Log.info(logTag, "Release Wake lock");
                releaseWakeLock();
            } else if (intent.getAction() != null && intent.getAction().equals("com.lantavio.webcardio.ACTION_START_PROCEDURE")) {
                Log.info(logTag, "service start procedure mode");
                // Leaving assistant mode is persisted and mirrored into Config.enabled, and the
                // procedure instance is reloaded into PatchConfig.
                isAssistantMode = false;
                Config.enabled = isAssistantMode;
                PatchConfig.procedureInstance = PreferencesManager.getInt(WebcardioService.this, "procedure_instance", 0);
                PreferencesManager.putBoolean(WebcardioService.this, "is_assistant_mode", isAssistantMode);
            }
            else if (intent.getAction() != null && intent.getAction().equals("com.lantavio.webcardio.ACTION_STOP")) {
                // Connections and the hotspot are stopped before the service stops itself.
                stopConnections();
                WebcardioService.this.stopSelf();
                super.onDestroy();
                return super.onStartCommand(intent, flags, startId);
            } else if (intent.getAction() != null && intent.getAction().equals("com.lantavio.webcardio.ACTION_STARTACTION_NOTIFICATION")) {
                updateStatusNotification();
            } else if (intent.getAction() != null && intent.getAction().equals("com.lantavio.webcardio.ACTION_STOP_PROCEDURE")) {
                Log.info(logTag, "service stop procedure");
                // The turn-off request time is stored and connections are stopped, then
                // completeProcedure turns the patch off and starts the completion chain.
                PreferencesManager.putLong(this, "turnoff_request_time", System.currentTimeMillis());
                stopConnections();
                completeProcedure();
            } else if (intent.getAction() != null && intent.getAction().equals("com.lantavio.webcardio.ACTION_SET_LAST_HOTSPOT_RESET_TIME")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    lastHotspotResetTime = extras.getLong("last_hotspot_reset_time");
                    Log.info(logTag, "Last Hotspot reset time: " + lastHotspotResetTime);
                }
            } else {
                // Intents without a known action replace resultReceiver, with null when the extra
                // is missing, and refresh the notification unless the flag extra is false.
                resultReceiver = intent.getParcelableExtra("receiver");
                Boolean notifyUI = intent.getBooleanExtra("notificaion", Boolean.TRUE);
                if (notifyUI) updateStatusNotification();
            }
        }

        return START_STICKY;
    }

    /**
     * Chooses the notification text from the status: 4 to 7 show the registration-failed text, the
     * in-progress text, or a network warning when offline; 8 shows completion; anything else the
     * default text.
     */
    public final void updateStatusNotification() {
        int appStatus = PreferencesManager.getInt(this, "Patch_status", -1);
        switch (appStatus) {
            case 4:
            case 5:
            case 6:
            case 7:
                boolean isCloudRegFailed = PreferencesManager.getBoolean(this, "patch_reg_failed", false);
                Log.info(logTag, "Patch Reg status: " + isCloudRegFailed);
                if (!isCloudRegFailed) {
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        showNotification(getString(R.string.txt_procedure_in_progress));
                    } else {
                        showNotification(getString(R.string.procedure_msg_please_verify_network_connection));
                    }
                } else {
                    showNotification(getString(R.string.patch_reg_failed));
                }
                break;
            case 8:
                showForegroundNotification(getResources().getString(R.string.txt_procedure_completed), true);
                break;
            default:
                showNotification(getResources().getString(R.string.app_contect_text));
                break;
        }
    }

    private void showNotification(String message) {
        showForegroundNotification(message, true);
    }

    /**
     * Nothing is shown in assistant mode. A tap opens the app's launch intent, or an intent with
     * the PATCH_STATUS_ACTIVITY action when the package has none; startForeground gets id 300 on
     * every call, so each call replaces the previous notification.
     */
    private void showForegroundNotification(String message, boolean auto_cancel) {
        if (!isAssistantMode) {
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (notificationIntent == null) {
                notificationIntent = new Intent("com.lantavio.webcardio.PATCH_STATUS_ACTIVITY");
            }
            PendingIntent contentIntent = PendingIntent.getActivity(this, 100, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder builder=null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android O a channel must exist before a builder can use its id; creating an
                // existing channel again does not reset it.
                NotificationChannel notificationChannel = new NotificationChannel("com.lantavio.webcardio.NOTIFICATION_CHANNEL_ID", "Webcardio Notification", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
                builder = new Notification.Builder(this, "com.lantavio.webcardio.NOTIFICATION_CHANNEL_ID");
            } else {
                builder = new Notification.Builder(this);
            }

            Notification notification = builder
                    .setContentTitle(getResources().getString(com.lantavio.webcardio.common.R.string.app_name))
                    .setContentIntent(contentIntent)
                    .setOngoing(auto_cancel)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notification)
                    .build();
            Log.debug(logTag, LogMessages.compose("service", "start", "in", "foreground"));
            startForeground(300, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are released here; the connectivity and hotspot unregistration catch
        // IllegalArgumentException, which Android throws for a receiver that is not registered.
        super.onDestroy();
        Log.debug(logTag, "Webcardio service destroyed");
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(btMessageReceiver);
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        try {
            unregisterReceiver(hotSpotMonitor);
            HotSpotMonitor.removeListener(hotspotStatusListener);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        unregisterReceiver(bluetoothStateReceiver);
    }

    private void stopConnections() {
        (new FindPatchInteractorImpl()).stopConnectionIfRunning();
        (new LivePatchInteractorImpl()).stopConnection();
        setHotspotEnabled(false);
    }

    /**
     * Removing the task stops the service only before the procedure has started; during a
     * procedure the service keeps running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.info(logTag, "On task removed");
        if (!PreferencesManager.getBoolean(this, "procedure_started", false)) {
            requestStop(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.info(logTag, "On trim memory: " + level);
    }

    /**
     * Copies stored settings into the static AWSConfig and PatchConfig, which other classes read.
     * Defaults are a packet duration of 1000, channel frequency 12 and procedure instance 0, and
     * the reference epoch becomes now when none is stored.
     */
    private void loadConfig() {
        AWSConfig.debugEnabled = true;
        AWSConfig.region = "backup-channel-testing";

        // AWSConfig.apiKey takes the stored user_email value, and isAggregationReady puts it into
        // every working file name.
        AWSConfig.serverUrl = PreferencesManager.getString(WebcardioService.this, "user_name");
        AWSConfig.apiKey = PreferencesManager.getString(WebcardioService.this, "user_email");
        AWSConfig.apiSecret = PreferencesManager.getString(WebcardioService.this, "session_token");

        PatchConfig.timeDiff = PreferencesManager.getInt(WebcardioService.this, "packet_duration", 1000);
        PatchConfig.isCompressionEnabled = PreferencesManager.getBoolean(WebcardioService.this, "is_compression_enabled");
        PatchConfig.referenceEpoch = PreferencesManager.getLong(WebcardioService.this, "reference_epoch_time", System.currentTimeMillis());
        PatchConfig.channelFrequency = PreferencesManager.getInt(WebcardioService.this, "channel_frequency", 12);
        PatchConfig.activeCh0 = PreferencesManager.getBoolean(WebcardioService.this, "is_ch0_active", false);
        PatchConfig.activeCh1 = PreferencesManager.getBoolean(WebcardioService.this, "is_ch1_active", false);
        PatchConfig.activeCh2 = PreferencesManager.getBoolean(WebcardioService.this, "is_ch2_active", false);
        PatchConfig.activeCh3 = PreferencesManager.getBoolean(WebcardioService.this, "is_ch3_active", false);
        PatchConfig.patchId = PreferencesManager.getString(this, "patch_id", null);
        PatchConfig.procedureInstance = PreferencesManager.getInt(this, "procedure_instance", 0);
        if (isAssistantMode) {
            syncIntervalMillis = 2 * 60 * 1000;
        } else
            syncIntervalMillis = 5 * 60 * 1000;
    }

    /**
     * The status becomes the result code. The remaining_time extra is added only for status 0 with
     * compression enabled and a known time, and values of 0 or below are sent as 1: a
     * remainingTime of 0 gives 1, while -1 adds nothing.
     */
    void sendResult(int status) {
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            if (status == 0 && PatchConfig.isCompressionEnabled && remainingTime != -1) {
                bundle.putInt("remaining_time", remainingTime > 0 ? remainingTime : 1);
            }
            resultReceiver.send(status, bundle);
        }
    }

    static void changePatchState(Constants.PatchState newPatchState) {
        Log.info(logTag, "Change Patch State:" + newPatchState);
        new LivePatchInteractorImpl().changePatchState(newPatchState);
    }

    /**
     * Builds an App_Restart_Info event with the reason, battery level, charging state and RAM; any
     * failure is only logged.
     */
    static void logRestartInfo(Context context, String reason) {
        String ARIEntry = "App_Restart_Info";
        JSONObject object = new JSONObject();
        try {
            DeviceBatteryInfo deviceBatteryInfo = DeviceBatteryUtils.getBatteryInfo(context);
            object.put("Reason", reason);
            object.put("Battery Level", deviceBatteryInfo.getPercent());
            object.put("Is Charging", deviceBatteryInfo.isCharging);
            FormattedBytes ramSize = Utils.formatBytes(DeviceInfoUtils.getTotalRam(context));
            String RAM_SIZE = Utils.formatInUnit(DeviceInfoUtils.getAvailableRam(context), ramSize.units) + "(" + ramSize.value + ")";
            object.put("Internal RAM", RAM_SIZE);

            WebcardioLoggly.logEvent(ARIEntry, object);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.error("Loggly_Error", ex.getMessage());
        }
    }

    /**
     * Logs availability and network type as a Network_Status event; failures are only logged.
     */
    public static void logNetworkStatus(Context context) {
        JSONObject object = new JSONObject();
        try {
            object.put("Is_Network_Available", NetworkUtils.isNetworkAvailable(context));
            object.put("Network_Type", NetworkUtils.getNetworkType(context));
            WebcardioLoggly.logEvent("Network_Status", object);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.error("Loggly_Error", ex.getMessage());
        }
    }

    /**
     * Uses the latest broadcast's reference epoch, and the first one seen is stored as the
     * baseline. The factor is the epoch difference divided by PatchUtils.sampleDuration(), so a
     * baseline of 1000, a new epoch of 5000 and a sample duration of 4 give 1000. Returns false
     * and leaves the factor unchanged when there is no broadcast or its epoch is 0.
     */
    final boolean updateCorrectionFactor() {
        BroadcastData data = new FindPatchInteractorImpl().getLatestBroadcast();
        long refEpoch = (data != null) ? data.getReferenceEpoch() : 0;
        if (refEpoch != 0) {
            long storedRefEpoch = PreferencesManager.getLong(this, "reference_epoch_time", 0);
            if (storedRefEpoch == 0) {
                PreferencesManager.putLong(this, "reference_epoch_time", refEpoch);
                PatchConfig.referenceEpoch = refEpoch;
                storedRefEpoch = refEpoch;
            }
            PatchConfig.correctionFactor = (long) ((refEpoch - storedRefEpoch) / PatchUtils.sampleDuration());
            Log.info(logTag, "Ref Epoch: " + refEpoch + " , " + PatchConfig.referenceEpoch + "," + storedRefEpoch + ",Corr. Factor: " + PatchConfig.correctionFactor);
            return true;
        }
        Log.info(logTag, "Ref epoch=0:Hence not updating correction factor");
        return false;
    }

    /**
     * Turns the disconnect checkpoint into a block count. last_block_index_without_loss is stored
     * as a string, start_block_index is subtracted when present, and a positive result gets 1
     * added: last 499 and start 100 give 400. No checkpoint gives 0, and a JSON error returns the
     * value reached before it.
     */
    final long getAlreadyReceivedBlocks() {
        long receivedBlockCount = 0;
        String json = PreferencesManager.getString(this, "last_disconnected_packet_time", null);
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                receivedBlockCount = Long.valueOf(jsonObject.getString("last_block_index_without_loss"));
                Log.info("BackupProgress", "Last received block index :" + receivedBlockCount);
                if (jsonObject.has("start_block_index")) {
                    long startBlockIndex = jsonObject.getLong("start_block_index");
                    Log.info("BackupProgress", "Start block index :" + startBlockIndex);
                    receivedBlockCount -= startBlockIndex;
                }
                receivedBlockCount = (receivedBlockCount > 0) ? receivedBlockCount + 1 : receivedBlockCount;
            } catch (JSONException e) {
                Log.error(logTag, "JSON Exception: " + e.getMessage());
            }
        }
        Log.info("BackupProgress", "Already received blocks :" + receivedBlockCount);
        return receivedBlockCount;
    }

    // Without automatic mode support only an enable request is reported to the UI
    void setHotspotEnabled(boolean enabled) {
        if (PreferencesManager.getBoolean(this, "is_automatic_mode_supported")) {
            // In automatic mode the access point uses the SSID and password stored from the
            // handover; a failed toggle shortens syncIntervalMillis to three minutes.
            String apSSID = PreferencesManager.getString(this, "ap_ssid", null);
            String apPassword = PreferencesManager.getString(this, "ap_password", null);
            hotspotInteractor.setSSID(apSSID, apPassword);
            boolean isSuccess = enabled ? hotspotInteractor.turnOn() : hotspotInteractor.turnOff();
            if (!isSuccess) {
                syncIntervalMillis = 3 * 60 * 1000;
            }
        } else {
            if (enabled)
                sendResult(1004);
        }
    }

    /**
     * Scans once for the patch to confirm that a sleep (true) or turn-off (false) took effect. If
     * the patch is still broadcasting, it is connected and the command is sent again; if the scan
     * ends without it, isCancelled records the outcome, turns the hotspot off and stops the
     * connection.
     */
    private void findPatchForState(final boolean sleepMode) {
        // Sleep verification stores status 2 before scanning.
        if (sleepMode)
            PreferencesManager.putInt(WebcardioService.this, "Patch_status", 2);
        findPatchInteractor.findPatch(new FindPatchInteractor.ResponseCallback() {
            @Override
            public boolean onPatchFound(BroadcastData device) {
                Log.debug(logTag, LogMessages.compose("sleep", "patch", "fail", "retrying"));
                connectToPatch(device);
                if (sleepMode) {
                    changePatchState(Constants.PatchState.LONG_SLEEP);
                } else {
                    if (isAssistantMode) {
                        turnOffPatch();
                    } else {
                        new LivePatchInteractorImpl().sendTurnOffRequest();
                    }
                }
                // True ends the search with that patch; the state change schedules the next check.
                return true;
            }

            @Override
            public boolean shouldContinueScan() {
                // The scan does not continue after a miss.
                return false;
            }

            @Override
            public boolean isCancelled() {
                synchronized (callbackLock) {
                    Log.info(logTag, LogMessages.compose("err", "find", "patch", "tm o"));
                    setHotspotEnabled(false);
                    if (sleepMode) {
                        Log.info("HOT_SPOT_LOG", "Turn Off Hotspot for sleep mode");
                        int sleepInterval = PreferencesManager.getInt(WebcardioService.this, "patch_sleep_time", -1);
                        long turnOffTime = PreferencesManager.getLong(WebcardioService.this, "procedure_complete_time", -1);
                        int hour = PreferencesManager.getInt(WebcardioService.this, "patch_app_sync_time_selected_by_user", -1);
                        Calendar calendar = Calendar.getInstance();
                        // In live mode the wake-up comes after exactly the stored sleep interval;
                        // 3600 seconds gives 3,600,000 ms. Otherwise the delay comes from
                        // Utils.calculateSleepDuration, which is given the user's chosen sync hour
                        // and the procedure end time.
                        long wake_up_after_millis = sleepInterval * 1000;
                        if (!AppUtils.isLiveEcgModeEnabled(WebcardioService.this)) {
                            wake_up_after_millis = Utils.calculateSleepDuration(
                                    (Calendar) calendar.clone(),
                                    sleepInterval,
                                    turnOffTime,
                                    hour);
                        }
                        // Sleep outcome: the long-sleep wake-up and, outside assistant mode,
                        // aggregation are scheduled; the last sleep time is stored in patch time
                        // and the wake time as wall-clock millis, then status 3 is stored and
                        // reported.
                        JobScheduleUtils.scheduleLongSleepPatch(WebcardioService.this, wake_up_after_millis);
                        if (!isAssistantMode)
                            JobScheduleUtils.scheduleAggregation(WebcardioService.this);
                        long currentTimStamp = PatchUtils.toPatchTime(calendar.getTime().getTime());
                        PreferencesManager.putLong(WebcardioService.this, "last_sleep_time", currentTimStamp);
                        PreferencesManager.putLong(WebcardioService.this, "sleep_request_time", calendar.getTime().getTime() + wake_up_after_millis);

                        PreferencesManager.putInt(WebcardioService.this, "Patch_status", 3);
                        JobScheduleUtils.schedulePhoneStatusUpdate(WebcardioService.this);
                        sendResult(3);

                        LogglyLog.Builder loggLyBuilder = new LogglyLog.Builder()
                                .withField("Broadcast", new FindPatchInteractorImpl().getLatestBroadcast())
                                .withExtra("When", "On Sleep");
                        loggLyBuilder.serialize = true;
                        WebcardioLoggly.log(loggLyBuilder.build());
                        WebcardioLoggly.logEvent("Sleep_Command_Sent", Long.valueOf(wake_up_after_millis / 1000L));
                        Log.debug(logTag, "next scheduled time " + wake_up_after_millis);
                    } else {
                        // Turn-off outcome: the live connection stops; assistant mode reports 10,
                        // cancels all jobs and stops the service, otherwise status 4 is reported
                        // unless the stored status is above 4.
                        Log.info("HOT_SPOT_LOG", "Turn Off Hotspot for patch off mode");
                        new LivePatchInteractorImpl().stopConnection();
                        int status = PreferencesManager.getInt(WebcardioService.this, "Patch_status", 4);
                        if (isAssistantMode) {
                            sendResult(10);
                        } else {
                            if (status <= 4)
                                sendResult(4);
                        }
                        if (isAssistantMode) {
                            JobScheduleUtils.cancelAllJobs(WebcardioService.this);
                            WebcardioService.this.stopSelf();
                        }
                    }
                    // The sync duration is logged in seconds from sync_start_time, which
                    // logCompressionRatio sets; resetting the ratio to 12345678 lets the next sync
                    // log a new ratio.
                    long syncStartTime = PreferencesManager.getLong(WebcardioService.this, "sync_start_time", -1);
                    PreferencesManager.putFloat(WebcardioService.this, "compression_ratio_for_loggly", 12345678f);

                    if (syncStartTime != -1) {
                        long syncStopTime = System.currentTimeMillis();
                        long duration = (syncStopTime - syncStartTime) / 1000;
                        WebcardioLoggly.logEvent("Sync_Duration", String.valueOf(duration));
                        Log.info(logTag, "Sync Duration: " + duration);
                    }
                    new FindPatchInteractorImpl().stopConnectionIfRunning();

                    return true;
                }
            }
        });
    }

    /**
     * Runs on a new thread, waits on aggregationLock while another aggregation is in progress,
     * then marks one as running and reads from the stored aggregation_start_time. Only the failure
     * path here clears the flag; otherwise it stays set until releaseAggregationLock is called, as
     * compressAggregatedFile does.
     */
    private void startAggregation(final ICallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (aggregationLock) {
                    if (aggregationInProgress) {
                        try {
                            while (aggregationInProgress) {
                                Log.info(logTag, "Waiting for Aggregation in progress to finish");
                                aggregationLock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    aggregationInProgress = true;
                    long startTime = PreferencesManager.getLong(WebcardioService.this, "aggregation_start_time", -1);
                    readAggregationData(startTime, new ICallBack() {
                        @Override
                        public void onSuccess(int status) {
                            callback.onSuccess(status);
                        }

                        @Override
                        public void onFailure(int status) {
                            releaseAggregationLock();
                            callback.onFailure(status);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes to one working file until the saved counter reaches 10. A counter of -1 (no file) or
     * 10 and above closes the current file by appending its sessions, creates
     * EcgData_<apiKey>_<millis>.txt and resets the counter to 0; a counter of 3 returns true with
     * nothing changed. A failure clears the file name and sets -1, so the next call tries again.
     */
    final boolean isAggregationReady() {
        int counter = PreferencesManager.getInt(this, "saved_pkt_count", -1);

        if (counter == -1 || counter >= 10) {
            if (!saveSessionsToFile())
                return false;

            File workingFile = new File(rootFolder.getAbsolutePath() + "/EcgData_" + AWSConfig.apiKey + "_" + System.currentTimeMillis() + ".txt");
            String workingFileName = workingFile.getAbsolutePath();
            boolean isFileCreated = false;
            try {

                // A leftover file with the same name is deleted so createNewFile can succeed.
                if (workingFile.exists()) {
                    Log.info(logTag, workingFile + " already exists");

                    if (workingFile.delete()) {
                        Log.info(logTag, workingFile + " deleted existing file");
                    }
                }

                isFileCreated = workingFile.createNewFile();
            } catch (IOException e) {
                Log.error("FILE_ERROR", "Create File Exception : " + e.getMessage());
                isFileCreated = false;
            }

            if (isFileCreated) {
                Log.info(logTag, "New File Created", workingFileName);
                PreferencesManager.putString(WebcardioService.this, "working_file_name", workingFileName);
                PreferencesManager.putInt(WebcardioService.this, "saved_pkt_count", 0);
            } else {
                Log.info("FILE_ERROR", "File creation failed : " + workingFileName);
                PreferencesManager.putString(WebcardioService.this, "working_file_name", null);
                PreferencesManager.putInt(WebcardioService.this, "saved_pkt_count", -1);
                return false;
            }
        }
        Log.info(logTag, "Pkt count", Integer.valueOf(counter));
        return true;
    }

    /**
     * Closes the working file by appending its cloud sessions as JSON. No working file name counts
     * as success, a missing file or a write error fails, and an empty file is left as it is and
     * counts as success.
     */
    final boolean saveSessionsToFile() {
        String workingFileName = PreferencesManager.getString(this, "working_file_name", null);
        if (!TextUtils.isEmpty(workingFileName)) {
            File workingFile = new File(workingFileName);
            if (workingFile.exists()) {
                FileWriter fileWriter = null;
                boolean isSaved = true;
                try {
                    if (workingFile.length() > 0) {
                        fileWriter = new FileWriter(workingFile, true);
                        List<CloudSession> sessions = sessionHelper.getCloudSessions();
                        Gson gson = new Gson();
                        gson.toJson(sessions);
                        fileWriter.write(gson.toJson(sessions));
                    } else {
                        Log.info(logTag, "File is empty: Hence not writing session info");
                        fileWriter = null;
                    }
                } catch (IOException ex) {
                    Log.error("FILE_ERROR", "Session Update Error : " + ex.getMessage());
                    isSaved = false;
                } finally {
                    if (fileWriter != null) {
                        try {
                            fileWriter.flush();
                            fileWriter.close();
                        } catch (IOException e) {
                            Log.error(logTag, e);
                            e.printStackTrace();
                        }
                    }
                }
                if (!isSaved) {
                    Log.info("FILE_ERROR", LogMessages.compose("err", "saving", "session", "to", "file", "fail"));
                    return false;
                }
            } else {
                Log.info("FILE_ERROR", LogMessages.compose("err", "saving", "session", "to", "file", "fail", "not a file"));
                Log.info("FILE_ERROR", LogMessages.compose("err", "saving", "session", "to", "file", "fail"));
                return false;
            }
        }
        return true;
    }

    /**
     * Needs a session token; when none is stored, registerPatient returns false and the call fails
     * with 207 after releasing the aggregation flag. On success the sessions are bulk-inserted
     * into the sessions table before the flag is released and 204 is reported; an error releases
     * it and reports 202.
     */
    void compressAggregatedFile(final ICallBack callback) {
        String sessionToken = PreferencesManager.getString(this, "session_token", null);
        if (TextUtils.isEmpty(sessionToken)) {
            if (!registerPatient()) {
                releaseAggregationLock();
                if (callback != null)
                    callback.onFailure(207);
                return;
            }
        }
        Log.info(logTag, "strt");
        // The header given to the compressor carries the patch id and the session token.
        FileFormatHeader header = new FileFormatHeader();
        String androiId = AppUtils.getPatchId(this);
        String sessionId = PreferencesManager.getString(this, "session_token");
        header.patchId = androiId;
        header.sessionToken = sessionId;

        final String filePath = PreferencesManager.getString(this, "working_file_name", null);

        new CloudSyncInteractorImpl().compressFile(rootFolder, header, filePath, new CloudSyncInteractor.ResponseCallback() {
            @Override
            public void onSuccess() {
                Log.info(logTag, LogMessages.compose("compressed", "aggregation", "complete"), System.currentTimeMillis());
                List<CloudSession> confirmedSessions = sessionHelper.getCloudSessions();
                int len = confirmedSessions.size();
                if (len > 0) {
                    ContentValues[] cvs = new ContentValues[len];
                    int i = 0;
                    for (CloudSession session : confirmedSessions) {
                        ContentValues cv = new ContentValues();
                        cv.put("session_id", session.id);
                        cv.put("connect_time", Long.valueOf(session.connectTime));
                        cv.put("disconnected_time", Long.valueOf(session.disconnectTime));
                        cv.put("is_updated", Boolean.valueOf(session.updated));
                        cvs[i++] = cv;
                    }
                    sessionHelper.context.getContentResolver().bulkInsert(WebcardioProvider.sessionsUri, cvs);
                }

                releaseAggregationLock();
                if (callback != null)
                    callback.onSuccess(204);
            }

            @Override
            public void onError(String err) {
                Log.info(logTag, LogMessages.compose("err", "compressed", "aggregation"), err);
                releaseAggregationLock();
                if (callback != null)
                    callback.onFailure(202);
            }
        });
    }

    /**
     * notify wakes one thread waiting in startAggregation, which checks the flag again before it
     * runs.
     */
    static void releaseAggregationLock() {
        aggregationInProgress = false;
        synchronized (aggregationLock) {
            aggregationLock.notify();
        }
    }

    /**
     * Fails with 208 at once without a network; otherwise uploads the current working file under
     * rootFolder with the session token and reports 205 or 206.
     */
    private void uploadToS3(final ICallBack callback) {
        Log.info(logTag, "Start Upload To S3");
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Log.info(logTag, "Network Not available : ");
            callback.onFailure(208);
            return;
        }

        Log.info(logTag, "strt");
        String token = PreferencesManager.getString(this, "session_token", null);
        String path = PreferencesManager.getString(this, "working_file_name", null);

        new CloudSyncInteractorImpl().uploadFileToPreSignedS3(rootFolder, path, token, new CloudSyncInteractor.ResponseCallback() {
            @Override
            public void onSuccess() {
                Log.info(logTag, LogMessages.compose("s3", "upld", "complete"), Long.valueOf(System.currentTimeMillis()));
                if (callback != null)
                    callback.onSuccess(205);
            }

            @Override
            public void onError(String err) {
                Log.info(logTag, LogMessages.compose("err", "s3", "upld"), err);
                if (callback != null)
                    callback.onFailure(206);
            }
        });
    }

    /**
     * Job 115: the compressed files are uploaded on a thread of their own.
     */
    void uploadDataAfterSync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.info(logTag, "upload Data After Sync called");
                uploadToS3(new DataUploadAfterSyncCallback(WebcardioService.this));
            }
        }).start();
    }

    /**
     * Reports status 4 and shows the in-progress text.
     */
    void showProcedureInProgress() {
        sendResult(4);
        showNotification(getString(R.string.txt_procedure_in_progress));
    }

    /**
     * Sends the completion report only with a network and a compressed log file name from the log
     * step; a force stop adds the cloud sessions and the force flag. Without the file name the
     * guard is cleared so a later run can retry.
     */
    void sendProcedureComplete() {
        Log.info("NETWORK_CHANGE", "procedureComplete");
        if (!handleNetworkChange()) {
            String sessionToken = PreferencesManager.getString(this, "session_token");
            ProcedureCompleteInteractor.ResponseCallback responseCallback = new ProcedureCompleteCallback(this);
            boolean isForceStop = PreferencesManager.getBoolean(this, "is_force_procedure_stop", false);
            String compressedLogFileName = PreferencesManager.getString(this, "compressed_log_file_name", null);
            ProcedureInfo procedureInfo = new ProcedureInfo();
            procedureInfo.sessionToken = sessionToken;
            procedureInfo.logFileName = compressedLogFileName;
            if (compressedLogFileName != null) {
                if (isForceStop) {
                    procedureInfo.cloudSessions = getCloudSessions();
                    procedureInfo.isForceStop = true;
                    new ProcedureCompleteInteractorImpl().execute(procedureInfo, responseCallback);
                    return;
                }
                new ProcedureCompleteInteractorImpl().execute(procedureInfo, responseCallback);
                return;
            }
            Log.error(logTag, "Compressed log file is null");
            procedureCompleteInProgress = false;
        }
    }

    /**
     * Logs the sessions only when there are any.
     */
    void logSessionInfo() {
        List<CloudSession> sessions = sessionHelper.getCloudSessions();
        if (!sessions.isEmpty()) {
            WebcardioLoggly.logEvent("Session_Info", sessions.toString());
        }
    }

    static void updateCompressionSupport(String version) {
        Log.info(logTag, "Version Code :" + version);
        String[] versionParts = version.split("\\.");
        int major = Integer.valueOf(versionParts[0]);
        int minor = Integer.valueOf(versionParts[1]);
        Log.info(logTag, "Version Major :" + major);
        Log.info(logTag, "Version Minor :" + minor);
        // Firmware 4.3 and later compresses: "4.3" and "5.0" turn it on, while "4.2", "4.0" and
        // "3.5" do not. The flag is never turned back off here.
        if (major > 4 || (major == 4 && minor > 2)) {
            PatchConfig.isCompressionEnabled = true;
        }
    }

    /**
     * Copies the channel flags, packet duration, block size and compression availability from the
     * broadcast into PatchConfig and stores them, so loadConfig restores them after a restart;
     * availability is stored under is_compression_enabled and comes back as
     * PatchConfig.isCompressionEnabled. The channel frequency stored is the current PatchConfig
     * value, and the packet header is kept Base64-encoded for saveAggregatedData.
     */
    void initPatchConfig(BroadcastData data) {
        int[] channelValid = data.getChannelValid();
        PatchConfig.activeCh0 = channelValid[0] == 1;
        PatchConfig.activeCh1 = channelValid[1] == 1;
        PatchConfig.activeCh2 = channelValid[2] == 1;
        PatchConfig.activeCh3 = channelValid[3] == 1;
        PatchConfig.timeDiff = data.getPacketDuration();
        PatchConfig.backupBlockSize = data.getCompressedBlockSize();
        PatchConfig.isCompressionAvailable = data.isCompressionEnabled();
        PreferencesManager.putBoolean(this, "is_ch0_active", PatchConfig.activeCh0);
        PreferencesManager.putBoolean(this, "is_ch1_active", PatchConfig.activeCh1);
        PreferencesManager.putBoolean(this, "is_ch2_active", PatchConfig.activeCh2);
        PreferencesManager.putBoolean(this, "is_ch3_active", PatchConfig.activeCh3);
        PreferencesManager.putInt(this, "packet_duration", PatchConfig.timeDiff);
        PreferencesManager.putInt(this, "channel_frequency", PatchConfig.channelFrequency);
        PreferencesManager.putBoolean(this, "is_compression_enabled", PatchConfig.isCompressionAvailable);
        String packetHeader = Base64.encodeToString(data.packetHeader, Base64.NO_WRAP);
        PreferencesManager.putString(this, "header_info_from_broadcast", packetHeader);
        Log.info(logTag, "initPatchConfig : PatchConfig.activeCh0 :" + PatchConfig.activeCh0);
        Log.info(logTag, "initPatchConfig : PatchConfig.activeCh1 :" + PatchConfig.activeCh1);
        Log.info(logTag, "initPatchConfig : PatchConfig.activeCh2 :" + PatchConfig.activeCh2);
        Log.info(logTag, "initPatchConfig : PatchConfig.activeCh3 :" + PatchConfig.activeCh3);
        Log.info(logTag, "initPatchConfig : PatchConfig.timeDiff :" + PatchConfig.timeDiff);
        Log.info(logTag, "initPatchConfig : PatchConfig.channelFrequency :" + PatchConfig.channelFrequency);
        Log.info(logTag, "initPatchConfig : PatchConfig.backupBlockSize :" + PatchConfig.backupBlockSize);
        Log.info(logTag, "initPatchConfig : PatchConfig.isCompressionAvailable :" + PatchConfig.isCompressionAvailable);
        Log.info(logTag, "initPatchConfig : packetHeader :" + packetHeader);
    }

    /**
     * Resets the status to 0 only below 4, so a late connection does not reopen a completed
     * procedure; stores the patch battery level and resets backup tracking, then connects from the
     * last packet time, -1 when none is stored.
     */
    void connectToPatch(final BroadcastData data) {
        if (PreferencesManager.getInt(this, "Patch_status", -1) < 4) {
            PreferencesManager.putInt(this, "Patch_status", 0);
        } else {
            Log.info(logTag, "Turn off patch failed Issue hit");
        }
        PreferencesManager.putInt(this, "patch_battery_level", data.getCurrentBatteryLevel());
        long lastPacketTime = PreferencesManager.getLong(this, "last_packet_time", -1L);
        // This is a one-element array so the connect callback can update it. The factor is
        // computed before connecting if compression is already on. Otherwise it is computed in
        // handlePacket, on the first live packet that carries a reference epoch.
        final boolean[] correctionFactorUpdated = {false};
        if (PatchConfig.isCompressionEnabled) {
            correctionFactorUpdated[0] = updateCorrectionFactor();
        }
        LogglyLog.Builder loggLyBuilder = new LogglyLog.Builder()
                .withField("Broadcast", data)
                .withExtra("When", "On Connection");
        loggLyBuilder.serialize = true;
        WebcardioLoggly.log(loggLyBuilder.build());
        currentSessionId = -1L;
        remainingTime = -1;
        new LivePatchInteractorImpl().connect(data, lastPacketTime, new LivePatchCallback(this, data, correctionFactorUpdated));
    }

    /**
     * Estimates the backup time left, or -1 when there is no valid backup or no session. Each call
     * within the same session counts one more block; a new session id takes its block count and
     * starts at 1 plus the blocks already received. Remaining blocks are divided by 1200 and
     * missing blocks by 240, both rounded up, and missing time counts only from 240 blocks or once
     * the backup time is 0.
     */
    int getBackupRemainingTime(BroadcastData data) {
        int totalRemainingTime;
        if (data.isBackAvailable && !data.isBackupInvalid() && data.sessionCount > 0) {
            if (currentSessionId != -1L && currentSessionId == data.sessionDuration[0][0]) {
                totalReceivedBlocks += 1L;
            } else {
                currentSessionId = data.sessionDuration[0][0];
                blockCount = data.sessionDuration[0][2];
                totalReceivedBlocks = 1L;
                totalReceivedBlocks += getAlreadyReceivedBlocks();
            }
            long otherSessionBlocks = 0L;
            for (int index = 1; index < data.sessionDuration.length; index++) {
                otherSessionBlocks += data.sessionDuration[index][2];
            }
            int missingBlocks = MissingPatchDataConnection.forBroadcast(data).getMissingBlockCount();
            // Example: a block count of 5000, 1200 received, 300 missing and 1000 in other
            // sessions leave 4500 blocks, which give 4; the 300 missing blocks give 2, for a total
            // of 6.
            long remainingBlocks = blockCount - totalReceivedBlocks - missingBlocks + otherSessionBlocks;
            int backupRemainingTime = (int) (remainingBlocks / 1200L) + (remainingBlocks % 1200L == 0L ? 0 : 1);
            int missingRemainingTime;
            if (missingBlocks > 0 && (missingBlocks >= 240 || backupRemainingTime == 0)) {
                missingRemainingTime = missingBlocks / 240 + (missingBlocks % 240 == 0 ? 0 : 1);
            } else {
                missingRemainingTime = 0;
            }
            totalRemainingTime = backupRemainingTime + missingRemainingTime;
            String blockCountText = "Block Count:" + blockCount;
            String receivedText = ", Total Blocks Received :" + totalReceivedBlocks;
            String otherSessionsText = ", Blocks in other sessions :" + otherSessionBlocks;
            String remainingBlocksText = ", Remaining Backup Blocks :" + remainingBlocks;
            String missingBlocksText = ", Missing Blocks :" + missingBlocks;
            String backupTimeText = ", Backup Remaining Time :" + backupRemainingTime;
            String missingTimeText = ", Missing Remaining Time :" + missingRemainingTime;
            String totalTimeText = ", Total Remaining Time :" + totalRemainingTime;
            Log.info("BackupProgress", blockCountText + receivedText + otherSessionsText + remainingBlocksText + missingBlocksText + backupTimeText + missingTimeText + totalTimeText);
        } else {
            totalRemainingTime = -1;
        }
        return totalRemainingTime;
    }

    /**
     * Counts blocks over all sessions minus those already received and rounds up per 1200: 2400
     * left gives 2, 2401 gives 3, and none left gives -1.
     */
    int getSyncRemainingTime(BroadcastData data) {
        long totalBlocks = 0L;
        for (int index = 0; index < data.sessionDuration.length; index++) {
            totalBlocks += data.sessionDuration[index][2];
        }
        long remainingBlocks = totalBlocks - getAlreadyReceivedBlocks();
        return remainingBlocks > 0L ? (int) (remainingBlocks / 1200L) + (remainingBlocks % 1200L != 0L ? 1 : 0) : -1;
    }

    void logCompressionRatio(BroadcastData data) {
        // 1.2345678E7 marks that no ratio was logged for the current sync
        if (PreferencesManager.getFloat(this, "compression_ratio_for_loggly") == 1.2345678E07F) {
            float compressionRatio = PatchUtils.getCompressionRatio(data);
            // Once a ratio is available it is logged once, the sync start time is recorded for the
            // duration logged when the search ends, and a phone status update is scheduled.
            if (compressionRatio != -1.0F) {
                JobScheduleUtils.schedulePhoneStatusUpdate(this);
                WebcardioLoggly.logEvent("Compression_Ratio", String.valueOf(compressionRatio));
                Log.info(logTag, "Compression Ratio: " + compressionRatio);
                PreferencesManager.putFloat(this, "compression_ratio_for_loggly", compressionRatio);
                PreferencesManager.putLong(this, "sync_start_time", System.currentTimeMillis());
            }
        }
    }

    /**
     * Once the correction factor is known, the backup resumes from the checkpoint saved at the
     * last disconnect, whose sample indexes depend on that factor.
     */
    void handleBackupRecovery(BroadcastData data) {
        String lastState = PreferencesManager.getString(this, "last_disconnected_packet_time", null);
        // The checkpoint is restored only when the broadcast reports backup data and a checkpoint
        // exists.
        if (data != null && data.isBackAvailable && lastState != null) {
            BackupPatchDataConnectionFactory.createConnection(data).restoreState(lastState);
        }
    }

    void insertPacket(PacketData data) {
        // No callback is passed, so the outcome of the insert is not reported here.
        new DBInteractorImpl().insertToLocalDB(this, data, null);
    }

    /**
     * An unset time (-1) is never over; otherwise it is over once passed: a completion time of
     * 1000 is over at 1001 but not at 1000.
     */
    boolean isProcedureTimeOver(long time) {
        long procedureCompleteTime = PreferencesManager.getLong(this, "procedure_complete_time", -1L);
        return procedureCompleteTime != -1L && procedureCompleteTime < time;
    }

    /**
     * Logs the last connection with screen, foreground and charging state, then the latest
     * broadcast if there is one; a failure in the first part is only logged.
     */
    void logLastConnectionInfo() {
        try {
            JSONObject lastConnectionInfo = new LivePatchInteractorImpl().getLastConnectionInfo();
            lastConnectionInfo.put("Is_Screen_ON", DeviceInfoUtils.isAnyDisplayOn(this));
            lastConnectionInfo.put("Is_Foreground", PreferencesManager.getBoolean(this, "is_app_in_foreground"));
            lastConnectionInfo.put("Is_Charging", DeviceBatteryUtils.getBatteryInfo(this).isCharging);
            WebcardioLoggly.logEvent("Last_Connection_Info", lastConnectionInfo);
        } catch (Exception e) {
            Log.error("Loggly_Error", e.getMessage());
        }
        BroadcastData latestBroadcast = new FindPatchInteractorImpl().getLatestBroadcast();
        if (latestBroadcast != null) {
            LogglyLog.Builder loggLyBuilder = new LogglyLog.Builder().withField("Broadcast", latestBroadcast)
                    .withExtra("When", "Before Disconnection");
            loggLyBuilder.serialize = true;
            WebcardioLoggly.log(loggLyBuilder.build());
        }
    }

    private void readAggregationData(long startTime, final ICallBack callback) {
        Log.info(logTag, LogMessages.compose("aggregation", "strt"), Long.valueOf(startTime));
        // Reads the packets stored from startTime on, and AggregationReadCallback is given the
        // caller's callback.
        new DBInteractorImpl().readFromLocalDB(this, startTime, new AggregationReadCallback(this, callback));
    }

    /**
     * Saves one batch of packets with the broadcast's packet header into the working file after
     * isAggregationReady has opened or rotated it; a file that cannot be prepared fails with 201.
     */
    void saveAggregatedData(List<RawData> packets, final long lastSavedTime, final ICallBack callback) {
        String packetHeader = PreferencesManager.getString(this, "header_info_from_broadcast");
        if (!isAggregationReady()) {
            if (callback != null) {
                callback.onFailure(201);
            }
            return;
        }
        String workingFileName = PreferencesManager.getString(this, "working_file_name", null);
        new CloudSyncInteractorImpl()
                .saveToFile(rootFolder, packets, packetHeader, workingFileName, new AggregationSaveCallback(this, packets, lastSavedTime, callback));
    }

    /**
     * Ends a saved batch. The session info goes into the working file only when the file is
     * closed (isAggregationReady, procedure end), as data lines written after it would be lost.
     */
    void saveSessionFile(long time, ICallBack callback) {
        Log.info(logTag, LogMessages.compose("aggregation", "saved", "till"), time);
        if (callback != null)
            callback.onSuccess(203);
    }

    /**
     * Status codes used in this class: 201 working file not ready, 202 compression error, 203
     * batch saved, 204 compressed, 205 uploaded, 206 upload error, 207 no session token, 208 no
     * network.
     */
    interface ICallBack {
        void onSuccess(int status);

        void onFailure(int status);
    }

    /**
     * Counts DHCP failures on the hotspot. From the third failure before the procedure starts, the
     * hotspot is turned off and automatic mode is switched off in preferences; every failure then
     * calls setHotspotEnabled(true), which without automatic mode reports 1004 to the UI.
     */
    class HotspotStatusListener implements HotSpotMonitor.HotspotListener {
        int dhcpFailureCount = 0;

        @Override
        public void onWifiApStateChanged(int state) {
            Log.info(logTag, "onWifiStateChanged :" + state);
        }

        @Override
        public void onDhcpFailed() {
            Log.info(logTag, "On DHCP Failed");
            // Failures one and two keep automatic mode; the count is kept per listener and is not
            // reset here.
            dhcpFailureCount++;
            if (!PreferencesManager.getBoolean(WebcardioService.this, "procedure_started", false) && dhcpFailureCount > 2) {
                hotspotInteractor.turnOff();
                PreferencesManager.putBoolean(WebcardioService.this, "phone_with_dhcp_issue", true);
                PreferencesManager.putBoolean(WebcardioService.this, "is_automatic_mode_supported", false);
            }
            setHotspotEnabled(true);
        }
    }

}
