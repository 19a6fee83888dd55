package com.lantavio.webcardio.presenter;

/**
 * Presenter of the login screen (LoginActivity). Validators return 0 or a string resource id.
 */
public interface LoginPresenter {
    void setView(Object view);

    int validatePassword(String password);

    int validateEmail(String email);

    boolean isValidEmail(CharSequence target);

    void login(String email, String password);
}
