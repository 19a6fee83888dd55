/*
 * Tests HomeActivity with all permissions granted. The mode text follows the
 * is_automatic_mode_supported preference. The start button opens PatientInfoActivity and leaves
 * is_guided_procedure false, while the guided-procedure menu item opens InstructionActivity at
 * instruction 1 and sets that flag to true.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void showsModeAndOpensPatientFormOrGuidedInstructions() {
        // Permissions are granted first; otherwise HomeActivity starts
        // PermissionDispatcherActivity and that intent would be the next one started.
        Application app = ScreenTestSupport.grantEverything();
        PreferencesManager.putBoolean(app, "is_automatic_mode_supported", true);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        assertEquals(home.getString(R.string.automated_mode_message), ((TextView) home.findViewById(R.id.mode_text_view)).getText().toString());
        home.findViewById(R.id.start_procedure_button).performClick();
        assertEquals(PatientInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The plain start path records that the procedure is not guided.
        assertFalse(PreferencesManager.getBoolean(app, "is_guided_procedure"));

        shadowOf(home).clickMenuItem(R.id.menu_guided_procedure);
        Intent guided = shadowOf(home).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), guided.getComponent().getClassName());
        // Default 0 means a missing instruction_id extra fails this check rather than passing as
        // page 1.
        assertEquals(1, guided.getIntExtra("instruction_id", 0));
        assertTrue(PreferencesManager.getBoolean(app, "is_guided_procedure"));
    }

    @Test
    public void manualModeMessage() {
        // With no is_automatic_mode_supported preference written, the screen shows the manual-mode
        // message.
        ScreenTestSupport.grantEverything();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertEquals(home.getString(R.string.manual_mode_message), ((TextView) home.findViewById(R.id.mode_text_view)).getText().toString());
    }
}
