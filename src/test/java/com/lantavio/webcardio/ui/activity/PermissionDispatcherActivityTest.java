/*
 * Tests PermissionDispatcherActivity, which lists required permissions and settings, requests the
 * missing ones, and finishes. It returns RESULT_OK once all are granted, and RESULT_CANCELED when
 * the user exits or a settings screen is unavailable. The tests set up state through Robolectric
 * shadows: they grant permissions on the shadow application, read the last permission request and
 * the started intents, and replay lifecycle steps such as resume and recreate. The last test
 * covers the caller side, where HomeActivity starts the dispatcher and finishes when it is
 * refused.
 */
package com.lantavio.webcardio.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.ui.activity.assistant.HomeActivity;
import com.lantavio.webcardio.ui.activity.assistant.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionDispatcherActivityTest {

    @Test
    public void listsMissingPermissionsAndButtonsAct() {
        Application app = RuntimeEnvironment.getApplication();
        // Only read storage is granted, so write storage is the one runtime permission requested
        // and the read row is shown as already enabled.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionDispatcherActivity activity = Robolectric.setupActivity(PermissionDispatcherActivity.class);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        LinearLayout list = activity.findViewById(R.id.permission_list);
        // Rows appear for granted entries too: write (0), read (1) and battery optimisation (2),
        // in that order.
        assertEquals(3, list.getChildCount());
        assertEquals("Write External Storage", ((TextView) list.getChildAt(0).findViewById(R.id.permission_name)).getText().toString());
        Button write = list.getChildAt(0).findViewById(R.id.but_enable);
        Button read = list.getChildAt(1).findViewById(R.id.but_enable);
        Button battery = list.getChildAt(2).findViewById(R.id.but_enable);
        assertTrue(write.isEnabled());
        // A granted row keeps its button but disables it and labels it with txt_enabled.
        assertFalse(read.isEnabled());
        assertEquals(activity.getString(R.string.txt_enabled), read.getText().toString());
        assertEquals("Ignore Battery Optimizations", ((TextView) list.getChildAt(2).findViewById(R.id.permission_name)).getText().toString());

        // An ungranted permission row sends the user to this app's details page in system
        // settings, addressed by a "package:" URI.
        write.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The battery row stays clickable because that setting is still not granted.
        assertTrue(battery.isEnabled());
        activity.findViewById(R.id.exit).performClick();
        // Leaving through exit before everything is granted reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void batteryRowWithoutSettingsScreenCancels() {
        PermissionDispatcherActivity activity = Robolectric.setupActivity(PermissionDispatcherActivity.class);
        LinearLayout list = activity.findViewById(R.id.permission_list);
        // The test expects no screen here to handle the battery setting, so clicking its row shows
        // the not-supported dialog instead of starting an activity.
        list.getChildAt(2).findViewById(R.id.but_enable).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_not_supported), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the dialog's OK handler run before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishesWithOkOnceEverythingIsGranted() {
        ActivityController<PermissionDispatcherActivity> controller = Robolectric.buildActivity(PermissionDispatcherActivity.class).setup();
        // Granting after setup means the activity has to notice the change on its own; the
        // pause/resume cycle below is what makes it check again and finish with RESULT_OK.
        ScreenTestSupport.grantEverything();

        controller.pause().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());

        // Opened with everything already granted, it finishes at once.
        PermissionDispatcherActivity granted = Robolectric.setupActivity(PermissionDispatcherActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
        assertTrue(granted.isFinishing());
    }

    @Test
    public void recreatedScreenDoesNotRepeatTheRequest() {
        ActivityController<PermissionDispatcherActivity> controller = Robolectric.buildActivity(PermissionDispatcherActivity.class).setup();
        assertNotNull(shadowOf(controller.get()).getLastRequestedPermission());

        // The recreated instance must not call requestPermissions again, so its shadow holds no
        // request even though the first instance made one.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void callerFinishesWhenPermissionsAreRefused() {
        // Nothing is granted in this test, so HomeActivity starts the dispatcher as soon as it is
        // set up.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Intent request = shadowOf(home).getNextStartedActivity();
        assertEquals(PermissionDispatcherActivity.class.getName(), request.getComponent().getClassName());

        // Feeding back RESULT_CANCELED for that request makes HomeActivity finish itself.
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }
}
