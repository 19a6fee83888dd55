/*
 * Handles Firebase Cloud Messaging data messages, and only acts on one while a procedure is
 * running, the stored patch status is below 4 and the message's device_id equals this device's
 * patch id. A message for another patch is sent to Loggly instead. The notification_type value
 * picks the action. An extended end time is saved to preferences and then shown, either by
 * restarting the status screen or by posting a notification. A live mode request updates the live
 * ECG flags and schedules a confirmation job. A status request schedules a phone status update
 * job. New FCM tokens are saved to preferences.
 */
package com.lantavio.webcardio.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.common.utils.SharedPreferenceUtils;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.Tags;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.service.JobScheduleUtils;
import com.lantavio.webcardio.ui.activity.PatchStatusActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class WbcFcmService extends FirebaseMessagingService {


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        Log.debug(WbcFcmService.class.getSimpleName(), "Sender ID :" + remoteMessage.getFrom());

        // Defaults to false, so every message that arrives before a procedure is flagged as
        // started is dropped.
        boolean isProcedureStarted = PreferencesManager.getBoolean(getApplicationContext(), "procedure_started", false);

        Log.debug(WbcFcmService.class.getSimpleName(), "Is Procedure Started :" + isProcedureStarted);

        if (isProcedureStarted) {
            // A missing value reads as -1, which still passes the check below. Only stored
            // statuses of 4 or more drop the message.
            int patchStatus = PreferencesManager.getInt(getApplicationContext(), "Patch_status", -1);

            Log.debug(WbcFcmService.class.getSimpleName(), "App Status :" + patchStatus);

            if (patchStatus < 4) {

                // Messages with an empty data payload carry no type or device id, so they are
                // ignored.
                if (remoteMessage.getData().size() > 0) {
                    Log.debug(WbcFcmService.class.getSimpleName(), "Message data payload :" + remoteMessage.getData());

                    String patchId = AppUtils.getPatchId(getApplicationContext());

                    Log.debug(WbcFcmService.class.getSimpleName(), "Patch ID :" + patchId);

                    // The device_id key in the payload names the patch the message is meant for.
                    String patchIdMsg = remoteMessage.getData().get(MessageKey.PATCH_ID);

                    Log.debug(WbcFcmService.class.getSimpleName(), "Patch ID Msg :" + patchIdMsg);

                    // Only messages addressed to this patch are handled
                    if (patchId.equals(patchIdMsg)) {

                        String msgType = remoteMessage.getData().get(MessageKey.TYPE);

                        Log.debug(WbcFcmService.class.getSimpleName(), "Msg Type:" + msgType);

                        // Types are compared as strings: "2" is an extended end time, "3" is a
                        // live mode request and "4" is a status update. Any other value falls to
                        // default and does nothing.
                        switch (msgType) {
                            case MessageType.EXTENDED_PROCEDURE_TIME:

                                String extendedEndTime = remoteMessage.getData().get(MessageKey.Event.PROCEDURE_EXTENDED_TIME);

                                Log.debug(WbcFcmService.class.getSimpleName(), "Extended End Time :" + extendedEndTime);

                                try {
                                    // A missing or non-numeric extended_end_time makes the parse
                                    // throw NumberFormatException. The catch below logs it and the
                                    // stored times stay unchanged.
                                    long conformedProcedureExtendedEndTime = Long.valueOf(extendedEndTime);

                                    Log.debug(WbcFcmService.class.getSimpleName(), "Extended End Time :" + conformedProcedureExtendedEndTime);

                                    long displayProcedureEndTime = PreferencesManager.getLong(this, "procedure_display_complete_time");

                                    Log.debug(WbcFcmService.class.getSimpleName(), "Procedure End Time :" + displayProcedureEndTime);

                                    // Only a later time is applied. For example, with a stored
                                    // display time of 1000, a message carrying 1500 sets both
                                    // complete times to 1500, while 900 or 1000 leaves everything
                                    // as it was.
                                    if (conformedProcedureExtendedEndTime > displayProcedureEndTime) {

                                        // Preferences are written before either branch opens or
                                        // offers the status screen, so they already hold the new
                                        // end time when that screen runs.
                                        PreferencesManager.putLong(getApplicationContext(), "procedure_complete_time", conformedProcedureExtendedEndTime);

                                        PreferencesManager.putLong(getApplicationContext(), "procedure_display_complete_time", conformedProcedureExtendedEndTime);

                                        PreferencesManager.putBoolean(getApplicationContext(), "confirm_extended_duration", true);

                                        if (AppUtils.isAppInForeground(getApplicationContext())) {

                                            Log.debug(WbcFcmService.class.getSimpleName(), "Application in foreground");

                                            Intent intent = new Intent(getApplicationContext(), PatchStatusActivity.class);

                                            // NEW_TASK is required to start an activity from a
                                            // service context. CLEAR_TASK removes the existing
                                            // task, so the status screen starts fresh on top.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                            // Tells the status screen that it was opened because
                                            // the end time changed.
                                            intent.putExtra("is_procedure_end_time_updated", true);

                                            startActivity(intent);
                                        } else {

                                            Log.debug(WbcFcmService.class.getSimpleName(), "Application in background");

                                            Intent intent = new Intent(getApplicationContext(), PatchStatusActivity.class);

                                            intent.putExtra("is_procedure_end_time_updated", true);

                                            // ONE_SHOT lets the notification tap fire only once,
                                            // and IMMUTABLE stops the receiver from altering the
                                            // intent.
                                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                                            showNotification(getString(R.string.procedure_end_time_extended), pendingIntent);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();

                                    Log.debug(WbcFcmService.class.getSimpleName(), "Extended End Time NumberFormatException :" + extendedEndTime);
                                }
                                break;
                            case MessageType.LIVE_MODE_REQUEST:

                                String liveModeEnabled = remoteMessage.getData().get(MessageKey.Event.LIVE_MOD_ENABLED);

                                // This parse is outside any try block, so a missing or non-numeric
                                // request_id throws NumberFormatException out of
                                // onMessageReceived, and the steps below are skipped.
                                long requestId = Long.parseLong(remoteMessage.getData().get(MessageKey.Event.REQUEST_ID));

                                // Boolean.valueOf gives true only for "true" in any letter case. A
                                // missing live_mode or any other text sets both flags to false.
                                AppUtils.setLiveEcgModeEnabled(getApplicationContext(), Boolean.valueOf(liveModeEnabled));

                                AppUtils.setUserInLiveEcgMode(getApplicationContext(), Boolean.valueOf(liveModeEnabled));

                                // The flags are stored before the request id is recorded and the
                                // confirmation job is scheduled.
                                AppUtils.updateLiveEcgModeRequest(getApplicationContext(), requestId, false);

                                JobScheduleUtils.scheduleConfirmLiveMode(getApplicationContext());

                                boolean isAppInForeground = AppUtils.isAppInForeground(getApplicationContext());

                                // In the foreground no notification is posted; only the stored
                                // flags and the scheduled job change.
                                if (!isAppInForeground) {
                                    Intent intent = new Intent(getApplicationContext(), PatchStatusActivity.class);

                                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                                    showNotification(getString(R.string.live_mode_enabled), pendingIntent);
                                }
                                break;
                            case MessageType.UPDATE_STATUS:
                                // This type only schedules a job. It does not check the payload
                                // any further and shows nothing.
                                JobScheduleUtils.schedulePhoneStatusUpdate(this);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // The whole data map goes through logEvent(String, Object), so it reaches
                        // Loggly as a map object and is not converted to JSON.
                        WebcardioLoggly.logEvent(Tags.FCM_WRONG_PATCH_ID, remoteMessage.getData());
                    }
                }
            }
        }
    }


    /**
     * Called when a new FCM token is generated; the token is stored in the preferences.
     */
    @Override
    public final void onNewToken(String token) {
        Log.debug(WbcFcmService.class.getSimpleName(), "Refreshed token received");

        // Replaces any token saved earlier, so the stored value is always the latest one received.
        SharedPreferenceUtils.saveFcmToken(getApplicationContext(), token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message Message To be displayed in notification
     */
    private void showNotification(String message, PendingIntent pendingIntent) {


        // The same channel id is used for the builder and for the channel created below, which
        // keeps them linked on Android O and later.
        String channelId = getString(R.string.default_notification_channel_id);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(alarmSound);

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id does not add a second one,
            // so calling this for each notification keeps a single channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Every notification uses id 0, so a new one replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Has no members, and its private constructor stops anyone creating an instance.
     */
    public static class IntentExtra {

        private IntentExtra() {
        }
    }

    /**
     * Keys of the FCM data payload
     */
    private static class MessageKey {

        /**
         * Payload key whose value is compared against the MessageType constants.
         */
        private static final String TYPE = "notification_type";

        private static final String PATCH_ID = "device_id";


        /**
         * Keys read only inside the matching message type case of onMessageReceived.
         */
        private static class Event {

            private static final String PROCEDURE_EXTENDED_TIME = "extended_end_time";

            private static final String LIVE_MOD_ENABLED = "live_mode";

            private static final String REQUEST_ID = "request_id";
        }
    }


    /**
     * Values of the notification type key
     */
    private static class MessageType {

        private static final String EXTENDED_PROCEDURE_TIME = "2";

        private static final String LIVE_MODE_REQUEST = "3";

        private static final String UPDATE_STATUS = "4";


    }
}
