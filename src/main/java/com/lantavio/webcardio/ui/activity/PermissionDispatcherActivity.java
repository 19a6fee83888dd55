/*
 * Lists each runtime permission from Utils plus one battery-optimization row, each with an Enable
 * button that is enabled only while that item is still missing. Most of the work happens in
 * onResume, which runs again each time the user returns from a system dialog or settings screen.
 * Each visit recomputes what is missing and then takes at most one step: the write-settings screen
 * when automatic mode is supported and settings are unwritable, otherwise the automatic runtime
 * permission request, then the battery exemption request, and finally RESULT_OK once nothing is
 * left. Three boolean flags record which steps were already taken and are carried through the
 * saved instance state, so a recreated screen does not repeat them.
 */
package com.lantavio.webcardio.ui.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.DeviceInfoUtils;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.ui.dialog.DialogHelper;
import com.lantavio.webcardio.utils.Utils;

import java.util.ArrayList;

/**
 * Shows the runtime permissions and the battery optimization exemption needed by the app
 * and lets the user grant them.
 */
public class PermissionDispatcherActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    /**
     * Null stands for "none missing"; the finish check in onResume and the button state in
     * createPermissionItem both read it that way.
     */
    private ArrayList<String> missingPermissions;
    /**
     * Becomes true either when the device is not battery-optimized or once the automatic exemption
     * request has been attempted.
     */
    private boolean dozeRequestHandled;
    /**
     * Set once the automatic runtime request has been made, so later visits move on to the battery
     * step.
     */
    private boolean permissionRequested;
    /**
     * Refreshed on every resume; it drives both the battery row's button and whether the exemption
     * request is sent.
     */
    private boolean batteryOptimized;
    private LinearLayout permissionList;
    private LayoutInflater inflater;
    /**
     * Parallel with permissionLabels: label i names permissions[i], and the listing loop relies on
     * the labels array being at least as long.
     */
    private String[] permissions;
    private String[] permissionLabels;
    /**
     * Marks that the write-settings screen was already opened, so the next resume finishes instead
     * of opening it again.
     */
    private boolean settingPermissionHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the flags keeps a recreated screen from repeating requests already made;
        // dozeRequestHandled may still be set to true in onResume.
        if (savedInstanceState != null) {
            permissionRequested = savedInstanceState.getBoolean("is_permission_req_handled");
            dozeRequestHandled = savedInstanceState.getBoolean("is_doze_req_handled");
            settingPermissionHandled = savedInstanceState.getBoolean("is_setting_permission_handled");
        }

        permissions = Utils.permissions;
        permissionLabels = Utils.permissionNames;
        setContentView(R.layout.activity_permission_handler);
        inflater = LayoutInflater.from(this);
        permissionList = (LinearLayout) findViewById(R.id.permission_list);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.exit).setOnClickListener(this);
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onResume() {
        Log.d("Permission_Check", "onResume: ");
        super.onResume();

        // Recomputed here rather than in onCreate so that grants made in a dialog or in system
        // settings show up when the user returns.
        missingPermissions = Utils.getUngrantedPermissions(getApplicationContext());
        batteryOptimized = Utils.isBatteryOptimized(this);

        // Doze is ignored if not supported by the phone
        if (!batteryOptimized) {
            dozeRequestHandled = true;
        }

        //Requesting write permission

        if (PreferencesManager.getBoolean(this, "is_automatic_mode_supported", false) && !Utils.canWriteSystemSettings(this)) {

            if (!settingPermissionHandled) {

                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.System.canWrite(getApplicationContext())) {

                        if (true == settingPermissionHandled) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }

                        // Set before leaving so that the visit after returning takes the finish
                        // path; the flag is also saved in the instance state.
                        settingPermissionHandled = true;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        if (Build.VERSION.SDK_INT >= 23) {
                            intent.setData(Uri.parse("package:" + getPackageName()));
                        }

                        startActivity(intent);
                        return;
                    }
                }
                return;

            } else {

                // No result is set here, so the caller receives the default RESULT_CANCELED.
                finish();
                return;

            }

        } else {

            /**
             * If permission is not handled and permissions are missing
             * request permissions. Else if, device supports Ignore Battery optimization
             * and if ignore battery optimization permission is not handled, request
             * ignore battery optimization. If both, permissions and ignore battery
             * optimization are handled, finish with RESULT_OK.
             */
            // Null means nothing is missing, so no request is made and the steps below run at
            // once; the finish check below relies on the same meaning.
            if (!permissionRequested && missingPermissions != null) {
                // The flag is set before the request because the system dialog pauses this screen
                // and the following onResume must move to the next step. Request code 1 is not
                // read in onRequestPermissionsResult.
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 1);
            } else if (!dozeRequestHandled) {
                // Marked handled before the request so the exemption is asked for automatically
                // only once, even if the user declines.
                dozeRequestHandled = true;

                if (batteryOptimized) {
                    requestIgnoreBatteryOptimization();
                }
            } else if (missingPermissions == null && !batteryOptimized) {
                setResult(RESULT_OK);
                finish();
            }
        }

        // Rows are rebuilt on each visit that reaches here, so button states match the values just
        // recomputed.
        populatePermissionList();

    }

    /**
     * populate all permissions to display in the permission
     * dispatcher UI
     */
    private void populatePermissionList() {
        // Old rows are removed first; otherwise every resume would append a duplicate set.
        permissionList.removeAllViews();

        int permissionsLen = permissions.length;
        for (int i = 0; i < permissionsLen; i++) {
            View viewItem = createPermissionItem(permissionLabels[i], permissions[i]);
            permissionList.addView(viewItem);
        }

        // The battery row carries a null tag, which onClick uses to tell it apart from runtime
        // permission rows.
        View viewItem = createPermissionItem("Ignore Battery Optimizations", null);
        permissionList.addView(viewItem);
    }

    /**
     * Create a single item for permission
     *
     * @param permissionName Name of the permission to display
     * @param permission     the permission string if it is a runtime permission ,
     *                       null if not runtime permission.
     * @return The view containing the permission.
     */
    private View createPermissionItem(String permissionName, String permission) {
        View viewItem = inflater.inflate(R.layout.activity_permission_item, null);
        TextView permissionNameTxt = (TextView) viewItem.findViewById(R.id.permission_name);
        Button enableButton = (Button) viewItem.findViewById(R.id.but_enable);
        permissionNameTxt.setText(permissionName);
        enableButton.setTag(permission);

        if (permission != null) {
            // With a null missing list, every runtime row shows as already enabled.
            enableButton.setEnabled(missingPermissions != null && missingPermissions.contains(permission));
        } else {
            enableButton.setEnabled(batteryOptimized);
        }

        // Only disabled buttons are relabeled; enabled ones keep the text from the item layout.
        if (!enableButton.isEnabled()) {
            enableButton.setText(R.string.txt_enabled);
        }

        enableButton.setOnClickListener(this);
        return viewItem;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestIgnoreBatteryOptimization() {
        Intent batteryOptmIntent = new Intent();
        String packageName = getApplicationContext().getPackageName();
        batteryOptmIntent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        batteryOptmIntent.setData(Uri.parse(getString(R.string.label_package) + packageName));
        // The request is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        batteryOptmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // Some devices have no screen for this action; in that case the event is logged and an
        // alert is shown whose button closes this screen with RESULT_CANCELED.
        if (batteryOptmIntent.resolveActivity(getPackageManager()) != null) {
            getApplicationContext().startActivity(batteryOptmIntent);
        } else {
            WebcardioLoggly.logEvent("Ignore_Battery_Optimization", "Ignore battery optimization intent not found :" + DeviceInfoUtils.getDeviceKey());
            Log.d("PermissionActivity", "No Intent available to handle action :" + android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            DialogHelper.showResourceAlertDialog(this,
                    R.string.app_name, R.string.msg_not_supported,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
            );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the three step flags so onCreate can restore them after recreation.
        outState.putBoolean("is_permission_req_handled", permissionRequested);
        outState.putBoolean("is_doze_req_handled", dozeRequestHandled);
        outState.putBoolean("is_setting_permission_handled", settingPermissionHandled);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_enable:
                String permission = (String) v.getTag();
                if (permission == null) { // Handle Ignore Battery Optimization
                    requestIgnoreBatteryOptimization();
                } else { // handle runtime permission
                    // When rationale is not expected, the system dialog may not appear, so the
                    // user is sent to the app's details screen instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
                    } else {
                        openAppSettings();
                    }
                }
                break;
            case R.id.exit:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.settings:
                openAppSettings();
                break;
        }
    }

    /**
     * Navigates to app info screen to turn on permission manually
     */
    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
