/*
 * Base class for typed SQLite access. Subclasses implement put, get, delete and update with a
 * callback, and each overload without a callback forwards to its abstract twin with a null
 * callback.
 */
package com.lantavio.webcardio.domain.interactor;

import android.content.Context;

import java.util.List;

public abstract class SqLiteInteractor<T> {

    public abstract void putData(Context context, T data, CallBack<T> callBack);

    /**
     * Because these overloads pass null, every implementation of the abstract methods has to
     * accept a null callback.
     */
    public void putData(Context context, T data) {
        putData(context, data, null);
    }

    public abstract void getData(Context context, CallBack<List<T>> callBack);

    public abstract void deleteData(Context context, T data, CallBack<T> callBack);

    public void deleteData(Context context, T data) {
        deleteData(context, data, null);
    }

    public abstract void deleteData(Context context, List<T> data, CallBack<List<T>> callBack);

    public void deleteData(Context context, List<T> data) {
        deleteData(context, data, null);
    }

    public void updateData(Context context, List<T> data) {
        updateData(context, data, null);
    }

    public abstract void updateData(Context context, List<T> data, CallBack<List<T>> callback);

    public abstract boolean isDBEmpty(Context context);

    /**
     * E is the result type: the single element for single-item operations, and List<T> for getData
     * and the list operations.
     */
    public interface CallBack<E> {

        void onSuccess(E data);

        void onError(Throwable throwable);
    }
}
