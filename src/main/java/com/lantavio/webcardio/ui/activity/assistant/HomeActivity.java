/*
 * Home screen that shows an automated-mode or a manual-mode message based on a stored preference
 * and offers two ways forward. The start button stores "is_guided_procedure" as false and opens
 * PatientInfoActivity. The guided-procedure menu item stores it as true and opens
 * InstructionActivity. Both paths write the flag before navigating, so the preference holds
 * whichever entry point was used last.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.ui.activity.BaseActivity;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "HomeActivity";

    private TextView modeTextView;
    private Button startProcedureButton;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the layout inflation.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.activity_home );
        // The toolbar field is not declared in this class. Its title is blanked before
        // setupToolbar so no title text shows, and the null check covers a layout without that id.
        toolbar = (Toolbar) findViewById( R.id.toolbar );
        if ( toolbar != null ) {
            toolbar.setTitle( "" );
        }
        setupToolbar();

        modeTextView = (TextView) findViewById( R.id.mode_text_view );
        startProcedureButton = (Button) findViewById( R.id.start_procedure_button );
        startProcedureButton.setOnClickListener( this );

        // A missing preference reads as false, so until the flag is stored the manual-mode message
        // is shown.
        boolean isAutomaticModeSupported = PreferencesManager.getBoolean( this, "is_automatic_mode_supported", false );
        if ( isAutomaticModeSupported ) {
            modeTextView.setText( R.string.automated_mode_message );
        } else {
            modeTextView.setText( R.string.manual_mode_message );
        }

    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.menu_patient_info, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == R.id.menu_guided_procedure ) {
            PreferencesManager.putBoolean( this, "is_guided_procedure", true );
            Intent mIntent = new Intent( this, InstructionActivity.class );
            // SINGLE_TOP reuses an InstructionActivity already at the top of the task instead of
            // stacking a second copy.
            mIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

            // The guided flow always starts at skin preparation.
            mIntent.putExtra( "instruction_id", InstructionActivity.InstructionId.SKIN_PREPARATION );


            startActivity( mIntent );
        }
        // The superclass result is returned here even when the guided item was handled above.
        return super.onOptionsItemSelected( item );
    }

    /**
     * Button OnClick.
     */
    @Override
    public void onClick( View view ) {
        if ( view.getId() == R.id.start_procedure_button ) {
            PreferencesManager.putBoolean( this, "is_guided_procedure", false );
            Intent intent = new Intent( this, PatientInfoActivity.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            startActivity( intent );
            overridePendingTransition( R.anim.left_right_in, R.anim.left_right_out );

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, not only on first creation, so the permission flow is entered
        // again each time the screen returns to the foreground.
        super.launchPermissionDispatcher();

    }


}
