package com.lantavio.webcardio.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.common.utils.SharedPreferenceUtils;
import com.lantavio.webcardio.logger.Log;

import java.util.Calendar;
import java.util.List;

/**
 * Ids sent to dispatchJob start the service at once, except 112, which goes to AlarmReceiver. Ids
 * sent to scheduleJob go through JobScheduler, where scheduling an id that is already pending
 * replaces that job.
 */
public class JobScheduleUtils {

    public static String tag = JobScheduleUtils.class.getSimpleName();

    /**
     * Dispatch a job/ alarm to restart the Patch.
     *
     * @param context application context.
     */
    public static void scheduleRestartPatch(Context context) {
        Log.info(tag, "RESTART_PATCH_JOB_ID");
        // dispatchJob ignores the delay for every id except 112, so this runs now.
        dispatchJob(context, 200, 0);
    }

    /**
     * Dispatch a job/ alarm to connect with Patch.
     *
     * @param context application context.
     */
    public static void scheduleConnectPatch(Context context) {
        Log.info(tag, "CONNECT_PATCH_JOB_ID");
        dispatchJob(context, 101, 0);
    }

    /**
     * Restarts the patch connection when the service is not running.
     */
    public static void scheduleJob(Context context) {
        scheduleConnectPatch(context);
    }

    /**
     * Dispatch job to turn off Patch.
     *
     * @param context application context.
     */
    public static void scheduleTurnOffPatch(Context context) {
        Log.info(tag, "TURN_OFF_PATCH");
        dispatchJob(context, 106, 0);
    }


    /**
     * Id 112 is routed to an exact alarm, so this delay in milliseconds is honoured. Values of 1
     * or less become 2.
     */
    public static void scheduleLongSleepPatch(Context context, long delay) {
        Log.info(tag, "LONG_SLEEP_PATCH_JOB_ID_DURATION");
        dispatchJob(context, 112, delay);
    }

    /**
     * Dispatch job for aggregation of Session time.
     *
     * @param context application context.
     */
    public static void scheduleAggregation(Context context) {
        Log.info(tag, "SCHEDULE_FOR_AGGREGATION");
        dispatchJob(context, 104, 0);
    }

    /**
     * Dispatch job to checking the Patch sleep mode.
     *
     * @param context application context.
     */
    public static void scheduleCheckPatchSleepMode(Context context) {
        Log.info(tag, "SCHEDULE_FOR_CHECK_PATCH_SLEEP_MODE");
        dispatchJob(context, 105, 0);
    }

    /**
     * Dispatch job to checking the Patch restart mode.
     *
     * @param context application context.
     */
    public static void scheduleCheckPatchRestartMode(Context context) {
        Log.info(tag, "SCHEDULE_FOR_CHECK_PATCH_RESTART_MODE");
        dispatchJob(context, 110, 0);
    }

    /**
     * Dispatch job to checking the Patch Turn off.
     *
     * @param context application context.
     */
    public static void scheduleCheckPatchTurnOff(Context context) {
        Log.info(tag, "SCHEDULE_FOR_CHECK_PATCH_TURN_OFF");
        dispatchJob(context, 107, 0);
    }

    /**
     * Dispatch job to complete current procedure.
     *
     * @param context application context.
     */
    public static void scheduleStartProcedureComplete(Context context) {
        Log.info(tag, "SCHEDULE_FOR_START_PROCEDURE_COMPLETE");
        // -1 sets no minimum latency, so the job can run as soon as any network is available.
        scheduleJob(context, 109, -1);
    }

    /**
     * Dispatch job to complete current procedure.
     *
     * @param context application context.
     */
    public static void scheduleStartProcedureCompleteWithDelay(Context context) {
        Log.info(tag, "SCHEDULE_FOR_START_PROCEDURE_COMPLETE_WITH_DELAY");
        // 120000 ms is two minutes. This replaces any pending job 109, including one with no
        // delay.
        scheduleJob(context, 109, 120000L);
    }

    /**
     * Dispatch job to start server sync for patient registration.
     *
     * @param context application context.
     * @return job Id scheduled for this task.
     */
    public static int schedulePatientRegistration(Context context) {
        Log.info(tag, "SCHEDULE_FOR_PATIENT_REGISTRATION");
        scheduleJob(context, 113, -1);
        // The same id passed to scheduleJob is returned, so callers can look it up with
        // findPendingJob.
        return 113;
    }

    /**
     * Dispatch job with delay to start server sync for patient registration.
     *
     * @param context application context.
     */
    public static void schedulePatientRegistrationWithDelay(Context context) {
        Log.info(tag, "SCHEDULE_FOR_PATIENT_REGISTRATION_WITH_DELAY");
        // 300000 ms is five minutes, and this replaces any pending job 113.
        scheduleJob(context, 113, 300000L);
    }

    /**
     * Dispatch job to start data upload to backend.
     *
     * @param context application context.
     */
    public static void scheduleDataUploadAfterSync(Context context) {
        Log.info(tag, "SCHEDULE_FOR_DATA_UPLOAD_AFTER_SYNC");
        scheduleJob(context, 115, -1);
    }

    /**
     * Dispatch job to start data upload to backend.
     *
     * @param context application context.
     */
    public static void scheduleDataUploadAfterSyncWithDelay(Context context) {
        Log.info(tag, "SCHEDULE_FOR_DATA_UPLOAD_AFTER_SYNC_WITH_DELAY");
        scheduleJob(context, 115, 300000L);
    }

    /**
     * Dispatch job to send phone status to backend.
     *
     * @param context application context.
     */
    public static void schedulePhoneStatusUpdate(Context context) {
        Log.info(tag, "SCHEDULE_FOR_PHONE_STATUS_UPDATE");
        scheduleJob(context, 116, -1);
    }

    /**
     * Dispatch phone status update job with delay.
     *
     * @param context application context.
     */
    public static void schedulePhoneStatusUpdateWithDelay(Context context, long delay) {
        Log.info(tag, "SCHEDULE_PHONE_STATUS_UPDATE_WITH_DELAY");
        scheduleJob(context, 116, delay);
    }

    /**
     * Dispatch job schedule task for confirm live mode API.
     *
     * @param context application context.
     */
    public static void scheduleConfirmLiveMode(Context context) {
        scheduleConfirmLiveModeWithDelay(context, -1);
    }

    /**
     * Dispatch job with delay to send confirm live mode to backend.
     *
     * @param context application context.
     * @param delay   specified delay from current system time to schedule task.
     */
    public static void scheduleConfirmLiveModeWithDelay(Context context, long delay) {
        // Nothing is scheduled while live mode is off.
        if (AppUtils.isLiveEcgModeEnabled(context)) {
            Log.info(tag, "SCHEDULE_CONFIRM_LIVE_MODE: Delay:-" + delay);
            scheduleJob(context, 211, delay);
        }
    }

    /**
     * Dispatch job schedule task for upload patient diary.
     *
     * @param context application context.
     */
    public static void schedulePatientDiaryUpload(Context context) {
        schedulePatientDiaryUploadWithDelay(context, -1);
    }

    /**
     * Dispatch patient sleep & activity details with specified delay.
     *
     * @param context application context.
     * @param delay   delay time to dispatch this task.
     */
    public static void schedulePatientDiaryUploadWithDelay(Context context, long delay) {
        Log.info(tag, "SCHEDULE_PATIENT_DIARY_UPLOAD: Delay:-" + delay);
        scheduleJob(context, 212, delay);
    }

    /**
     * Dispatch job to send updated FCM token to backend.
     *
     * @param context application context.
     */
    public static void scheduleFcmTokenUpdate(Context context) {
        scheduleFcmTokenUpdateWithDelay(context, -1);
    }

    /**
     * Dispatch job to send updated FCM token to backend with specified delay.
     *
     * @param context application context.
     * @param delay   specified delay time to dispatch this task.
     */
    public static void scheduleFcmTokenUpdateWithDelay(Context context, long delay) {
        // Job 209 is scheduled only with a session token, a non-empty FCM token that differs from
        // the stored cloud token, and a status below PATCH_RESTARTED. An unset status reads as -1
        // and passes.
        String sessionToken = PreferencesManager.getString(context, Constants.KEY_SESSION_TOKEN, null);
        if (!TextUtils.isEmpty(sessionToken)) {
            //Check Cloud & FCM update token
            String fcmToken = SharedPreferenceUtils.getFcmToken(context);
            if (!TextUtils.isEmpty(fcmToken)) {
                String cloudToken = PreferencesManager.getString(context, Constants.KEY_FCM_TOKEN, null);
                if (TextUtils.isEmpty(cloudToken) || !cloudToken.equals(fcmToken)) {
                    int appStatus = PreferencesManager.getInt(context, "Patch_status", -1);
                    if (appStatus < Constants.PATCH_RESTARTED) {
                        Log.info(tag, "Session Token : [hidden]");
                        Log.info(tag, "FCM Token : [hidden]");
                        Log.info(tag, "Cloud Token : [hidden]");
                        Log.info(tag, "App Status :" + appStatus);
                        Log.info(tag, "SCHEDULE_FOR_FCM_TOKEN_UPDATE_WITH_DELAY :" + delay);
                        scheduleJob(context, 209, delay);
                    }
                }
            }
        }
    }

    /**
     * Dispatch job schedule task for confirm extended duration API.
     *
     * @param context application context.
     */
    public static void scheduleConfirmExtendedDuration(Context context) {
        scheduleConfirmExtendedDurationWithDelay(context, -1);
    }

    /**
     * Dispatch confirm extended duration API request.
     *
     * @param context application context.
     * @param delay   delay time to dispatch this task.
     */
    public static void scheduleConfirmExtendedDurationWithDelay(Context context, long delay) {
        // Job 210 needs a session token, the confirm flag set, and a status below PATCH_RESTARTED.
        String sessionToken = PreferencesManager.getString(context, Constants.KEY_SESSION_TOKEN, null);
        boolean confirmAsyncTaskStatus = PreferencesManager.getBoolean(context, Constants.KEY_CONFIRM_EXTENDED_DURATION, false);
        if (!TextUtils.isEmpty(sessionToken) && confirmAsyncTaskStatus) {
            int appStatus = PreferencesManager.getInt(context, "Patch_status", -1);
            if (appStatus < Constants.PATCH_RESTARTED) {
                Log.info(tag, "Session Token : [hidden]");
                Log.info(tag, "App Status :" + appStatus);
                Log.info(tag, "SCHEDULE_FOR_CONFIRM_EXTENDED_DURATION_WITH_DELAY :" + delay);
                scheduleJob(context, 210, delay);
            }
        }
    }

    /**
     * Helper method to cancel all jobs(handled by jobscheduler/ alarm receiver)
     *
     * @param context application context.
     */
    public static void cancelAllJobs(Context context) {
        // Alarms outside ids 101 to 112 survive, while every JobScheduler job of this app is
        // cancelled.
        AlarmReceiver.cancelAllAlarms(context);
        JobScheduler jobScheduler = getJobScheduler(context);
        jobScheduler.cancelAll();
    }

    /**
     * Helper method to dispatch a job/ alarm.
     *
     * @param context application context.
     * @param jobId   job identifier.
     * @param delay   delay time from current system time.
     */
    private static void dispatchJob(Context context, int jobId, long delay) {
        // Only 112 uses the delay. The service receives the same action and extra that
        // AlarmReceiver sends when an alarm fires.
        if (jobId != 112) {
            //Delegate the job to the service
            Intent serviceIntent = new Intent(context, WebcardioService.class);
            serviceIntent.setAction(Constants.DOZE_ALARM_INTENT);
            //Attach Scheduled JobID
            serviceIntent.putExtra(Constants.JOB_ID, jobId);
            context.startService(serviceIntent);
        } else {
            //Handle by alarm receiver to schedule alarm for Wake From Sleep.
            AlarmReceiver.scheduleAlarm(context, jobId, delay);
        }
    }

    /**
     * Helper method to schedule jobs via JobSchedulerService.
     *
     * @param context  application context.
     * @param jobId    job Id to schedule task.
     * @param duration specified delay for job task.
     */
    private static void scheduleJob(Context context, int jobId, long duration) {
        ComponentName mServiceComponent = new ComponentName(context, WebcardioService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, mServiceComponent);
        // NETWORK_TYPE_ANY makes every job wait for some network connection.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresCharging(false);
        if (duration != -1) {
            builder.setMinimumLatency(duration);
        }
        JobScheduler tm = getJobScheduler(context);
        // A failure is only logged, and the caller is not told.
        if (tm.schedule(builder.build()) == JobScheduler.RESULT_FAILURE) {
            Log.error(tag, jobId + " job schedule failed");
        }
    }

    /**
     * Fetch Job Scheduler.
     *
     * @param context application context.
     * @return reference to Job Scheduling service.
     */
    private static JobScheduler getJobScheduler(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getSystemService(JobScheduler.class) :
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Find pending jobs by JobId.
     *
     * @param context application context.
     * @param jobId   job identifier.
     * @return instance of {@link JobInfo} pending job.
     */
    public static JobInfo findPendingJob(Context context, int jobId) {
        // Returns the first pending job with this id, or null if none is pending.
        List<JobInfo> jobInfos = getJobScheduler(context).getAllPendingJobs();
        JobInfo pendingJob = null;
        for (JobInfo info : jobInfos) {
            if (info.getId() == jobId) {
                pendingJob = info;
                break;
            }
        }
        return pendingJob;
    }

    /**
     * Helper method to Resume Patch once in connectable state according to its state
     *
     * @param context application context.
     */
    public static void resumePatch(Context context) {

        String patchId = PreferencesManager.getString(context, Constants.KEY_PATCH_ID);
        int appStatus = PreferencesManager.getInt(context, "Patch_status", -1);

        if (!TextUtils.isEmpty(patchId)) {
            // Statuses up to PATCH_SLEEP_MODE_ENTERED reset to PATCH_SCHEDULE_DONE and reconnect.
            // PATCH_SLEEP_MODE_EXITED resumes the long sleep, and 4 to 7 complete the procedure.
            // Status 8 and above, or an empty patch id, does nothing.
            if (appStatus <= Constants.PATCH_SLEEP_MODE_ENTERED) {
                //Schedule Patch is already scheduled, update status.
                PreferencesManager.putInt(context, "Patch_status", Constants.PATCH_SCHEDULE_DONE);

                scheduleConnectPatch(context);
            } else if (appStatus == Constants.PATCH_SLEEP_MODE_EXITED) {
                long sleepRequestedInDaily = PreferencesManager.getLong(context, Constants.KEY_SLEEP_REQUEST_TIME);
                long timestamp = Calendar.getInstance().getTime().getTime();
                // The alarm waits for the time remaining until the stored sleep request time. For
                // example, a stored 10000 and a current 4000 give 6000 ms. Once that time has
                // passed, the alarm fires after 100 ms.
                if (timestamp >= sleepRequestedInDaily)
                    JobScheduleUtils.scheduleLongSleepPatch(context, 100);
                else
                    JobScheduleUtils.scheduleLongSleepPatch(context, sleepRequestedInDaily - timestamp);
            } else if (appStatus < 8) {
                scheduleStartProcedureComplete(context);
            }
        }
    }
}
