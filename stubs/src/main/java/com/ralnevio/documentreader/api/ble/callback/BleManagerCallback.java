// STAND-IN for the Bluetooth reader library's callback interface.
package com.ralnevio.documentreader.api.ble.callback;

import android.bluetooth.BluetoothDevice;

/**
 * STAND-IN for the Bluetooth reader library's callback: the events the reader sends, on the main
 * thread.
 */
public interface BleManagerCallback {
    void onDeviceConnected(BluetoothDevice device);

    void onDeviceStopSearching();

    void onDeviceDisconnected(BluetoothDevice device);

    void onLinkLossOccurred(BluetoothDevice device);

    void onCardStatusChanged(byte[] value, boolean cardPresent);

    void onMtuChanged(int newMtu);

    void onReceivedATRResponse(byte[] atr);

    void onParametersResponse(byte[] parameters);

    void onBatteryValueReceived(int value);
}
