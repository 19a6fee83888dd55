/*
 * Runs the screen that waits for a patch connection and routes the user onward. onCreate makes
 * this activity the presenter's view. It then either starts a fresh connection or, when the system
 * recreated the activity, only reschedules the background job. A countdown timer and the results
 * from the error, instruction and ECG plotting screens all return through onActivityResult, which
 * chooses the next screen. A connection callback on the FindPatchConnection singleton keeps the
 * last broadcast packet for the plotting screen. That callback is registered in onCreate and
 * onResume and unregistered in onSaveInstanceState and onDestroy.
 */
package com.lantavio.webcardio.ui.activity.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.ui.dialog.DialogHelper;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogglyLog;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.patch.FindPatchConnection;
import com.lantavio.webcardio.presenter.PatchConnectPresenter;
import com.lantavio.webcardio.presenter.impl.PatchConnectPresenterImpl;
import com.lantavio.webcardio.service.JobScheduleUtils;
import com.lantavio.webcardio.service.WebcardioService;
import com.lantavio.webcardio.ui.activity.BaseActivity;
import com.lantavio.webcardio.ui.activity.PatchStatusActivity;
import com.lantavio.webcardio.utils.Utils;
import com.lantavio.webcardio.view.PatchConnectView;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;

/**
 * Class used for connecting to the patch. After
 * successfully connecting to the patch, ECGPlottingActivity is
 * launched.
 */
public class PatchConnectActivity extends BaseActivity implements PatchConnectView {
	private static final String TAG = "PatchConnectActivity";
	private PatchConnectPresenter presenter;
	private TextView countDownTextView;
	private TextView statusMessageView;
	private ProgressBar progressBar;
	private ImageView statusIcon;
	private Button cancelButton;
	private CountDownTimer countDownTimer;
	/**
	 * Last packet delivered by the connection callback; it stays null until a packet arrives, and
	 * openEcgPlotting then starts the plot screen without the extra.
	 */
	BroadcastData broadcastData;
	// This Boolean flag is used to handle the Activity restart if the OS has killed the activity due to memory issues.
	private boolean isForceStopped;
	/**
	 * Created only on the fresh-start path of onCreate; after recreation it stays null, so
	 * onResume registers nothing.
	 */
	private FindPatchConnection.IConnectionCallBack connectionCallBack;

	/**
	 * Posted with a 15000 ms delay by handlePatchOff and removed in onDestroy, so a destroyed
	 * activity does not navigate afterwards.
	 */
	private Runnable patchRegistrationRunnable = new Runnable() {
		@Override
		public void run() {
			navigateToRegistration();
		}
	};

	private AlertDialog dialog;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved state exists only when the system recreates the activity, and
		// onSaveInstanceState always writes true, so a recreated instance skips the connect call
		// below.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("is_force_stopped")) {
				isForceStopped = savedInstanceState.getBoolean("is_force_stopped");
			}
			Log.debug(TAG, "IS_PATCH_CONNECT_ACTIVITY_FORCE_STOPPED:  " + isForceStopped);
		}

		setContentView(R.layout.activity_patch_connect);
		setTitle(R.string.connect_device);

		presenter = new PatchConnectPresenterImpl();
		presenter.setView(this);
		statusMessageView = (TextView) findViewById(R.id.tv_status_message);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		statusIcon = (ImageView) findViewById(R.id.iv_status_icon);
		progressBar = (ProgressBar) findViewById(R.id.pb_connecting);
		countDownTextView = (TextView) findViewById(R.id.count_down_text_view);
		countDownTextView.setVisibility(View.INVISIBLE);
		Utils.tintProgressBar(this, progressBar);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.lantavio.webcardio.common.utils.Utils.handleViewClick(v);
				showRestartDialog();
			}
		});
		WebcardioLoggly.logEvent("Screen", "Patch Connection Screen");

		// On recreation the connection is not restarted here; the background service is
		// rescheduled through the job scheduler only when it is not already running.
		if (isForceStopped) {
			Log.debug(TAG, "Handling Activity restart");
			if (!com.lantavio.webcardio.common.utils.Utils.isServiceRunning(WebcardioService.class, this)) {
				JobScheduleUtils.scheduleJob(this);
			}
		} else {

			connectionCallBack = new FindPatchConnection.IConnectionCallBack() {
				@Override
				public boolean onPacketReceived(BroadcastData broadcastData) {
					PatchConnectActivity.this.broadcastData = broadcastData;
					LogglyLog.Builder builder = new LogglyLog.Builder().withField("Broadcast", broadcastData);
					builder.serialize = true;
					WebcardioLoggly.log(builder.build());
					return true;
				}

				@Override
				public boolean onError(String message) {
					return false;
				}

				@Override
				public boolean onTimeout() {
					return false;
				}
			};
			// The same callback is removed in both onSaveInstanceState and onDestroy, and
			// re-added in onResume.
			FindPatchConnection.getInstance().registerCallback(connectionCallBack);
			presenter.startDeviceConnect(presenter.getDeviceId());
		}


		// With a nonzero connected tech type, on both fresh and recreated starts, this shows a
		// 60000 ms countdown, the spinner and a connecting message that ends with the device id.
		if (AppUtils.getConnectedTechType(this) != 0) {
			startCountDown(60000L);
			showProgress();
			statusIcon.setVisibility(View.INVISIBLE);
			statusMessageView.setText(String.format("%s %s", getString(R.string.msg_connecting_to_device), presenter.getDeviceId()));
		}
	}

	/**
	 * Confirming goes through navigateToRegistration, which also cancels the connection. Declining
	 * dismisses the dialog held in the field, which is why the helper's return value is stored.
	 */
	private void showRestartDialog() {
		dialog = DialogHelper.showConfirmationDialog(this,
				getString(R.string.msg_warnging_restart),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WebcardioLoggly.logEvent("Replace_Patch_Confirmed", "Clicked from Patch Connection Screen");
						navigateToRegistration();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PatchConnectActivity.this.dialog.dismiss();
						PatchConnectActivity.this.dialog.cancel();
					}
				});
	}

	/**
	 * Outside recovery mode, asks the presenter to turn the patch off and hides Cancel. It then
	 * moves to registration after 15000 ms through the posted runnable. In recovery mode it moves
	 * there at once.
	 */
	private void handlePatchOff() {
		if (!PreferencesManager.getBoolean(PatchConnectActivity.this, "is_recovery_mode")) {
			presenter.turnOffPatch();
			showProgress();
			cancelButton.setVisibility(View.GONE);
			statusMessageView.setText(String.format("%s %s", getString(R.string.msg_turn_off_patch), presenter.getDeviceId()));
			handler.postDelayed(patchRegistrationRunnable, 15000L);
		} else {
			navigateToRegistration();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Re-adds the callback that onSaveInstanceState removed when this activity went to the
		// background and survived, unless a result has just finished it. Adding it again keeps a
		// single entry.
		if (connectionCallBack != null && !isFinishing()) {
			FindPatchConnection.getInstance().registerCallback(connectionCallBack);
		}
	}

	/**
	 * Asks the user to confirm restarting the patch registration.
	 */
	@Override
	public void onBackPressed() {

		showRestartDialog();
	}

	/*
    *
    * Launches ecg plotting here
    * */
	private void openEcgPlotting() {
		// Uses request code 1000. Result 2005 reopens this screen, RESULT_OK runs the cleanup and
		// opens patch status, and RESULT_CANCELED leads to registration or patch-off.
		Intent intent = new Intent(PatchConnectActivity.this, ECGPlottingActivity.class);

		if (broadcastData != null) {
			intent.putExtra("extra_broadcast_data", broadcastData);
		}
		startActivityForResult(intent, 1000);
		overridePendingTransition(R.anim.left_right_in, R.anim.left_right_out);
	}

	private void openInstruction() {

		// Uses request code 1003. Result 2003 opens plotting, 2002 reopens these instructions, and
		// 2004 takes the same registration-or-patch-off branch as a cancelled plot.
		Intent intent = new Intent(PatchConnectActivity.this, InstructionActivity.class);
		intent.putExtra("instruction_id", InstructionActivity.InstructionId.APPLY_PATCH);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 1003);
		overridePendingTransition(R.anim.left_right_in, R.anim.left_right_out);

	}


	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideLoading() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public Context getContext() {
		return this.getApplicationContext();
	}

	@Override
	public void showConnectSuccess() {
		// Stops the countdown and spinner, then opens ConnectionErrorActivity with request code
		// 1002, also passed as the "request_code" extra. A 2000 result from it leads to
		// openInstruction.
		stopCountDown();
		hideLoading();
		Intent intent = new Intent(this, ConnectionErrorActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("request_code", 1002);
		startActivityForResult(intent, 1002);

	}

	/**
	 * On failure in connecting to the patch, goes back to the patch registration.
	 */
	@Override
	public void showConnectError() {
		navigateToRegistration();
	}

	/**
	 * Cancels the connection and opens the patch registration screen.
	 */
	void navigateToRegistration() {
		// The connection is cancelled before the switch. CLEAR_TOP removes screens above an
		// existing registration activity, and finish drops this one, so Back does not return here.
		Intent intent = new Intent(this, PatchRegistrationActivity.class);
		intent.putExtra("patch_id", presenter.getDeviceId());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		presenter.cancelConnection();
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.right_left_in, R.anim.right_left_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routing depends on the pair of request and result codes. A pair that matches no branch
		// changes nothing here before the super call.
		if (requestCode == 1000) {
			if (resultCode == 2005) {
				Log.debug(TAG, "HANDLED_ECG_VIEW_RECREATION");
				openEcgPlotting();
			} else if (resultCode == Activity.RESULT_OK) {

				try {
					// First pass over Webcardio/Log on external storage: deletes its plain files
					// and the files one level inside each subfolder, leaving the subfolders. Any
					// exception is caught and logged, so the later passes still run.
					File folder = new File(Environment.getExternalStorageDirectory() + "/Webcardio/Log");
					boolean success;
					if (folder.isDirectory()) {
						File[] children = folder.listFiles();
						if (children != null) {
							if (children.length > 0) {
								for (File file : children) {
									if (file != null && file.isDirectory()) {
										if (file.exists()) {
											File inner_files[] = file
													.listFiles();
											for (File innerFile : inner_files) {
												if (innerFile != null) {
													if (innerFile.exists()) {
														success = innerFile.delete();
														Log.debug(TAG, "Deleted : " +
																innerFile.getAbsolutePath() + " , " + success);
													}
												}
											}
										}
									} else {
										if (file != null) {
											if (file.exists()) {
												success = file.delete();
												Log.debug(TAG, "Deleted : " + file.getAbsolutePath() + " , " + success);
											}
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					Log.debug("CLEAR_FOLDER", "" + e.getMessage());
				}

				// Second pass deletes only top-level files whose name contains "EcgData_"; it
				// leaves directories alone.
				File folder = new File(Environment.getExternalStorageDirectory() + "/Webcardio");
				boolean success;
				if (folder.isDirectory()) {
					File[] children = folder.listFiles();
					if (children != null) {
						if (children.length > 0) {
							for (File file : children) {
								if (file != null && !file.isDirectory()) {
									if (file.getName().contains("EcgData_")) {
										success = file.delete();
										Log.debug(TAG, "Deleted : " + file.getAbsolutePath() + " , " + success);
									}
								}
							}
						}
					}
				}

				// Third pass deletes the plain files directly inside CompressedFolder.
				folder = new File(Environment.getExternalStorageDirectory() + "/Webcardio/CompressedFolder");
				if (folder.isDirectory()) {
					File[] children = folder.listFiles();
					if (children != null) {
						if (children.length > 0) {
							for (File file : children) {
								if (file != null && !file.isDirectory()) {
									success = file.delete();
									Log.debug(TAG, "Deleted : " + file.getAbsolutePath() + " , " + success);
								}
							}
						}
					}
				}

				// Records that the procedure has started and logs the Play services status code.
				// It then opens PatchStatusActivity in a new, cleared task, which removes this
				// screen and the ones before it.
				PreferencesManager.putBoolean(this, "procedure_started", true);
				int isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
				Log.debug(TAG, "isGooglePlayServicesAvailable :" + isGooglePlayServicesAvailable);
				WebcardioLoggly.logEvent("Google_Play_Service_Status", isGooglePlayServicesAvailable);
				Intent intent = new Intent(PatchConnectActivity.this, PatchStatusActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.left_right_in, R.anim.left_right_out);
				finish();
			} else if (resultCode == Activity.RESULT_CANCELED) {

				if (AppUtils.getConnectedTechType(this) != 0) {   // User abruptly closing app from Ecg Waveform
					navigateToRegistration();
				} else {
					handlePatchOff();
				}
			}

		} else if (requestCode == 1003
				&& resultCode == 2003) {

			openEcgPlotting();

		} else if (requestCode == 1003
				&& resultCode == 2002) {
			openInstruction();

		} else if (requestCode == 1003
				&& resultCode == 2004) {

			if (AppUtils.getConnectedTechType(this) != 0) {   // User abruptly closing app from Ecg Waveform
				navigateToRegistration();
			} else {
				handlePatchOff();
			}
		} else if (requestCode == 1001 && resultCode == 2001) {
			// A 2001 result from the timeout screen restarts the countdown with 120000 ms, twice
			// the first 60000 ms wait.
			startCountDown(120000L);
		} else if (requestCode == 1002 && resultCode == 2000) {

			openInstruction();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Unregisters before the state is saved. The stored true flag is what sends a recreated
		// instance down the restart path.
		FindPatchConnection.getInstance().unregisterCallback(connectionCallBack);
		outState.putBoolean("is_force_stopped", true);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		Log.debug(TAG, "On destroy is called");
		// Removes the pending registration runnable, cancels the timer and unregisters the
		// callback, so no delayed work reaches a destroyed activity.
		handler.removeCallbacks(patchRegistrationRunnable);
		stopCountDown();
		FindPatchConnection.getInstance().unregisterCallback(connectionCallBack);
		super.onDestroy();
	}

	private void startCountDown(long time) {
		countDownTextView.setVisibility(View.VISIBLE);
		// Ticks every 1000 ms and shows the whole seconds left; for example, 45300 ms displays 45.
		// On finishing, it opens ConnectionErrorActivity with request code 1001 and hides the
		// counter.
		countDownTimer = new CountDownTimer(time, 1000L) {
			public void onTick(long millisUntilFinished) {
				countDownTextView.setText(String.valueOf(millisUntilFinished / 1000));
			}

			public void onFinish() {

				Intent intent = new Intent(PatchConnectActivity.this, ConnectionErrorActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("request_code", 1001);
				startActivityForResult(intent, 1001);
				countDownTextView.setVisibility(View.INVISIBLE);
			}
		};
		countDownTimer.start();
	}

	private void stopCountDown() {
		// The timer is null if startCountDown never ran, for example when the tech type was 0 in
		// onCreate.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTextView.setVisibility(View.INVISIBLE);

	}
}
