/*
 * Contract for screens that can stop a loading indicator and supply a Context.
 */
package com.lantavio.webcardio.view;

import android.content.Context;

public interface BaseDataView {
    void hideLoading();
    Context getContext();
}
