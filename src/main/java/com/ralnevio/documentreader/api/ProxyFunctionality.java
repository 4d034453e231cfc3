package com.ralnevio.documentreader.api;

import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.params.Functionality;

/**
 * Reads the current Functionality, and asks the Bluetooth reader what it can do.
 */
class ProxyFunctionality {

    private static Functionality functionality() {
        return DocumentReader.Instance().functionality();
    }

    static boolean doRecordProcessingVideo() {
        return functionality().doRecordProcessingVideo();
    }

    static boolean isShowCloseButton() {
        return functionality().isShowCloseButton();
    }

    static boolean isUseAuthenticator() {
        return functionality().isUvTorchEnable();
    }

    /**
     * The RFID screen reads through the Bluetooth reader when the authenticator is on and its
     * library is present.
     */
    static boolean isUseAuthenticatorForReadRfid() {
        return isUseAuthenticator() && isBTDeviceApiPresent();
    }

    static boolean isBTDeviceApiPresent() {
        return functionality().isBTDeviceApiPresent();
    }

    static boolean isBleDeviceWithRfid(BLEWrapper bleWrapper) {
        return bleWrapper != null && bleWrapper.hasRfid();
    }

    static boolean isBleDeviceWithBattery(BLEWrapper bleWrapper) {
        return bleWrapper != null && bleWrapper.hasBattery();
    }
}
