/*
 * Shows one step of the guided patch procedure, chosen by the "instruction_id" extra, with its own
 * title, text and image: skin preparation, turning on the patch, or applying it. Next moves
 * forward: the first two steps open PatientInfoActivity or PatchConnectActivity, and the apply
 * step returns result 2003 to its caller. On the apply step, the activity passes
 * connectionResultReceiver to WebcardioService and arms a three-minute timeout. Connection reports
 * then toggle the status text and the next button, and the timeout opens ConnectionErrorActivity.
 * The handler, the timeout runnable and the next button's visibility are the state shared by the
 * receiver, the timer and onActivityResult.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.ui.dialog.DialogHelper;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.service.WebcardioService;
import com.lantavio.webcardio.ui.activity.BaseActivity;

/**
 * Instruction Activity, this screen shows the guided procedure instruction steps.
 */

public class InstructionActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "InstructionActivity";

    private ImageView imageView;
    private TextView textView;
    private Button nextButton;
    private Button replacePatchButton;

    /**
     * Holds one of the InstructionId values. It is read once in onCreate, and onClick and
     * onBackPressed branch on it.
     */
    private int instructionId;
    /**
     * Becomes true only when the activity is rebuilt from a saved bundle, because
     * onSaveInstanceState always stores true.
     */
    private boolean isForceStopped = false;

    /**
     * Every post and removal of connectionTimeoutRunnable goes through this one handler, so
     * removeCallbacks can find the pending timeout.
     */
    private Handler handler = new Handler();

    /**
     * Fires after 3 * 60 * 1000 = 180000 ms if nothing cancels it, and opens
     * ConnectionErrorActivity for result with request code 1001. onActivityResult re-arms the
     * timer when that screen returns 2001.
     */
    private Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            //If there is no change of connection status for the last three minute then launch the error activity...

            Intent intent = new Intent( InstructionActivity.this, ConnectionErrorActivity.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtra( "request_code", 1001 );
            startActivityForResult( intent, 1001 );
        }

    };

    /**
     * Treats resultCode 0 as connected and any other code as disconnected. The next button's
     * visibility marks the state last shown, so a repeated report of the same state only makes the
     * status text visible.
     */
    private ResultReceiver connectionResultReceiver = new ResultReceiver( new Handler() ) {
        @Override
        protected void onReceiveResult( int resultCode, Bundle resultData ) {
            Log.d( TAG, "On Result Received.... " + resultCode );
            if ( resultCode == 0 ) {
                if ( !nextButton.isShown() ) {
                    // The pending timeout is cancelled first, so the timer's error screen is not
                    // also opened.
                    handler.removeCallbacks( connectionTimeoutRunnable );
                    Intent intent = new Intent( InstructionActivity.this, ConnectionErrorActivity.class );
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    intent.putExtra( "request_code", 1002 );
                    // On connect, the activity opens ConnectionErrorActivity with request code
                    // 1002, then updates the status text and shows the next button beneath it.
                    startActivityForResult( intent, 1002 );

                    textView.setText( R.string.connected_message );
                    textView.setTextColor( getResources().getColor( R.color.dark_green ) );
                    nextButton.setVisibility( View.VISIBLE );
                }
            } else {
                if ( nextButton.isShown() ) {
                    textView.setText( R.string.disconnected_message );
                    textView.setTextColor( Color.RED );
                    nextButton.setVisibility( View.INVISIBLE );
                    // Losing the connection hides next and starts a fresh timeout. For example, a
                    // disconnect at t = 0 with no reconnect opens the error screen at t = 180000
                    // ms.
                    handler.postDelayed( connectionTimeoutRunnable, 3 * 60 * 1000 );
                }
            }
            textView.setVisibility( View.VISIBLE );
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_instructions );


        // A missing extra falls back to SKIN_PREPARATION, so an intent without it shows step 1.
        instructionId = getIntent().getIntExtra( IntentExtra.INSTRUCTION_ID, InstructionId.SKIN_PREPARATION );

        // containsKey keeps the field's false default when a saved bundle lacks the flag.
        if ( savedInstanceState != null && savedInstanceState.containsKey( "is_force_stopped" ) ) {
            isForceStopped = savedInstanceState.getBoolean( "is_force_stopped" );

            com.lantavio.webcardio.logger.Log.debug( TAG, "INSTRUCTION_ACTIVITY_FORCE_STOPPED: " + isForceStopped );

        }

        // A rebuilt apply-patch screen is not restored. It returns 2002 to the caller and finishes
        // at once, without binding views, registering the receiver or arming the timer.
        if ( isForceStopped && instructionId == InstructionId.APPLY_PATCH ) {
            setResult( 2002 );
            finish();
        } else {
            imageView = (ImageView) findViewById( R.id.instruction_image_view );
            textView = (TextView) findViewById( R.id.instruction_text_view );
            nextButton = (Button) findViewById( R.id.next_button );

            nextButton.setOnClickListener( this );

            textView.setTextColor( Color.BLACK );

            switch ( instructionId ) {
                case InstructionId.SKIN_PREPARATION:
                    setTitle( getString( R.string.skin_preparation_title ) );
                    textView.setText( R.string.skin_preparation_message );
                    Glide.with( this ).load( R.drawable.prep ).into( imageView );
                    // The hint dialog is posted 300 ms later on a separate handler rather than
                    // shown directly inside onCreate.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            com.lantavio.webcardio.ui.dialog.DialogHelper.showAlertDialog(InstructionActivity.this, getString(R.string.app_name), getString(R.string.follow_onscreen_instruction), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }, 300);
                    break;

                case InstructionId.TURN_ON_PATCH:
                    setTitle( getString( R.string.turn_on_patch_title ) );
                    textView.setText( R.string.turn_on_patch_message );
                    Glide.with( this ).load( R.drawable.turn_on ).into( imageView );

                    // The replace button is looked up and wired only on this step, so a
                    // replace_patch_button click can reach onClick only here.
                    replacePatchButton = (Button) findViewById( R.id.replace_patch_button );
                    replacePatchButton.setOnClickListener( this );
                    replacePatchButton.setVisibility( View.VISIBLE );
                    break;

                case InstructionId.APPLY_PATCH:
                    setTitle( getString( R.string.apply_patch_title ) );

                    // The status text and next button stay hidden until the first connection
                    // report, and next appears only once resultCode 0 arrives.
                    textView.setVisibility( View.INVISIBLE );
                    nextButton.setVisibility( View.INVISIBLE );
                    Glide.with( this ).load( R.drawable.apply ).into( imageView );

                    // Passes connectionResultReceiver to the service so connection reports come
                    // back into this activity, then arms the first three-minute timeout.
                    WebcardioService.startNotification( this, true, connectionResultReceiver );
                    handler.postDelayed( connectionTimeoutRunnable, 3 * 60 * 1000 );
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Button OnClick.
     */
    @Override
    public void onClick( View view ) {
        // intent stays null for the apply step and for the replace button, so the shared start
        // block at the end runs only for the first two steps.
        Intent intent = null;

        if ( view.getId() == R.id.next_button ) {
            switch ( instructionId ) {
                case InstructionId.SKIN_PREPARATION:
                    intent = new Intent( this, PatientInfoActivity.class );
                    break;

                case InstructionId.TURN_ON_PATCH:

                    intent = new Intent( this, PatchConnectActivity.class );
                    Bundle bundle = new Bundle();
                    // patch_id is copied from preferences into the extras, with null as the
                    // default when no id is stored.
                    bundle.putString( "patch_id", PreferencesManager.getString( this, "patch_id", null ) );
                    intent.putExtras( bundle );
                    break;

                case InstructionId.APPLY_PATCH:
                    // The apply step ends the procedure by returning 2003 to the caller instead of
                    // starting another screen.
                    setResult( 2003 );
                    finish();
                    break;
            }
        } else if ( view.getId() == R.id.replace_patch_button ) {
            // The dialog is kept in the dialog field because the negative listener dismisses it
            // through that field. Confirming logs the event, opens PatchRegistrationActivity with
            // the stored patch id and finishes this step.
            dialog = DialogHelper.showConfirmationDialog( this, getString( R.string.msg_warnging_restart ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int i ) {
                    WebcardioLoggly.logEvent( "Replace_Patch_Confirmed", "Clicked from Instruction Screen" );

                    Intent intent = new Intent( InstructionActivity.this, PatchRegistrationActivity.class );
                    intent.putExtra( "patch_id", PreferencesManager.getString( InstructionActivity.this, "patch_id", null ) );
                    // CLEAR_TOP removes any activities above an existing PatchRegistrationActivity
                    // in the task instead of adding another copy on top.
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    startActivity( intent );
                    finish();
                    overridePendingTransition( R.anim.right_left_in, R.anim.right_left_out );
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int i ) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            } );
        }
        if ( intent != null ) {
            // SINGLE_TOP and the left-to-right transition apply to both forward moves.
            intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            startActivity( intent );
            overridePendingTransition( R.anim.left_right_in, R.anim.left_right_out );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        super.launchPermissionDispatcher();

    }

    @Override
    protected void onSaveInstanceState( Bundle savedInstance ) {
        // The flag is written unconditionally, so any recreation from this bundle is read as a
        // forced stop in onCreate, whether it follows a configuration change or a process restart.
        savedInstance.putBoolean( "is_force_stopped", true );
        super.onSaveInstanceState( savedInstance );
    }

    @Override
    public void onBackPressed() {

        // On the apply step, back asks for confirmation first. Confirming returns 2004 and
        // finishes, cancelling only dismisses the dialog, and the other steps use the default back
        // behaviour.
        if ( instructionId == InstructionId.APPLY_PATCH ) {
            dialog = DialogHelper.showConfirmationDialog( this, getString( R.string.msg_warnging_restart ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int i ) {
                    WebcardioLoggly.logEvent( "Replace_Patch_Confirmed", "Clicked from Instruction Screen onBackPressed" );

                    setResult( 2004 );
                    finish();
                    overridePendingTransition( R.anim.right_left_in, R.anim.right_left_out );
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int i ) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            } );
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops Glide's in-memory image cache and any pending timeout, so the runnable cannot open
        // the error screen after this activity is gone.
        Glide.get( this ).clearMemory();
        handler.removeCallbacks( connectionTimeoutRunnable );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Only a return from the timeout's error screen (request 1001) with result 2001 re-arms
        // the three-minute timer; any other pair leaves it off.
        if ( requestCode == 1001 && resultCode == 2001 ) {
            handler.postDelayed( connectionTimeoutRunnable, 3 * 60 * 1000 );
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    //-----------------------------------------------------------------------------------------------

    /**
     * Instruction id.
     */
    public class InstructionId {
        /**
         * These are the step ids carried in the "instruction_id" extra, and HomeActivity starts
         * the flow with SKIN_PREPARATION.
         */
        public static final int SKIN_PREPARATION = 1;
        public static final int TURN_ON_PATCH = 2;
        public static final int APPLY_PATCH = 3;
    }

    /**
     * Intent extra.
     */
    public class IntentExtra {
        public static final String INSTRUCTION_ID = "instruction_id";
    }

    //-----------------------------------------------------------------------------------------------

    AlertDialog dialog;
}
