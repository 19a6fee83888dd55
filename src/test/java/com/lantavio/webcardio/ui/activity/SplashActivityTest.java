/*
 * Tests SplashActivity's start-up decisions. It shows the version, checks free external storage,
 * and after a delay opens HomeActivity, or PatchStatusActivity when procedure_started is set. With
 * too little storage and no procedure running, it shows a dialog instead and finishes when OK is
 * pressed. Storage is simulated by mounting external storage before each test and registering
 * StatFs block counts for its directory.
 */
package com.lantavio.webcardio.ui.activity;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.ui.activity.assistant.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static void freeBlocks(int blocks) {
        // Passes the same count as total, free and available blocks, so the whole simulated volume
        // reads as free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    @Test
    public void showsVersionThenOpensHome() {
        freeBlocks(1000000);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        assertEquals("Version 4.1.624.173", ((TextView) splash.findViewById(R.id.version_name_tv)).getText().toString());
        // Nothing is started after 2900 ms, but the next 100 ms brings the start, so the
        // navigation delay lies after 2.9 s and no later than 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK keeps the splash out of the back stack behind HomeActivity.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensPatchStatusDuringProcedure() {
        // The same 10 blocks that bring up the low-storage dialog in the last test still lead to
        // PatchStatusActivity within one second once procedure_started is true.
        freeBlocks(10);
        PreferencesManager.putBoolean(RuntimeEnvironment.getApplication(), "procedure_started", true);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PatchStatusActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lowStorageShowsDialogAndOkFinishes() {
        freeBlocks(10);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.msg_insufficient_storage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Five seconds is well past the normal delay, yet nothing starts while the storage dialog
        // is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK click, which finishes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
