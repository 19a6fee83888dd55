/*
 * Holds one shared Bluetooth helper. On init it stores the caller's mode and callback and
 * registers a single broadcast receiver for four actions: device found, discovery finished, scan
 * mode changed and adapter state changed. The receiver prints only scan-mode and adapter-state
 * changes to standard output. Device-found and discovery-finished broadcasts reach it but match no
 * case, so they are ignored. shutDown must get a context on which init registered the receiver,
 * because it unregisters that receiver.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lantavio.webcardio.domain.interactor.BluetoohInteractor;

public class BluetoothInteractorImpl implements BluetoohInteractor {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same mode and callback fields.
     */
    private static final BluetoothInteractorImpl singleton = new BluetoothInteractorImpl();
    private BluetoothAdapter bluetoothAdapter;
    private Mode mode;
    private Callback callback;

    private BluetoothInteractorImpl() {

    }

    public static BluetoothInteractorImpl getInstance() {
        return singleton;
    }


    @Override
    public void init(Context context, Callback callback, Mode mode) {

        this.mode = mode;
        this.callback = callback;
        // Register the BroadcastReceiver
        IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // All four filters point at the same mReceiver, so the single unregisterReceiver call in
        // shutDown removes every one of them.
        context.registerReceiver(mReceiver, filterFound);
        IntentFilter filterEnd = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filterEnd);
        IntentFilter filterModeChange = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        context.registerReceiver(mReceiver, filterModeChange);
        IntentFilter filterStateChange = new IntentFilter(bluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mReceiver, filterStateChange);
    }

    @Override
    public void shutDown(Context context) {
        // Android throws IllegalArgumentException if the receiver is not registered on this
        // context, for example when shutDown runs before init or runs twice.
        context.unregisterReceiver(mReceiver);
    }

    @Override
    public boolean pair(String deviceMacAddress) {
        return false;
    }


    @Override
    public boolean unpair(String deviceMacAddress) {
        return false;
    }

    @Override
    public void send(byte[] data) {

    }

    // Logs scan mode and adapter state changes
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Dispatches on the action string; only the two actions that have cases produce any
        // output.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:


                    // -1 is the fallback when the extra is absent, and it matches no case, so
                    // nothing is printed.
                    int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);

                    switch (scanMode) {
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                            System.out.println("SCAN_MODE_CONNECTABLE_DISCOVERABLE");
                            break;
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                            System.out.println("SCAN_MODE_CONNECTABLE");
                            break;
                        case BluetoothAdapter.SCAN_MODE_NONE:
                            System.out.println("SCAN_MODE_NONE");
                            break;

                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:


                    // Reads the adapter's new power state. The local name mode shadows the outer
                    // field of the same name only inside this block.
                    int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (mode) {
                        case BluetoothAdapter.STATE_ON:

                            System.out.println("STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_OFF:

                            System.out.println("STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:

                            System.out.println("STATE_TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:

                            System.out.println("SCAN_TURNING_OFF");
                            break;
                    }
            }
        }
    };
}
