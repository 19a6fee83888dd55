package com.lantavio.webcardio.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.lantavio.webcardio.logger.Log;

import java.util.Objects;

/**
 * Helper class to schedule background task when jobs are not allowed to run under doze mode.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    /**
     * Cancel all pending jobs scheduled using alarm mechanism.
     *
     * @param context application context.
     */
    public static void cancelAllAlarms(Context context) {
        Log.info(TAG, "Cancelling all alarms");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only ids 101 to 112 are cancelled, and alarms set for other job ids stay scheduled. Each
        // PendingIntent is rebuilt with the same action and request code so that cancel can match
        // it.
        if (null != alarmManager) {
            //Cancel all alarms of job ids 101 to 112.
            for (int i = 101; i <= 112; i++) {
                alarmManager.cancel(buildAlarmIntent(context, i));
            }
        }
    }

    /**
     * Schedule a job task.
     *
     * @param context application context.
     * @param jobId   job identifier.
     * @param delay   delay time from current system time.
     */
    public static void scheduleAlarm(Context context, int jobId, long delay) {
        // Exceptions are logged and swallowed, so callers are not told whether an alarm was set. A
        // missing alarm service also returns silently.
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (null != alarmManager) {
                //Sanity Check
                if (delay <= 1) {
                    // A delay of 1 ms or less, including a negative one, becomes 2 ms, so the
                    // trigger time is always after now.
                    delay = 2;
                }

                Log.info(TAG, "Created Job:" + jobId + " @ " + System.currentTimeMillis() + " to trigger @ " + (System.currentTimeMillis() + delay));

                // Job 112 first asks the service to release its wake lock. It then uses an alarm
                // clock alarm, which the platform delivers even while the device is idle in Doze.
                if (jobId == 112) {
                    Intent intent = new Intent(context, WebcardioService.class);
                    intent.setAction(Constants.RELEASE_WAKELOCK_ACTION);
                    context.startService(intent);

                    PendingIntent operationAlarm = buildAlarmIntent(context, jobId);

                    alarmManager.cancel(operationAlarm);

                    // The show intent has no action, so it does not match the operation
                    // PendingIntent even though both use the job id as request code.
                    PendingIntent showIntent = PendingIntent.getBroadcast(context, jobId, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);

                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delay, showIntent),
                            operationAlarm);
                } else {
                    PendingIntent operationAlarm = buildAlarmIntent(context, jobId);
                    // The alarm is cancelled first, so calling this again for the same id replaces
                    // the trigger rather than adding a second one.
                    alarmManager.cancel(operationAlarm);
                    // RTC_WAKEUP uses wall-clock time and wakes the device, but setExact alarms
                    // may still be deferred while the device is in Doze.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, operationAlarm);
                }
            }
        } catch (Exception exception) {
            Log.error(TAG, "Exception:" + exception);
            exception.printStackTrace();
        }
    }

    /**
     * Helper method to create intent to schedule alarm.
     *
     * @param context Context reference
     * @param jobId   Job Identifier
     * @return built intent
     */
    private static PendingIntent buildAlarmIntent(Context context, int jobId) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction(Constants.ALARM_INTENT);

        //Attach job identifier as Extra
        alarmIntent.putExtra(Constants.JOB_ID, jobId);

        // The job id is the request code, so each id has its own PendingIntent.
        // FLAG_CANCEL_CURRENT drops any earlier one with that id before a new one is built.
        return PendingIntent.getBroadcast(context, jobId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Alarm Service intent receiver.
     *
     * @param context application context.
     * @param intent  intent data.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Only ALARM_INTENT is handled, and every other action is ignored.
        if (Objects.equals(intent.getAction(), Constants.ALARM_INTENT)) {
            try {
                Log.info(TAG, "Alarm intent received");

                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Doze state is only logged, and only on API 23 and above, so it does not change
                // what happens next.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (null != powerManager && powerManager.isDeviceIdleMode()) {
                        Log.info(TAG, "Device in Doze");
                    } else {
                        Log.info(TAG, "Device not in Doze");
                    }
                }

                Bundle bundle = intent.getExtras();
                // With no extras the service is not started. A bundle without the job id extra
                // reads as 0 and is still forwarded.
                if (null != bundle) {
                    int jobId = bundle.getInt(Constants.JOB_ID);
                    Log.info(TAG, "Started Job ->" + jobId + " @ " + System.currentTimeMillis());

                    Intent serviceIntent = new Intent(context, WebcardioService.class);
                    serviceIntent.setAction(Constants.DOZE_ALARM_INTENT);
                    //Attach Scheduled JobID
                    serviceIntent.putExtra(Constants.JOB_ID, jobId);
                    context.startService(serviceIntent);
                }
            } catch (Exception exception) {
                Log.error(TAG, "Exception:" + exception);
                exception.printStackTrace();
            }
        }
    }
}
