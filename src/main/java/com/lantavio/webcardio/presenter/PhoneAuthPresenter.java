/*
 * Declares the phone sign-in steps: validating the number, starting verification, resending the
 * code, checking the entered code, and clearing authentication.
 */
package com.lantavio.webcardio.presenter;

/**
 * Presenter of the phone authentication screen (PhoneAuthActivity).
 */
public interface PhoneAuthPresenter {
    void setView(Object view);

    void invalidateAuthentication();

    int validatePhone(String text);

    void startPhoneNumberVerification(String phoneNo);

    void resendVerificationCode(String phoneNo);

    void verifyPhoneNumberWithCode(String code);
}
