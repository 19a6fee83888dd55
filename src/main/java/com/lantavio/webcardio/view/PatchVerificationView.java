/*
 * Screen contract that shows a verification result while passing no result data.
 */
package com.lantavio.webcardio.view;

public interface PatchVerificationView extends BaseDataView {
    void showVerificationResult();

}
