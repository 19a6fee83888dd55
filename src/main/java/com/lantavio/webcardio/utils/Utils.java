/*
 * Static helpers for device checks: which storage permissions are still ungranted, whether battery
 * optimisation applies to the app, and whether it may write system settings. Another tints a
 * progress bar's indeterminate drawable with the primary colour, and the last tests whether the
 * device passes a manufacturer and SDK check. Every helper except the tint branches on
 * Build.VERSION.SDK_INT, and the tint helper uses it too to pick its method.
 */
package com.lantavio.webcardio.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ProgressBar;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.logger.Log;

import java.util.ArrayList;

public class Utils
{
    private static final String TAG = "Utils";

    /**
     * Parallel to permissionNames: each index pairs a permission with its readable name.
     */
    public static final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final String[] permissionNames = { "Write External Storage",
            "Read External Storage" };

    public static ArrayList<String> getUngrantedPermissions(Context context)
    {
        // Stays null, not an empty list, when nothing is missing or the release is below
        // Marshmallow, so callers must check for null.
        ArrayList<String> missingPermissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    if (missingPermissions == null)
                        missingPermissions = new ArrayList<>();

                    missingPermissions.add(permission);
                }
            }
        }

        return missingPermissions;
    }

    public static boolean isBatteryOptimized(Context context)
    {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (pm != null))
        {
            if (!pm.isIgnoringBatteryOptimizations(packageName))
            {
                // The Boolean constants auto-unbox to the primitive return type.
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    public static boolean canWriteSystemSettings(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(context);
        }
        // Before Marshmallow there is no runtime check for this, so the answer is true.
        return Boolean.TRUE;
    }

    public static void tintProgressBar(Context context, ProgressBar progressBar)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Before Lollipop the drawable is wrapped so DrawableCompat can apply the tint, then
            // unwrapped and set back on the bar.
            final Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(context, R.color.colorPrimary));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));

        }
        else
        {
            // SRC_IN keeps the drawable's shape and replaces its colour with the primary colour.
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
    }

    private static class Manufacturer
    {
    }

    public static boolean checkDeviceCompatibility()
    {
        // Lower-cased with the default locale so the switch can match a lower-case name.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.debug(TAG, "Manufacturer :" + manufacturer);
        Log.debug(TAG, "SDK Version:" + sdkVersion);
        boolean compatibility = true;
        switch (manufacturer)
        {
            case "motorola":
                compatibility = true;
                break;
            default:
                compatibility = false;
        }
        // True only for the single listed manufacturer on SDK 21 to 24 inclusive; the same device
        // on SDK 25 returns false.
        return compatibility && sdkVersion >= 21 && sdkVersion <= 24;
    }

}
