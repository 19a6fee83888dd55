/*
 * Marker contract that adds nothing to BaseDataView's loading and Context methods.
 */
package com.lantavio.webcardio.view;

public interface BlueToothPairView extends BaseDataView{
}
