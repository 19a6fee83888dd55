/*
 * Shows a full-screen splash with the version number, then forwards to the next screen after a
 * delay. While a procedure is marked as started it goes to the patch status screen after 1000 ms.
 * Otherwise, if storage is below the threshold, a blocking alert closes the app. In the remaining
 * case it resets stored preferences and goes to the home screen after 3000 ms. Before choosing, it
 * stores the device-compatibility result used later as the automatic-mode flag, unless the
 * DHCP-issue flag is set.
 */
package com.lantavio.webcardio.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.DeviceInfoUtils;
import com.lantavio.webcardio.common.utils.SharedPreferenceUtils;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.ui.activity.assistant.HomeActivity;
import com.lantavio.webcardio.utils.Utils;

/* an activity to display splash screen when the application is launched*/

public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Stays null on the low-storage path, so no forward is scheduled there.
     */
    private Intent nextIntent = null;
    private int delayMillis = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which comes later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_splash);

        // When this screen is not the root of its task it closes at once, so the forwarding below,
        // which clears the task, is not run over an existing task.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // The compatibility check runs only when the DHCP-issue flag is unset; otherwise the
        // earlier stored value is kept.
        if (PreferencesManager.getBoolean(this, "phone_with_dhcp_issue", false) == false) {
            PreferencesManager.putBoolean(this, "is_automatic_mode_supported", Utils.checkDeviceCompatibility());
        }
        WebcardioLoggly.logEvent("Screen", "Splash Screen");
        TextView vName = (TextView) findViewById(R.id.version_name_tv);
        vName.setText(String.format(getString(R.string.version), "4.1.624.173"));

        if (PreferencesManager.getBoolean(this, "procedure_started", false)) {
            nextIntent = new Intent(this, PatchStatusActivity.class);
        } else if (DeviceInfoUtils.getAvailableStorage() < 1024 * 1024 * 1024) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.title_insufficient_storage);
            alertBuilder.setMessage(R.string.msg_insufficient_storage);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            // Guards against showing a dialog on a screen that is already finishing.
            if (!isFinishing()) {
                alertBuilder.show();
            }
        } else {
            // Preferences are reset only on the home path, never while a procedure is marked as
            // started.
            SharedPreferenceUtils.resetPreferences(this);
            nextIntent = new Intent(this, HomeActivity.class);
            delayMillis = 3000;
        }

        // Defines a Handler object that's attached to the UI thread
        if (nextIntent != null) {
            // The Handler is created on the UI thread here, so the runnable runs there. CLEAR_TASK
            // with NEW_TASK starts the next screen in a fresh task, so Back cannot return to the
            // splash screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(nextIntent);
                    overridePendingTransition(R.anim.left_right_in,
                            R.anim.left_right_out);
                    //Close the splash screen after the delay
                    finish();
                }
            }, delayMillis);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
