/*
 * Replaces the process-wide default uncaught exception handler with one that writes a timestamped
 * stack trace to the log and to the CRASH_LOG preference, then ends the process. install wires
 * this up once and also logs and clears any crash report left from the previous run. A lifecycle
 * listener tracks the latest created activity and whether it is resumed. Only then is a
 * non-cancellable dialog shown, and the process is killed when its Close button is pressed. If
 * building or showing the report throws, the handler saved at install time takes over.
 */
package com.lantavio.webcardio.common;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.lantavio.webcardio.logger.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class WebCardioExceptionHandler implements Thread.UncaughtExceptionHandler {
  private static final String TAG = WebCardioExceptionHandler.class.getSimpleName();

  private static Thread.UncaughtExceptionHandler defaultHandler;
  private static WebCardioExceptionHandler instance;
  private static Application application;
  private ActivityLifeCycleHandler lifeCycleHandler;

  private WebCardioExceptionHandler() {
  }

  /**
   * Repeat calls do nothing because instance is set by the first call. With a null app the handler
   * is still installed but application stays null, so a later crash fails at the preference write
   * and falls through to the saved default handler.
   */
  public static void install(Application app) {
    if (instance == null) {
      instance = new WebCardioExceptionHandler();
      defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(instance);
      instance.lifeCycleHandler = new ActivityLifeCycleHandler();
      if (app != null) {
        WebCardioExceptionHandler.application = app;
        app.registerActivityLifecycleCallbacks(instance.lifeCycleHandler);
        // Reading with a null default makes a missing entry distinguishable; writing null
        // afterwards removes the key, so each report is logged only once.
        String crashLog = PreferencesManager.getString(application.getApplicationContext(), PreferencesManager.SharedPreferenceKeys.CRASH_LOG, null);
        if (!TextUtils.isEmpty(crashLog)) {
          Log.error(TAG, "Crash Details: " + crashLog);
          PreferencesManager.putString(app.getApplicationContext(), PreferencesManager.SharedPreferenceKeys.CRASH_LOG, null);
        }
      }
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable e) {

    try {
      StringBuilder crashReport = new StringBuilder();
      // StringWriter returns full stack trace with all the causes as a string.
      final StringWriter sw = new StringWriter();
      final PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);

      Date currentTime = new Date();
      crashReport.append("Error Reported on : ");
      crashReport.append(currentTime.toString());
      crashReport.append("\n\nStack trace: \n");
      crashReport.append(sw.toString());
      crashReport.append('\n');

      pw.close();

      Log.error(TAG, "Crash Report: " + crashReport.toString());

      final Activity activity = lifeCycleHandler.activity;

      // Stored so that install can log it on the next launch; apply queues the disk write
      // asynchronously.
      PreferencesManager.putString(application.getApplicationContext(), PreferencesManager.SharedPreferenceKeys.CRASH_LOG, crashReport.toString());

      if (activity != null && lifeCycleHandler.resumed) {
        // Show dialog only for first crash or only if App is in foreground.
        if (crashDialog == null || !crashDialog.isShowing()) {
          // The dialog needs a thread with a Looper, so a new thread prepares one and loops to
          // keep the dialog alive, while the crashing thread returns without killing the process.
          new Thread(new Runnable() {
            @Override
            public void run() {
              Looper.prepare(); //Add this for create a Looper event for this thread
              AlertDialog.Builder crashDialogBuilder = new AlertDialog.Builder(activity);
              crashDialogBuilder.create();
              crashDialogBuilder.setTitle(R.string.app_name);
              crashDialogBuilder.setCancelable(false);
              crashDialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  dialog.cancel();
                  crashDialog = null;
                  android.os.Process.killProcess(android.os.Process.myPid());
                }
              });
              crashDialogBuilder.setMessage(R.string.app_crash_dialog);
              crashDialog = crashDialogBuilder.create();
              crashDialog.show();
              Looper.loop();// Add this for looping the current Looper event for this thread
            }
          }).start();
        } else {
          // App is crashed again with dialog present so killing the app.
          android.os.Process.killProcess(android.os.Process.myPid());
        }
      } else {
        Log.error(TAG, "Application not in foreground: hence handling the exception");
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    } catch (Throwable t) {
      Log.error(TAG, "Custom Handler failed: hence handling the exception");
      t.printStackTrace();
      // The throwable passed on is the one raised inside this handler, not the original e.
      defaultHandler.uncaughtException(thread, t);
    }
  }

  /**
   * Shared between the crashing thread and the dialog thread; a dialog that is showing marks a
   * crash already being reported.
   */
  static AlertDialog crashDialog;

  /*
   * Tracks the most recently created activity and whether it is currently resumed.
   */
  private static class ActivityLifeCycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * True only between resume and pause or stop of the tracked activity; events for other
     * activities are ignored.
     */
    private boolean resumed;
    private Activity activity;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      // Each newly created activity replaces the tracked one before it resumes, without resetting
      // resumed.
      this.activity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
      if (this.activity == activity) {
        resumed = true;
      }
    }

    @Override
    public void onActivityPaused(Activity activity) {
      if (this.activity == activity) {
        resumed = false;
      }
    }

    @Override
    public void onActivityStopped(Activity activity) {
      if (this.activity == activity) {
        resumed = false;
      }
    }
  }
}
