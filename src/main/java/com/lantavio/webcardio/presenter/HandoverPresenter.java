package com.lantavio.webcardio.presenter;

/**
 * Presenter of the handover status screen (HandoverStatusActivity).
 */
public interface HandoverPresenter {
    void setView(Object view);

    void sendRestartMessage();

    void getPatchStatus();
}
