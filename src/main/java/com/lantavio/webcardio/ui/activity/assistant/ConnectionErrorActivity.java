package com.lantavio.webcardio.ui.activity.assistant;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.ui.activity.BaseActivity;
import com.lantavio.webcardio.ui.widgets.CheckMarkView;

/**
 * Result screen of the patch connection. Opened with the extra "request_code": 1002 shows that the
 * patch is connected and returns 2000; 1001 reports that no connection came in time and returns
 * 2001, after which the caller waits again. Back returns the same result as the button, so the
 * caller never waits without a timer.
 */
public class ConnectionErrorActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_error);
        setTitle(R.string.connect_device);

        CheckMarkView checkMarkView = (CheckMarkView) findViewById(R.id.check_mark_view);
        TextView messageView = (TextView) findViewById(R.id.connection_message_text_view);
        Button actionButton = (Button) findViewById(R.id.connection_action_button);
        actionButton.setOnClickListener(this);

        if (getIntent().getIntExtra("request_code", 1001) == 1002) {
            messageView.setText(R.string.msg_patch_connect_success);
            actionButton.setText(R.string.lbl_continue);
            checkMarkView.setChecked(true);
            setResult(2000);
        } else {
            messageView.setText(R.string.msg_patch_connect_timeout);
            actionButton.setText(R.string.lbl_keep_waiting);
            checkMarkView.setVisibility(View.GONE);
            setResult(2001);
        }
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
