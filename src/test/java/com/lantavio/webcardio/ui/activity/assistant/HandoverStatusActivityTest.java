/*
 * Checks that HandoverStatusActivity starts WebcardioService, passing a ResultReceiver under the
 * "receiver" extra. It shows a waiting message until a result arrives, then turns each result code
 * sent back through that receiver into a status line.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.service.WebcardioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HandoverStatusActivityTest {

    @Test
    public void showsEachPatchStatusTheServiceReports() {
        HandoverStatusActivity activity = Robolectric.buildActivity(HandoverStatusActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WebcardioService.class.getName(), started.getComponent().getClassName());
        // This is the receiver the activity listens on; sending through it stands in for the
        // service reporting patch status.
        ResultReceiver receiver = started.getParcelableExtra("receiver");
        TextView status = activity.findViewById(R.id.handover_status);
        assertEquals(activity.getString(R.string.handover_waiting), status.getText().toString());

        // Traced through the loop: 0 shows "running", 10 keeps "running", 1001 shows
        // "disconnected", and a later 10 keeps "disconnected", so code 10 leaves the text
        // unchanged.
        int[] results = {0, 10, 1001, 10};
        String[] shown = {"Patch is running", "Patch is running", "Patch is disconnected", "Patch is disconnected"};
        for (int i = 0; i < results.length; i++) {
            receiver.send(results[i], null);
            // Lets results delivered through a handler reach the view before the text is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown[i], status.getText().toString());
        }
    }
}
