/*
 * Maps each SqLiteInteractor operation onto one DBManager call. The boolean that call returns goes
 * through report, which becomes onSuccess or onError. On success the callback gets back the data
 * that was passed in, not rows read again from the database.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import android.content.Context;
import android.database.SQLException;

import com.lantavio.webcardio.common.models.PatientDiary;
import com.lantavio.webcardio.db.DBManager;
import com.lantavio.webcardio.domain.interactor.DiaryDbInteractor;
import com.lantavio.webcardio.domain.interactor.SqLiteInteractor;

import java.util.Collections;
import java.util.List;

/**
 * Patient diary rows through DBManager. Each call answers on the caller's thread.
 */
public class DiaryDbInteractorImpl extends SqLiteInteractor<PatientDiary> implements DiaryDbInteractor {

    @Override
    public void putData(Context context, PatientDiary data, CallBack<PatientDiary> callBack) {
        report(DBManager.insertDiary(context, data), data, callBack, "Diary insert failed");
    }

    @Override
    public void getData(Context context, CallBack<List<PatientDiary>> callBack) {
        // Loading has no failure path here, so onSuccess always gets the list, which may be empty.
        List<PatientDiary> diaries = DBManager.loadDiaries(context);
        if (callBack != null) {
            callBack.onSuccess(diaries);
        }
    }

    @Override
    public void deleteData(Context context, PatientDiary data, CallBack<PatientDiary> callBack) {
        // A single diary is wrapped in a one-element list so the same batch delete serves both
        // overloads.
        report(DBManager.deleteDiaries(context, Collections.singletonList(data)), data, callBack, "Diary delete failed");
    }

    @Override
    public void deleteData(Context context, List<PatientDiary> data, CallBack<List<PatientDiary>> callBack) {
        report(DBManager.deleteDiaries(context, data), data, callBack, "Diary delete failed");
    }

    @Override
    public void updateData(Context context, List<PatientDiary> data, CallBack<List<PatientDiary>> callback) {
        report(DBManager.updateDiaries(context, data), data, callback, "Diary update failed");
    }

    /**
     * True when no diary is stored, synced or not: rows marked synced stay until their upload is
     * confirmed and deleted.
     */
    @Override
    public boolean isDBEmpty(Context context) {
        return DBManager.loadDiaries(context).isEmpty();
    }

    /**
     * A null callback makes the write fire-and-forget. A false result becomes an SQLException that
     * carries only the given message, so the cause inside DBManager is not passed on.
     */
    private static <E> void report(boolean success, E data, CallBack<E> callBack, String error) {
        if (callBack == null) {
            return;
        }
        if (success) {
            callBack.onSuccess(data);
        } else {
            callBack.onError(new SQLException(error));
        }
    }
}
