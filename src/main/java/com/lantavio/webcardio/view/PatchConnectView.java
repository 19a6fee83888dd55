/*
 * Screen contract that reports connection success or failure, with no error detail passed.
 */
package com.lantavio.webcardio.view;

public interface PatchConnectView extends BaseDataView{
    void showConnectSuccess();
    void showConnectError();

}
