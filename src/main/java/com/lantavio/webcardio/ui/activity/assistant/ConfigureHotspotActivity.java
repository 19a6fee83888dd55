/*
 * The patch id is read once in onCreate and kept in a field, so the shown network name, the copied
 * text and the id passed to PatchConnectActivity all come from the same value. onClick dispatches
 * on the view id. Copy puts the network name on the clipboard. Next first notifies
 * WebcardioService, then starts the connection screen.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.PatchUtils;
import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.service.WebcardioService;
import com.lantavio.webcardio.ui.activity.BaseActivity;

/**
 * Guided-procedure step for phones that cannot start the hotspot themselves: shows the network
 * name and password the patch expects (the screen form of DialogHelper.showEnableHotspotDialog).
 * Next tells the service the hotspot is configured and goes on to the patch connection.
 */
public class ConfigureHotspotActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read in onCreate with null as the default, and passed on unchanged to PatchUtils and to the
     * next screen.
     */
    private String patchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure_hotspot_dialog);
        setTitle(R.string.configure_hotspot_title);

        patchId = PreferencesManager.getString(this, "patch_id", null);
        ((TextView) findViewById(R.id.networkName)).setText(PatchUtils.appendApSuffix(this, patchId));
        ((TextView) findViewById(R.id.password)).setText(PatchUtils.getApPassword(this, patchId));
        findViewById(R.id.copy_text_view).setOnClickListener(this);
        findViewById(R.id.next_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.copy_text_view) {
            // The name is rebuilt from the stored id rather than read back from the TextView.
            String ssid = PatchUtils.appendApSuffix(this, patchId);
            Utils.copyToClipboard(this, ssid, ssid);
        } else if (view.getId() == R.id.next_button) {
            // The service is told the hotspot is configured before the next screen starts.
            WebcardioService.onHotspotConfigured(this);
            Intent intent = new Intent(this, PatchConnectActivity.class);
            intent.putExtra("patch_id", patchId);
            // FLAG_ACTIVITY_SINGLE_TOP reuses PatchConnectActivity if it is already on top of the
            // task, delivering this intent to it instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.left_right_in, R.anim.left_right_out);
        }
    }
}
