/*
 * Holds the reader's feature switches as plain fields. ProxyFunctionality reads this object
 * through DocumentReader.Instance().functionality(), and the RFID screen uses the Bluetooth reader
 * only when uvTorchEnable is set and isBTDeviceApiPresent is true. Only showCloseButton starts
 * true; the other flags start false and serviceURL starts null.
 */
package com.ralnevio.documentreader.api.params;

public class Functionality {
    private boolean manualMultipageMode;
    private boolean startDocReaderForResult;
    private boolean onlineMode;
    private String serviceURL;
    private boolean databaseAutoupdate;
    private boolean recordScanningProcess;
    /**
     * Defaults to true, so the close button shows unless setShowCloseButton(false) is called.
     */
    private boolean showCloseButton = true;
    /**
     * Read RFID and check documents with the Bluetooth reader (the authenticator) and its torch.
     */
    private boolean uvTorchEnable;

    /**
     * @return whether the Bluetooth device library is on the class path
     */
    public boolean isBTDeviceApiPresent() {
        // The lookup is by name, so this class loads even without the Bluetooth library. The
        // search runs again on every call, with no cached answer.
        try {
            Class.forName("com.ralnevio.documentreader.api.ble.BLEWrapper");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean isManualMultipageMode() {
        return manualMultipageMode;
    }

    public void setManualMultipageMode(boolean manualMultipageMode) {
        this.manualMultipageMode = manualMultipageMode;
    }

    public boolean getStartDocReaderForResult() {
        return startDocReaderForResult;
    }

    public void setStartDocReaderForResult(boolean startDocReaderForResult) {
        this.startDocReaderForResult = startDocReaderForResult;
    }

    public boolean isOnlineMode() {
        return onlineMode;
    }

    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }

    public boolean isDatabaseAutoupdate() {
        return databaseAutoupdate;
    }

    public void setDatabaseAutoupdate(boolean databaseAutoupdate) {
        this.databaseAutoupdate = databaseAutoupdate;
    }

    /**
     * The video switch is stored in recordScanningProcess, so the getter and setter names differ
     * from the field's name.
     */
    public boolean doRecordProcessingVideo() {
        return recordScanningProcess;
    }

    public void setDoRecordProcessingVideo(boolean recordScanningProcess) {
        this.recordScanningProcess = recordScanningProcess;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    public boolean isUvTorchEnable() {
        return uvTorchEnable;
    }

    public void setUvTorchEnable(boolean uvTorchEnable) {
        this.uvTorchEnable = uvTorchEnable;
    }
}
