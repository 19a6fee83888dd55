/*
 * Runs SMS-based phone number sign-in with Firebase Auth and reports each outcome to a
 * PhoneAuthView as a numeric status. startPhoneNumberVerification sends a code. The callbacks then
 * either complete verification automatically and sign in, or store the verification id and resend
 * token that verifyPhoneNumberWithCode and resendVerificationCode later need.
 * invalidateAuthentication drops both, after which code entry reports status 8 and resend does
 * nothing. setView must be called before any verification starts, since the callbacks and sign-in
 * reach the view only when they fire.
 */
package com.lantavio.webcardio.presenter.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.presenter.PhoneAuthPresenter;
import com.lantavio.webcardio.view.PhoneAuthView;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

/**
 * Drives phone number verification through Firebase Auth. showAuthStatus carries status codes 6 to
 * 9, including success states 7 and 9.
 */
public class PhoneAuthPresenterImpl implements PhoneAuthPresenter {
    private static final String TAG = PhoneAuthPresenterImpl.class.getSimpleName();

    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private PhoneAuthProvider.ForceResendingToken resendToken;
    private PhoneAuthView view;
    private String verificationId;

    @Override
    public void setView(Object view) {
        this.view = (PhoneAuthView) view;
    }

    /**
     * Shared by the first request and every resend, so onCodeSent replaces the stored id and token
     * with those of the latest code sent.
     */
    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            Log.d(TAG, "onVerificationCompleted");
            view.showAuthStatus(7, credential.getSmsCode());
            signInWithCredential(credential);
        }

        @Override
        public void onVerificationFailed(@NonNull FirebaseException e) {
            Log.w(TAG, "onVerificationFailed", e);

            // Only invalid-credential failures reach the view, as status 6. Any other failure is
            // only logged, so the view receives no status for it.
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                view.showAuthStatus(6, "Invalid phone number");
            }

        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            Log.d(TAG, "onCodeSent:" + verificationId);
            PhoneAuthPresenterImpl.this.verificationId = verificationId;
            resendToken = token;
            view.showAuthStatus(7, null);
        }
    };


    @Override
    public void invalidateAuthentication() {
        resendToken = null;
        verificationId = null;
    }

    @Override
    public int validatePhone(String text) {
        Boolean check = TextUtils.isEmpty(text.trim());
        int result = 0;

        if (check) {
            result = R.string.phone_number_empty;
        } else if (text.length() != 10) {
            result = R.string.msg_enter_valid_phone;
        }
        return result;
    }

    @Override
    public void startPhoneNumberVerification(String phoneNo) {

        // The final null means no resend token, making this a normal first request.
        // resendVerificationCode passes the stored token instead.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNo, // Phone number to verify
                60, TimeUnit.SECONDS, // Timeout and its unit
                view.getActivity(), // Activity (for callback binding)
                callbacks, // OnVerificationStateChangedCallbacks
                null);

    }

    @Override
    public void resendVerificationCode(String phoneNo) {
        // With no token from an earlier onCodeSent, or after invalidateAuthentication, the call
        // does nothing and the view gets no status.
        if (resendToken != null) {
            PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNo, // Phone number to verify
                    60, TimeUnit.SECONDS, // Timeout and its unit
                    view.getActivity(), // Activity (for callback binding)
                    callbacks, // OnVerificationStateChangedCallbacks
                    resendToken);
        }
    }

    @Override
    public void verifyPhoneNumberWithCode(String code) {
        // A code entered before onCodeSent has stored an id is reported as an invalid OTP without
        // contacting Firebase.
        if (verificationId != null) {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithCredential(credential);

        } else {
            view.showAuthStatus(8, "Invalid OTP");
        }
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        // Passing the activity scopes the listener to its lifecycle. Success gives status 9.
        // Failure shows status 8 only for invalid credentials, and other failures are just logged.
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(view.getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            view.showAuthStatus(9, null);
                        } else {
                            // Sign in failed
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                view.showAuthStatus(8, "Invalid OTP");
                            }
                        }
                    }
                });
    }

}
