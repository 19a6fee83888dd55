/*
 * Lets the user record a diary entry made of a date and time, one symptom and one activity, and
 * hands it to the presenter as a PatientDiary. The shared calendar field holds the chosen moment:
 * the time picker writes to it only after the presenter accepts the new time, the date picker
 * writes to it directly, and Record validates it again before building the entry. The selected
 * moment is stored in the entry as a string of epoch milliseconds. Each picker dialog is kept in a
 * field so a second tap while it is showing does not open another. The onDataInserted view
 * callback closes the progress dialog and finishes the screen.
 */
package com.lantavio.webcardio.ui.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lantavio.webcardio.R;
import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.presenter.PatientDiaryPresenter;
import com.lantavio.webcardio.presenter.impl.PatientDiaryPresenterImpl;
import com.lantavio.webcardio.ui.adapter.CaptionedImageAdapter;
import com.lantavio.webcardio.ui.dialog.DialogHelper;
import com.lantavio.webcardio.view.PatientDiaryView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds UI elements to record patient activity
 * <p/>
 */
public class PatientDiaryActivity extends BaseActivity implements View.OnClickListener, PatientDiaryView {

    private static final String TAG = PatientDiaryActivity.class.getSimpleName();
    /**
     * Starts at the moment the activity object is built and is the only source of the saved
     * timestamp; the pickers change only the fields they set, so every other field keeps its
     * earlier value.
     */
    final Calendar calendar = Calendar.getInstance();
    /**
     * Both formats are used only to show the chosen moment in the two text fields; they play no
     * part in the stored value.
     */
    SimpleDateFormat dateFormat;
    SimpleDateFormat timeFormat;
    PatientDiaryPresenter presenter;
    private EditText dateText;
    private EditText timeText;
    private TimePickerDialog timePickerDialog;
    private DatePickerDialog datePickerDialog;
    private Dialog progressDialog;
    private CaptionedImageAdapter symptomsAdapter;
    private CaptionedImageAdapter activitiesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holter_diary);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PatientDiaryActivity.super.onBackPressed();
            }
        });

        // Created once and reused. It is shown on Record and dismissed in onDataInserted and
        // onDestroy.
        progressDialog = DialogHelper.createProgressDialog(this);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Follows the device's 12/24-hour setting, so 14:30 shows as "14:30" in 24-hour mode and
        // as "02:30 PM" otherwise; the picker below is given the same setting.
        if (DateFormat.is24HourFormat(this)) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        // The presenter is wired to this view before any listener below can call validateTime or
        // insertPatientDiary.
        presenter = new PatientDiaryPresenterImpl();
        presenter.setView(this);

        // Pickers set only hour and minute, so without this the stored timestamp would keep the
        // seconds and milliseconds of the moment the screen opened.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        dateText = (EditText) findViewById(R.id.et_date);
        timeText = (EditText) findViewById(R.id.et_time);
        // The initial text comes from a fresh Date rather than from calendar; both are taken at
        // nearly the same instant, so they normally show the same minute.
        dateText.setText(dateFormat.format(new Date()));
        timeText.setText(timeFormat.format(new Date()));

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each opening, so it always starts at the calendar's
                // current hour and minute; the guard only blocks a second one while one is
                // showing.
                if (timePickerDialog == null || !timePickerDialog.isShowing()) {
                    timePickerDialog = new TimePickerDialog(PatientDiaryActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The candidate time is checked on a copy so a rejected choice leaves
                            // both calendar and the text field unchanged and only shows the toast.
                            Calendar c = (Calendar) calendar.clone();
                            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            c.set(Calendar.MINUTE, minute);
                            if (presenter.validateTime(c)) {
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);
                                timeText.setText(timeFormat.format(calendar.getTime()));
                            } else {
                                Toast.makeText(PatientDiaryActivity.this, R.string.invalid_diary_time, Toast.LENGTH_LONG).show();
                            }
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                            DateFormat.is24HourFormat(PatientDiaryActivity.this));
                    // Closing the picker in any way routes through dismissPickerDialogs.
                    timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dismissPickerDialogs();
                        }
                    });
                    timePickerDialog.show();
                }
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datePickerDialog == null || !datePickerDialog.isShowing()) {
                    datePickerDialog = new DatePickerDialog(PatientDiaryActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The date is written to the calendar without validation; the picker's
                            // min and max limits are the only bounds here, and Record checks the
                            // date and time together.
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            dateText.setText(dateFormat.format(calendar.getTime()));
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dismissPickerDialogs();
                        }
                    });
                    // The picker's upper bound is the current moment and its lower bound is read
                    // from a stored preference as a millisecond value, so days outside that span
                    // cannot be chosen.
                    datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

                    datePickerDialog.getDatePicker().setMinDate(PreferencesManager.getLong(PatientDiaryActivity.this, "procedure_start_time_"));
                    datePickerDialog.show();
                }
            }
        });

        // Four fixed options shown in one row of a four-column grid; the last item, Others, is
        // passed as the adapter's second argument.
        ArrayList<CaptionedImageAdapter.CaptionedImage> symptoms = new ArrayList<>();
        symptoms.add(new CaptionedImageAdapter.CaptionedImage("Dizziness"));
        symptoms.add(new CaptionedImageAdapter.CaptionedImage("Palpitation"));
        symptoms.add(new CaptionedImageAdapter.CaptionedImage("Chest Pain"));
        symptoms.add(new CaptionedImageAdapter.CaptionedImage("Others"));
        symptomsAdapter = new CaptionedImageAdapter(symptoms, symptoms.get(3));
        RecyclerView rvSymptoms = (RecyclerView) findViewById(R.id.rv_symptoms);
        rvSymptoms.setLayoutManager(new GridLayoutManager(this, 4));
        rvSymptoms.setAdapter(symptomsAdapter);

        ArrayList<CaptionedImageAdapter.CaptionedImage> activities = new ArrayList<>();
        activities.add(new CaptionedImageAdapter.CaptionedImage("Sitting"));
        activities.add(new CaptionedImageAdapter.CaptionedImage("Climbing Stairs"));
        activities.add(new CaptionedImageAdapter.CaptionedImage("Standing"));
        activities.add(new CaptionedImageAdapter.CaptionedImage("Others"));
        activitiesAdapter = new CaptionedImageAdapter(activities, activities.get(3));
        RecyclerView rvActivity = (RecyclerView) findViewById(R.id.rv_activities);
        rvActivity.setLayoutManager(new GridLayoutManager(this, 4));
        rvActivity.setAdapter(activitiesAdapter);

        // Both buttons are handled by this activity's onClick, which switches on the view id.
        findViewById(R.id.btn_record).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissPickerDialogs();
        dismissProgressDialog();
    }

    /**
     * A dialog is dismissed and its field cleared only when it is showing; a non-showing dialog
     * keeps its reference, and the click guards then treat it like null and build a new one.
     */
    final void dismissPickerDialogs() {
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public final void onDataInserted(boolean error) {
        Log.debug(TAG, "On data inserted: " + error);
        dismissProgressDialog();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_record:
                // If either grid has no selection, Record does nothing at all: no toast and no
                // insert.
                CaptionedImageAdapter.CaptionedImage selectedSymptom, selectedActivity;
                selectedSymptom = symptomsAdapter.getSelectedImage();
                selectedActivity = activitiesAdapter.getSelectedImage();
                Log.debug(TAG, "Record: (" + selectedSymptom + "," + selectedActivity + ")");
                if (selectedSymptom != null && selectedActivity != null) {
                    // A date changed after the time was picked may put the entry out of range.
                    if (!presenter.validateTime(calendar)) {
                        Toast.makeText(this, R.string.invalid_diary_time, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    // The timestamp is passed as the decimal text of calendar's epoch
                    // milliseconds, and the captions carry the chosen names, for example "Chest
                    // Pain" and "Sitting".
                    PatientDiary diary = new PatientDiary(String.valueOf(calendar.getTimeInMillis()), selectedSymptom.caption, selectedActivity.caption);
                    presenter.insertPatientDiary(diary);
                }
                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    @Override
    public final Activity getActivity() {
        return this;
    }
}
