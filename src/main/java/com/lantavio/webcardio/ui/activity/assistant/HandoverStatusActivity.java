/*
 * Displays the patch state after handover: each time the screen resumes it asks
 * HandoverPresenterImpl for the patch status, and the presenter reports back through
 * showHandoverSuccess or showHandoverError. These set the status text to running or disconnected.
 * The back key is ignored, so this screen cannot be left that way.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.presenter.HandoverPresenter;
import com.lantavio.webcardio.presenter.impl.HandoverPresenterImpl;
import com.lantavio.webcardio.ui.activity.BaseActivity;
import com.lantavio.webcardio.view.HandoverView;

/**
 * Handover status screen. Shows each patch status the presenter reports after the handover.
 */
public class HandoverStatusActivity extends BaseActivity implements HandoverView {

    private static final String TAG = HandoverStatusActivity.class.getSimpleName();
    private HandoverPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_handover_status);
        presenter = new HandoverPresenterImpl();
        presenter.setView(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Asking again on every resume refreshes the status whenever the screen comes back.
        presenter.getPatchStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final Context getContext() {
        // The presenter gets the application context, not the activity itself.
        return getApplicationContext();
    }

    @Override
    public final void hideLoading() {
    }

    /**
     * Empty override, so back presses are swallowed.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    public final void showHandoverSuccess() {
        Log.info(TAG, "Patch is running");
        ((TextView) findViewById(R.id.handover_status)).setText(R.string.handover_patch_running);
    }

    @Override
    public final void showHandoverError() {
        Log.info(TAG, "Patch is disconnected");
        ((TextView) findViewById(R.id.handover_status)).setText(R.string.handover_patch_disconnected);
    }
}
