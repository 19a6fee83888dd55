/*
 * Screen contract that reports handover success or error on top of BaseDataView.
 */
package com.lantavio.webcardio.view;

public interface HandoverView extends BaseDataView{
    void showHandoverSuccess();
    void showHandoverError();
}
