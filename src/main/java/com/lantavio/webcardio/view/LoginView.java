/*
 * Screen contract that reports login success, or an error that carries message text.
 */
package com.lantavio.webcardio.view;

public interface LoginView extends BaseDataView {
    void showLoginSuccess();

    void showErrorMessage(String errorMessage);
}
