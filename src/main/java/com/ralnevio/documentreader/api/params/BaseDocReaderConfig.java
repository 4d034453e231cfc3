/*
 * Holds settings shared by the reader configurations: a custom database fixed at construction and
 * optional flags set afterward. The constructor is package-private, so instances come from
 * subclasses or from classes in this package.
 */
package com.ralnevio.documentreader.api.params;

import org.json.JSONObject;

public class BaseDocReaderConfig {
    private final byte[] customDb;
    /**
     * Boxed so it stays null, and isLicenseUpdate returns null, until setLicenseUpdate is called.
     */
    private Boolean licenseUpdate;
    private boolean delayedNNLoad;
    private JSONObject blackList;

    BaseDocReaderConfig(byte[] customDb) {
        this.customDb = customDb;
    }

    public byte[] getCustomDb() {
        return customDb;
    }

    public Boolean isLicenseUpdate() {
        return licenseUpdate;
    }

    public void setLicenseUpdate(boolean licenseUpdate) {
        this.licenseUpdate = licenseUpdate;
    }

    public boolean isDelayedNNLoad() {
        return delayedNNLoad;
    }

    /**
     * @param delayedNNLoad false by default
     */
    public void setDelayedNNLoad(boolean delayedNNLoad) {
        this.delayedNNLoad = delayedNNLoad;
    }

    public JSONObject getBlackList() {
        return blackList;
    }

    public void setBlackList(JSONObject blackList) {
        this.blackList = blackList;
    }
}
