/*
 * Runs a two-step phone check in one layout, first a mobile-number form and then an access-code
 * form, shown by swapping the visibility of two containers. Button clicks validate the input and
 * pass requests to the presenter. The presenter answers through showAuthStatus with numeric status
 * codes that switch forms, show field errors or open HomeActivity. Each click request passes
 * through ensureConnected, which either shows a no-network dialog or a progress dialog with a
 * 30-second timeout that dismissProgress clears. showOtpScreen starts a 60-second resend
 * countdown, which back, destroy or a new showOtpScreen cancels.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.utils.NetworkUtils;
import com.lantavio.webcardio.common.utils.SharedPreferenceUtils;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.presenter.PhoneAuthPresenter;
import com.lantavio.webcardio.presenter.impl.PhoneAuthPresenterImpl;
import com.lantavio.webcardio.ui.activity.BaseActivity;
import com.lantavio.webcardio.ui.dialog.DialogHelper;
import com.lantavio.webcardio.view.PhoneAuthView;

import java.util.Locale;
import java.util.Objects;

/**
 * Lets the user verify their mobile number with a one-time access code before using the app.
 */

@SuppressWarnings("FieldCanBeLocal")
public class PhoneAuthActivity extends BaseActivity implements View.OnClickListener, PhoneAuthView {
    private TextInputLayout accessCodeLayout;
    private TextInputLayout mobileLayout;

    //PRE-OTP SCREEN
    private View mobileContainer;
    private EditText mobileInput;
    Button resendButton;

    //POST OTP SCREEN
    private View accessCodeContainer;
    private EditText otpInput;
    TextView otpHeader;

    /**
     * Replaced by a fresh dialog on each online request in ensureConnected, and set to null by
     * dismissProgress once dismissed.
     */
    private Dialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Fires once after 30 seconds unless a presenter reply reaches dismissProgress first.
     */
    private CountDownTimer timeoutTimer;
    private CountDownTimer resendTimer;

    /**
     * Number as typed, without the country code; captured on the start click and reused for
     * resends, the header text and the saved verified number.
     */
    private String mobileNumber;
    /**
     * Prepended to mobileNumber for every presenter request and for the code-form header.
     */
    private String countryCode = "+91";
    /**
     * Resends sent for the current number; onClick refuses a sixth, and going back resets it to
     * zero.
     */
    private int resendCount;
    private PhoneAuthPresenter presenter;
    /**
     * Set by the skip option or by a start-auth timeout; while true, ensureConnected skips the
     * network check and the progress dialog, and the resend button stays hidden.
     */
    boolean otpSkipped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_auth);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        presenter = new PhoneAuthPresenterImpl();
        // The view is attached before any click can trigger a presenter call that reports back.
        presenter.setView(this);

        progressDialog = DialogHelper.createProgressDialog(this);

        // Reg Form - Mobile Number
        mobileLayout = findViewById(R.id.input_layout_mobile_phone);
        mobileInput = findViewById(R.id.et_mobile_no);
        // One watcher class serves both fields and branches on the watched view's id.
        mobileInput.addTextChangedListener(new WBCTextWatcher(mobileInput));

        //OTP Form
        accessCodeLayout = findViewById(R.id.input_layout_access_code);
        otpInput = findViewById(R.id.et_otp);
        otpInput.addTextChangedListener(new WBCTextWatcher(otpInput));
        otpHeader = findViewById(R.id.tv_otp_view_header);

        mobileContainer = findViewById(R.id.layout_enter_mobile);
        accessCodeContainer = findViewById(R.id.layout_access_code);

        findViewById(R.id.btn_start_auth).setOnClickListener(this);

        findViewById(R.id.btn_verify_otp).setOnClickListener(this);

        resendButton = findViewById(R.id.btn_resend_otp);
        resendButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        super.launchPermissionDispatcher();
    }

    @Override
    public void onBackPressed() {

        // Back from the code form returns to the number form instead of leaving the screen.
        if (accessCodeContainer.getVisibility() == View.VISIBLE) {
            if (mobileContainer.getVisibility() != View.VISIBLE) {
                mobileContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.right_left_in));
                // The presenter drops the pending verification, so a later code entry cannot
                // complete the old request.
                presenter.invalidateAuthentication();
                hideSoftKeyboard(accessCodeContainer);
                accessCodeContainer.setVisibility(View.GONE);
                mobileContainer.setVisibility(View.VISIBLE);
                mobileLayout.setError(null);
                mobileLayout.setErrorEnabled(false);
            }
            // The next attempt starts fresh: skip mode is off, five resends are allowed again and
            // the countdown is stopped.
            otpSkipped = false;
            resendCount = 0;
            cancelResendTimer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
        cancelResendTimer(); //If user exits without providing OTP, the timer will not be cancelled otherwise.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog.cancel();
        }

    }

    @Override
    public final void showAuthStatus(int status, String msg) {
        dismissProgress();
        switch (status) {
            case 8:
                accessCodeLayout.setError(msg);
                break;
            case 1:
                // Back to the mobile number form
                accessCodeContainer.setVisibility(View.GONE);
                mobileContainer.setVisibility(View.VISIBLE);
                mobileInput.setText(null);
                otpInput.setText(null);
                break;
            case 3:
            case 7: {
                showOtpScreen();
                // Filled in after showOtpScreen, because showOtpScreen clears the code field when
                // it switches forms.
                otpInput.setText(msg);
            }
            break;

            case 9: {
                // The number is stored and logged only on the first success; an already saved
                // number is kept.
                if (SharedPreferenceUtils.getVerifiedPhoneNumber(this) == null) {
                    SharedPreferenceUtils.saveVerifiedPhoneNumber(this, mobileNumber);
                    WebcardioLoggly.logEvent("Verified_Phone", mobileNumber);
                }
                startActivity(new Intent(this, HomeActivity.class));
                overridePendingTransition(R.anim.left_right_in, R.anim.left_right_out);
                // Finishing removes this screen, so back from HomeActivity does not return to it.
                finish();
            }
            break;

            case 6:
                mobileLayout.setError(msg);
                break;
            default:
                break;
        }

    }

    @Override
    public final Activity getActivity() {
        return this;
    }


    /**
     * Clears stale field errors while the user edits; it never sets an error itself.
     */
    private class WBCTextWatcher implements TextWatcher {
        private final View inputView;

        private WBCTextWatcher(View view) {
            inputView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (inputView.getId()) {
                case R.id.et_mobile_no:
                    // Emptying the field, or typing while the "empty" message shows, clears the
                    // error and the hint, because that message is stale as soon as text changes.
                    if (TextUtils.isEmpty(mobileInput.getText().toString()) || Objects.equals(mobileLayout.getError(), getString(R.string.phone_number_empty))){
                        mobileLayout.setError(null);
                        mobileLayout.setErrorEnabled(false);
                        mobileLayout.setHintEnabled(false);

                    }else {
                        // validatePhone returns 0 for a valid number and otherwise a string
                        // resource id, as its use with getString in onClick shows. Only a valid
                        // number clears an error here.
                        if (presenter.validatePhone(mobileInput.getText().toString()) == 0){
                            mobileLayout.setError(null);
                            mobileLayout.setErrorEnabled(false);
                        }
                    }
                    break;
                case R.id.et_otp:
                    if (TextUtils.isEmpty(otpInput.getText().toString()) || Objects.equals(accessCodeLayout.getError(), getString(R.string.access_code_non_empty))){
                        accessCodeLayout.setError(null);
                        accessCodeLayout.setErrorEnabled(false);
                        accessCodeLayout.setHintEnabled(false);

                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_auth:
                mobileNumber = mobileInput.getText().toString();
                int validation = presenter.validatePhone(mobileNumber);
                if (validation != 0) {
                    mobileLayout.setErrorEnabled(true);
                    mobileLayout.setError(getString(validation));
                } else {
                    // The operation codes are 2 for start, 4 for resend and 5 for verify. They
                    // choose the offline dialog and the timeout behaviour.
                    if (ensureConnected(2)) {
                        presenter.startPhoneNumberVerification(countryCode + mobileNumber);
                    }
                }
                break;

            case R.id.btn_verify_otp:
                if (TextUtils.isEmpty(otpInput.getText().toString())){
                    accessCodeLayout.setErrorEnabled(true);
                    accessCodeLayout.setError(getString(R.string.access_code_non_empty));
                }else {
                    if (ensureConnected(5)) {
                        presenter.verifyPhoneNumberWithCode(otpInput.getText().toString());
                    }
                }
                break;

            case R.id.btn_resend_otp:
                // For example, after five sent resends the sixth press only shows a toast. The
                // count rises only when ensureConnected lets a request go out.
                if (resendCount >= 5) {
                    Toast.makeText(this, R.string.resend_threshold_reached, Toast.LENGTH_LONG).show();
                } else if (ensureConnected(4)) {
                    resendCount++;
                    presenter.resendVerificationCode(countryCode + mobileNumber);
                }
                break;
        }
    }

    private boolean ensureConnected(int operation) {
        // Skip mode short-circuits the network check, so requests are sent without a dialog or
        // timer.
        boolean isConnected = otpSkipped || NetworkUtils.isNetworkAvailable(this);
        if (!isConnected) {
            switch (operation) {
                // Offline resend or verify only tells the user; nothing else changes.
                case 4:
                case 5:
                    alertDialog = DialogHelper.showNoInternetDialog(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                // Offline start offers to continue without a sent code. Choosing it sets skip mode
                // and opens the code form with the skip header and no resend button.
                case 2:
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.check_connectivity);
                    builder.setMessage(R.string.msg_otp_no_internet);
                    builder.setNegativeButton(R.string.skip_and_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            otpSkipped = true;
                            showOtpScreen();
                            otpHeader.setText(R.string.skip_otp_text);
                        }
                    });

                    builder.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog = builder.create();
                    // A dialog is not shown on an activity that is already finishing.
                    if (!isFinishing() && alertDialog != null) {
                        alertDialog.show();
                    }

            }
            // Returning false tells onClick not to call the presenter.
            return false;
        } else {
            if (!otpSkipped) {
                progressDialog = DialogHelper.createProgressDialog(PhoneAuthActivity.this);
                if (progressDialog != null) {
                    progressDialog.show();
                    // Single 30-second timeout; the per-second ticks do nothing.
                    timeoutTimer = new CountDownTimer(30000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            // A start request that times out falls into the same skip mode as the
                            // dialog option, while other timeouts show a toast and end the
                            // spinner.
                            if (operation == 2) {
                                dismissProgress();
                                otpSkipped = true;
                                showOtpScreen();
                                otpHeader.setText(R.string.skip_otp_text);
                            } else {
                                Toast.makeText(PhoneAuthActivity.this, R.string.request_timeout, Toast.LENGTH_LONG).show();
                                dismissProgress();
                            }
                        }
                    }.start();

                }
            }

        }
        return true;
    }


    /**
     * Safe to call repeatedly; a null field means no countdown is running.
     */
    private void cancelResendTimer() {
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }
    }

    final void dismissProgress() {
        // The dialog reference is cleared only if it was showing. The timer is cancelled
        // regardless, so a late onFinish cannot act after a reply.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    final void showOtpScreen() {
        // The form swap runs only once, so repeated calls such as a resend reply just restart the
        // countdown.
        if (accessCodeContainer.getVisibility() != View.VISIBLE) {
            accessCodeContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.left_right_in));
            hideSoftKeyboard(mobileContainer);
            // In skip mode the callers overwrite this header with the skip text afterwards.
            otpHeader.setText(getString(R.string.otp_sent, countryCode + mobileNumber));
            accessCodeContainer.setVisibility(View.VISIBLE);
            mobileContainer.setVisibility(View.GONE);
            otpInput.setText(null);
            accessCodeLayout.setError(null);
            accessCodeLayout.setErrorEnabled(false);
        }

        if (otpSkipped) {
            resendButton.setVisibility(View.GONE);
        } else {
            resendButton.setVisibility(View.VISIBLE);
            // Cancelling first keeps two countdowns from updating the button at once.
            cancelResendTimer();
            resendTimer = new CountDownTimer(60000, 1000) {

                public void onTick(long millisUntilFinished) {
                    resendButton.setEnabled(false);
                    // Seconds come from integer division, so 45500 ms left reads "45 sec".
                    resendButton.setText(String.format(Locale.getDefault(), "%s ( %d sec )",
                            getString(R.string.resend_otp), millisUntilFinished / 1000));
                }

                public void onFinish() {
                    // When the countdown ends, the button becomes usable again with its plain
                    // label.
                    resendButton.setEnabled(true);
                    resendButton.setText(R.string.resend_otp);
                    resendButton.setVisibility(View.VISIBLE);
                }
            }.start();
        }
    }

}
