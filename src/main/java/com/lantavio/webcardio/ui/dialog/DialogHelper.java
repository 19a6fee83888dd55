package com.lantavio.webcardio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.AppLanguage;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.service.WebcardioService;

import java.util.List;

/**
 * Static helpers for the app's dialogs. The hotspot and language dialogs are kept in static
 * fields, so only one of each is tracked and either can be dismissed from anywhere.
 */
public class DialogHelper {

    private static AlertDialog hotspotDialog;
    private static AppLanguage selectedLanguage;
    private static android.app.AlertDialog languageDialog;

    /**
     * Method to invoke dialog asking user to enable hotspot
     *
     * @param context Context from which dialog has to be displayed
     */
    public static void showEnableHotspotDialog(final Context context, final String patchId, final View.OnClickListener listener) {

        try {
            Log.d("Dialog", "Show Enable Hotspot Dialog");
            // When automatic mode is supported, no dialog is shown at all.
            boolean isAutomaticModeSupported = PreferencesManager.getBoolean(context, "is_automatic_mode_supported", false);
            if (!isAutomaticModeSupported) {
                View dialogView = View.inflate(context, R.layout.configure_hotspot_dialog, null);
                hotspotDialog = new AlertDialog.Builder(context).create();
                boolean started = PreferencesManager.getBoolean(context, "procedure_started", false);
                // Once the procedure has started, back cannot close the dialog, so the user has to
                // press Next. A touch outside never closes it.
                hotspotDialog.setCancelable(!started);
                hotspotDialog.setCanceledOnTouchOutside(false);
                // Spacing of 15 pixels on the left, top, right and bottom around the custom view.
                hotspotDialog.setView(dialogView, 15, 15, 15, 15);

                // Handling next button click
                final Button nextButton = (Button) dialogView.findViewById(R.id.next_button);
                final TextView networkNameText = (TextView) dialogView.findViewById(R.id.networkName);
                final TextView passwordText = (TextView) dialogView.findViewById(R.id.password);


                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The caller's listener runs first, then the dialog is dismissed, then the
                        // service is told the hotspot is configured.
                        if (listener != null) {
                            listener.onClick(view);
                        }
                        dismissEnableHotspotDialog();
                        WebcardioService.onHotspotConfigured(context);

                    }
                });

                // Show network name and password of the patch hotspot
                final String ssid = PatchUtils.appendApSuffix(context, patchId);
                final String password = PatchUtils.getApPassword(context, patchId);

                Log.d("Dialog", "SSID: " + ssid);
                networkNameText.setText(ssid);
                passwordText.setText(password);

                final TextView copyTextView = (TextView) dialogView.findViewById(R.id.copy_text_view);
                copyTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The SSID is read again at click time. Only the network name is copied,
                        // never the password.
                        final String ssid = PatchUtils.appendApSuffix(context, patchId);
                        Utils.copyToClipboard(context, ssid, ssid);
                    }
                });
                hotspotDialog.show();
            }
        } catch (Exception e) {
            // Any failure while building or showing is logged and swallowed, so the caller gets no
            // sign that the dialog did not appear.
            e.printStackTrace();
            Log.e("Dialog", "Error showing dialog: " + e.getMessage());
        }
    }

    /**
     * Method to dismiss Enable Hotspot dialog
     */
    public static void dismissEnableHotspotDialog() {
        try {
            // Acts only on a showing dialog. A dialog that exists but is hidden keeps its
            // reference.
            if (hotspotDialog != null && hotspotDialog.isShowing()) {
                Log.d("Dialog", "Dismissed Enable Hotspot Dialog");
                hotspotDialog.cancel();
                hotspotDialog.dismiss();
                hotspotDialog = null;
            }
        } catch (Exception e) {
            Log.e("Dialog", "Error dismissing dialog: " + e.getMessage());
            // The reference is cleared even when dismissal throws, so the next show starts fresh.
            hotspotDialog = null;
        }
    }

    public static void showLanguageDialog(final Context context, final DialogInterface.OnClickListener listener) {
        // A second call while the dialog is showing does nothing, which prevents stacked
        // duplicates.
        if (languageDialog == null || !languageDialog.isShowing()) {
            try {
                // Falls back to the English code when no preference is stored.
                selectedLanguage = AppLanguage.fromCode(PreferencesManager.getString(context,
                        "preferred_language", AppLanguage.ENGLISH.code));

                final List<AppLanguage> languages = AppLanguage.getAll();
                CharSequence[] strings = new CharSequence[languages.size()];

                // Copy all language display names to array of char sequence
                for (int i = 0; i < languages.size(); i++) {
                    strings[i] = languages.get(i).displayName;
                }

                // Find index of selected list item
                int selectedIndex = languages.indexOf(selectedLanguage);
                // A stored code missing from the list (index -1) selects the first entry instead.
                if (selectedIndex == -1) {
                    selectedIndex = 0;
                }

                // Back cannot close this dialog, so only Confirm or Cancel ends it.
                languageDialog = new android.app.AlertDialog.Builder(context).setTitle(R.string.choose_language).setCancelable(false)
                        .setSingleChoiceItems(strings, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping an item only changes the pending choice. Nothing is
                                // stored until Confirm.
                                selectedLanguage = languages.get(which);
                            }
                        })
                        .setPositiveButton(R.string.lbl_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismiss first, then store the choice, then call the listener, so
                                // the listener already sees the new preference.
                                dismissLanguageDialog();
                                Log.d("Dialog", "Preferred language: " + selectedLanguage);
                                PreferencesManager.putString(context, "preferred_language", selectedLanguage.code);
                                if (listener != null) {
                                    listener.onClick(dialog, which);
                                }
                            }
                        })
                        .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel leaves the stored preference untouched. The unconfirmed
                                // choice stays in selectedLanguage until the next show reloads it.
                                dismissLanguageDialog();
                            }
                        }).create();

                if (languageDialog != null) {
                    languageDialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Dialog", "Error showing dialog: " + ex.getMessage());
                // Cleared so that the next call can try to show the dialog again.
                languageDialog = null;
            }
        }
    }

    /**
     * Method to dismiss language dialog
     */
    public static void dismissLanguageDialog() {
        if (languageDialog != null && languageDialog.isShowing()) {
            Log.d("Dialog", "Set Language Dialog is dismissed");
            languageDialog.dismiss();
            languageDialog.cancel();
            languageDialog = null;
        }
    }

    /**
     * Method to create progress dialog
     *
     * @param context Context requesting the progress dialog
     * @return Dialog Final dialog
     */
    public static Dialog createProgressDialog(Context context) {

        // A full-screen dialog with a transparent window background, so the layout appears over a
        // dimmed screen.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black);
        View dialogView = View.inflate(context, R.layout.progress_dialog, null);

        // Hiding title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Adding translucent grey background to full screen dialog
        if (dialog.getWindow() != null) {
            //get the current layout parameters and add this flag
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // This assignment replaces every existing window flag with FLAG_DIM_BEHIND alone.
            // dimAmount 0.65 darkens what lies behind by 65%.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.65f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawableResource(R.color.ap_transparent);
        }

        // Setting the dialog view to progress dialog
        dialog.setContentView(dialogView);

        return dialog;
    }

    /**
     * Method to show alert dialog
     *
     * @param context  Context from which alert dialog has to be displayed
     * @param title    Title of the dialog
     * @param message  Message to be displayed in the dialog
     * @param listener Click listener to be implemented
     */
    public static AlertDialog showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // Generic alerts can be closed with back. The connectivity and resource variants cannot.
        return buildAndShowAlertDialog(context, title, message, listener, true);
    }

    /**
     * Method too display network connectivity dialog
     *
     * @param context  Context
     * @param listener Click listener
     * @return AlertDialog Network Connectivity dialog
     */
    public static AlertDialog showNetworkConnectivityDialog(Context context, DialogInterface.OnClickListener listener) {
        String message = context.getResources().getString(R.string.msg_verify_network_connectivity);
        // No title, and back cannot close it.
        return buildAndShowAlertDialog(context, null, message, listener, false);
    }

    /**
     * Method to show No Internet dialog
     *
     * @param context  Context from which alert dialog has to be displayed
     * @param listener Click listener to be implemented
     */
    public static AlertDialog showNoInternetDialog(Context context, DialogInterface.OnClickListener listener) {
        String message = context.getResources().getString(R.string.msg_otp_no_internet);
        String title = context.getResources().getString(R.string.check_connectivity);
        // Goes through showAlertDialog, so unlike the connectivity dialog this one has a title and
        // can be closed with back.
        return showAlertDialog(context, title, message, listener);
    }

    /**
     * Method to show alert dialog from given string resources
     *
     * @param context         Context from which alert dialog has to be displayed
     * @param titleResId      Title of the dialog
     * @param messageResId    Message to be displayed in the dialog
     * @param clickListener   Click listener to be implemented
     */
    public static AlertDialog showResourceAlertDialog(Context context, int titleResId, int messageResId, DialogInterface.OnClickListener clickListener) {
        String message = context.getResources().getString(messageResId);
        return buildAndShowAlertDialog(context, context.getResources().getString(titleResId), message, clickListener, false);
    }

    /**
     * Builds a dialog with a single OK button, shows it, and returns it so the caller can close it
     * later. A null title is left out, and the listener may be null.
     */
    private static AlertDialog buildAndShowAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener listener, boolean isCancellable) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.lbl_ok, listener);
        alertDialog.setCancelable(isCancellable);
        AlertDialog alert = alertDialog.create();
        alert.show();
        return alert;
    }

    /**
     * Shows a message with Confirm and Cancel buttons and returns the dialog, which the callers
     * keep so their cancel listener can close it.
     *
     * @param context          Context from which the dialog has to be displayed
     * @param message          Message to be displayed in the dialog
     * @param positiveListener Called when the user confirms
     * @param negativeListener Called when the user cancels
     */
    public static android.app.AlertDialog showConfirmationDialog(Context context, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return new android.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.lbl_confirm, positiveListener)
                .setNegativeButton(R.string.lbl_cancel, negativeListener)
                .show();
    }

    /**
     * Click listener that only cancels the dialog it was attached to.
     */
    static final class CancelDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }
}
