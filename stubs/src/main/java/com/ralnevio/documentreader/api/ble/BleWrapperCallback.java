// STAND-IN for the Bluetooth reader library's base class of callbacks.
package com.ralnevio.documentreader.api.ble;

import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;

/**
 * STAND-IN for the Bluetooth reader library's base class of callbacks.
 */
public abstract class BleWrapperCallback implements BleManagerCallback {
}
