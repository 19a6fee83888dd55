package com.lantavio.webcardio.ui.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.utils.Utils;
import com.splunk.mint.Mint;

import java.util.ArrayList;

/**
 * <h1> BaseActivity </h1>
 * <p>
 * Base activity.
 * Locks the orientation to portrait, starts crash reporting and offers helpers for the toolbar,
 * the soft keyboard, toasts, snack bars and the permission screen.
 * Activities using the toolbar include a layout with the id toolbar.
 * </p>
 */

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting activity orientation to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Every activity extending this class starts a crash reporting session here, right after
        // the orientation request.
        Mint.initAndStartSession(this.getApplication(),"YOUR_MINT_API_KEY");

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * A utility method to show Toast Message.
     *
     * @param messageId - Identifier of the message to be shown
     */
    public final void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * A Utility method to show status messages via snack bar.
     *
     * @param message - Message to be shown
     */
    protected final void showSnackbar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, but the item still goes to the superclass, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideSoftKeyboard(View view) {
        // A null view is ignored.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = this.getCurrentFocus();
        if (view == null)
            return;
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Focus is requested first because the soft input is shown for the focused view; the view
        // must not be null.
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * This method starts an intent to {@link PermissionDispatcherActivity} to check if all needed permissions are
     * granted.
     */
    protected final void launchPermissionDispatcher() {

        // Check if the basic app permissions are granted.
        ArrayList<String> ungrantedPermissions = Utils.getUngrantedPermissions(getApplicationContext());

        // Check for battery optimization permissions.
        boolean isBatteryOptimized = Utils.isBatteryOptimized(getApplicationContext());

        // Check if automatic mode is supported and if yes then check for modify system settings permission.
        boolean isAutoModeProtected = PreferencesManager.getBoolean(this, "is_automatic_mode_supported", false)
                && !Utils.canWriteSystemSettings(getApplicationContext());

        // Proceed to permission screen if basic permissions, battery optimization or system settings permission is not granted.
        if (ungrantedPermissions != null || isBatteryOptimized || isAutoModeProtected) {

            // Request code 10001 must match the check in onActivityResult.
            startActivityForResult(new Intent(this, PermissionDispatcherActivity.class),
                    10001);
            // Animation for next activity.
            overridePendingTransition(R.anim.left_right_in, R.anim.left_right_out);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.debug("", "request code" + requestCode + "result code" + resultCode);

        // Result of the permission screen.
        if (requestCode == 10001) {
            // Any other result, including the cancel from pressing back, finishes this activity.
            if (resultCode == RESULT_OK) {
                Log.info("BT_TEST", "onActivityResult: Permission OK");
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the transition applies to the finish that back triggers.
        overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
    }

    protected final void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without R.id.toolbar skip the setup.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

    }
}
