/*
 * Checks that tapping the app's notifications opens the right screen: a plain open goes to the
 * home screen until a procedure has started, then to the patch status screen. A rejected hospital
 * id also opens the status screen, with the action carried on the intent. Each tap sends a
 * broadcast, runs the main looper and reads the activity that was started.
 */
package com.lantavio.webcardio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.Constants;
import com.lantavio.webcardio.ui.activity.PatchStatusActivity;
import com.lantavio.webcardio.ui.activity.assistant.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Limiting the broadcast to the app's own package makes it reach the app's manifest receiver,
     * and idling the main looper lets that receiver run before the started activity is read.
     */
    private Intent tap(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void notificationTapsOpenTheScreenOfTheProcedure() {
        assertEquals(HomeActivity.class.getName(), tap(Constants.NOTIFICATION_OPEN_ACTION).getComponent().getClassName());
        // Once "procedure_started" is true, the same open action leads to the status screen
        // instead of home.
        PreferencesManager.putBoolean(app, "procedure_started", true);
        assertEquals(PatchStatusActivity.class.getName(), tap(Constants.NOTIFICATION_OPEN_ACTION).getComponent().getClassName());
        // The rejected hospital id is shown on the status screen, which is told so by the action.
        Intent status = tap(Constants.NOTIFICATION_HOSPITAL_ID_FAILED_ACTION);
        assertEquals(PatchStatusActivity.class.getName(), status.getComponent().getClassName());
        // The status screen gets the failure action itself, so it can tell this case apart from a
        // plain open.
        assertEquals(Constants.NOTIFICATION_HOSPITAL_ID_FAILED_ACTION, status.getAction());
    }
}
