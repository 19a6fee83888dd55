/*
 * Validates login input and runs the login request. The two validators return a string resource id
 * for the first problem they find, or 0 when the input is valid. login hands the credentials to
 * LoginInteractorImpl; on success it stores the user and hospital details in preferences and tells
 * the view, and on error it shows the message and hides the loading state.
 */
package com.lantavio.webcardio.presenter.impl;

import android.text.TextUtils;
import android.util.Patterns;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.domain.interactor.LoginInteractor;
import com.lantavio.webcardio.domain.interactor.interactorimpl.LoginInteractorImpl;
import com.lantavio.webcardio.domain.interactor.model.network.login.LoginResponseData;
import com.lantavio.webcardio.presenter.LoginPresenter;
import com.lantavio.webcardio.view.LoginView;

public class LoginPresenterImpl implements LoginPresenter {

    private LoginView loginView;

    @Override
    public void setView(Object view) {
        this.loginView = (LoginView) view;
    }

    @Override
    public int validatePassword(String password) {
        // Trimming applies only to the emptiness check, so the length check still counts spaces: "
        // abc   " passes at 8 characters, and a null argument throws.
        if (TextUtils.isEmpty(password.trim())) {
            return R.string.msg_password_empty;
        }
        if (password.length() < 8) {
            return R.string.msg_password_not_min;
        }
        return 0;
    }

    @Override
    public int validateEmail(String email) {
        if (TextUtils.isEmpty(email.trim())) {
            return R.string.msg_email_empty;
        }
        if (!isValidEmail(email)) {
            return R.string.msg_email_invalid;
        }
        return 0;
    }

    @Override
    public boolean isValidEmail(CharSequence target) {
        // The whole string must match the platform's EMAIL_ADDRESS pattern, and null is rejected
        // before matching.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void login(final String email, String password) {
        new LoginInteractorImpl().execute(email, password, new LoginInteractor.ResponseCallback() {
            @Override
            public final void onSuccess(LoginResponseData responseData) {
                // Every preference is written before showLoginSuccess, so the values are already
                // stored when the view reacts.
                PreferencesManager.putLong(loginView.getContext(), "expire", responseData.expireTime);
                PreferencesManager.putString(loginView.getContext(), "user_email", email);
                PreferencesManager.putString(loginView.getContext(), "user_name", responseData.name);
                PreferencesManager.putString(loginView.getContext(), "hospital_id", responseData.hospitalId);
                PreferencesManager.putString(loginView.getContext(), "staff_id", responseData.staffId);
                loginView.showLoginSuccess();
            }

            @Override
            public final void onError(int id) {
                // The id is a string resource id, and only this error path hides the loading
                // state.
                loginView.showErrorMessage(loginView.getContext().getString(id));
                loginView.hideLoading();
            }
        });
    }

}
