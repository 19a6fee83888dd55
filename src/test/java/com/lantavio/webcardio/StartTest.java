/*
 * Starts the application again with external storage mounted and checks that it picks a log file
 * name, stores it in preferences, writes a line naming that file into the file under
 * Webcardio/Log, and logs the same name to logcat under its tag.
 */
package com.lantavio.webcardio;

import android.os.Environment;

import com.lantavio.webcardio.common.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsAndLogsToFileAndLogcat() throws Exception {
        // Robolectric starts with external storage removed; a phone has it mounted, so start again with it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebcardioApplication app = (WebcardioApplication) RuntimeEnvironment.getApplication();
        // onCreate is called a second time, now that storage is mounted, so the file log can be
        // created.
        app.onCreate();
        String fileName = PreferencesManager.getString(app, "log_file_name", null);
        File log = new File(Environment.getExternalStorageDirectory(), "Webcardio/Log/" + fileName);

        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The file line is in key=value form: tag, level and the file name.
        assertTrue(text, text.contains("tag=WebcardioApplication,level=I,saving_to_log_file=" + fileName));
        boolean inLogcat = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebcardioApplication")) {
            // Any one logcat entry starting with the message is enough.
            inLogcat |= item.msg.startsWith("saving to log file " + fileName);
        }
        assertTrue(inLogcat);
        assertEquals(fileName, PreferencesManager.getString(app, "log_file_name", null));
    }
}
