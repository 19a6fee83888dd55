package com.lantavio.webcardio.presenter.impl;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.domain.interactor.SqLiteInteractor;
import com.lantavio.webcardio.domain.interactor.interactorimpl.DiaryDbInteractorImpl;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.presenter.PatientDiaryPresenter;
import com.lantavio.webcardio.service.JobScheduleUtils;
import com.lantavio.webcardio.view.PatientDiaryView;

import java.util.Calendar;

/**
 * Saves diary entries to the local database and schedules their upload.
 */
public class PatientDiaryPresenterImpl implements PatientDiaryPresenter {

    private static final String TAG = PatientDiaryPresenterImpl.class.getSimpleName();
    private PatientDiaryView view;
    private DiaryDbInteractorImpl diaryInteractor;

    @Override
    public void setView(Object view) {
        this.view = (PatientDiaryView) view;
        // The interactor is created here, so insertPatientDiary does nothing until setView has
        // run.
        diaryInteractor=new DiaryDbInteractorImpl();
    }

    @Override
    public void insertPatientDiary(PatientDiary diary) {

        if(diaryInteractor!=null){
            diaryInteractor.putData(view.getActivity(), diary, new SqLiteInteractor.CallBack() {
                @Override
                public void onSuccess(Object result) {
                    Log.debug(TAG, "Diary Details Inserted");
                    // On success the view is told there was no error and the upload job is
                    // scheduled. On failure it is told of the error and nothing is scheduled.
                    view.onDataInserted(false);
                    JobScheduleUtils.schedulePatientDiaryUpload(view.getActivity());
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.error(TAG, "Diary Details Insertion Failed: "+throwable.getMessage());
                    view.onDataInserted(true);
                }
            });
        }

    }

    /**
     * <p>
     * Validate the diary entry/update time constraint. <br>
     * Constraints to be satisfied:<br>
     * <ul>
     * <li>Event to be logged cannot occur before procedure start time</li>
     * <li>Event to be logged cannot occur after procedure complete time</li>
     * <li>Event to be logged cannot occur after current time</li>
     * </ul>
     * </p>
     *
     * @param cal the event time to validate
     * @return true if all constraints are satisfied
     */
    @Override
    public boolean validateTime(Calendar cal) {
        long startTime = PreferencesManager.getLong(view.getActivity(), "procedure_start_time_");
        long completeTime = PreferencesManager.getLong(view.getActivity(), "procedure_complete_time");

        // All three bounds are inclusive. Example: start 1000, complete 5000, now 8000. Then 1000
        // and 5000 pass, while 999 and 5001 fail.
        if (cal.getTimeInMillis() >= startTime
                && (cal.getTimeInMillis() <= System.currentTimeMillis())
                && (cal.getTimeInMillis() <= completeTime)) {
            return true;
        } else {
            return false;
        }

    }

}
