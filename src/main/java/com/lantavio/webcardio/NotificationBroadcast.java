/*
 * Turns notification actions into screen launches, each started in a fresh task. The
 * hospital-id-failed action always goes to PatchStatusActivity with that action passed on. A plain
 * open action uses the "procedure_started" preference to choose between HomeActivity and
 * PatchStatusActivity. Any other action, or a null one, is only logged.
 */
package com.lantavio.webcardio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.ui.activity.PatchStatusActivity;
import com.lantavio.webcardio.ui.activity.assistant.HomeActivity;

public class NotificationBroadcast extends BroadcastReceiver {

    private static final String logTag = NotificationBroadcast.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.info(logTag, "onReceive: " + intent.getAction());


        // The null check must come first because getAction() may return null. Actions other than
        // these two start nothing.
        if (intent.getAction() != null && (intent.getAction().equals(Constants.NOTIFICATION_OPEN_ACTION) || intent.getAction().equals(Constants.NOTIFICATION_HOSPITAL_ID_FAILED_ACTION))) {
            // This is read for both actions, but only the plain open branch uses it.
            boolean isPatchRunning = PreferencesManager.getBoolean(context, "procedure_started", false);
            Intent intent1;
            // The hospital-id-failed action always opens PatchStatusActivity and passes it on. A plain
            // notification open picks the screen from the "procedure_started" preference.
            if (intent.getAction().equals(Constants.NOTIFICATION_HOSPITAL_ID_FAILED_ACTION)) {
                intent1 = new Intent(context, PatchStatusActivity.class);
                intent1.setAction(Constants.NOTIFICATION_HOSPITAL_ID_FAILED_ACTION);
            } else {
                if (!isPatchRunning) {
                    intent1 = new Intent(context, HomeActivity.class);
                } else {
                    intent1 = new Intent(context, PatchStatusActivity.class);
                }
            }

            // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
            // CLEAR_TASK empties that task first, so the chosen screen is the only one and Back
            // cannot return to an older screen.
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent1);

        }
    }
}
