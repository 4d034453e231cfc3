package com.ralnevio.documentreader.api;

import com.ralnevio.documentreader.api.ble.BLEWrapper;

/**
 * State shared between the tasks and the screens.
 */
class SharedObject {
    static boolean isNativeNfcAvailable;
    /**
     * Set when the chip stopped answering in the middle of a reading.
     */
    static boolean rfidSessionWasInvalidated;
    /**
     * The Bluetooth reader of the Device7310Config the reader was initialized with.
     */
    static BLEWrapper bleWrapper;
}
