/*
 * Screen contract that accepts a View to show and toggles progress visibility.
 */
package com.lantavio.webcardio.view;

import android.view.View;

public interface ECGView extends BaseDataView {
   void setECGView(View view);
   void setProgressVisible(boolean isVisible);
}
