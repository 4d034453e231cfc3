package com.ralnevio.documentreader.api.params;

import com.ralnevio.documentreader.api.ble.BLEWrapper;

/**
 * Config carrying the BLEWrapper used to reach the reader.
 */
public class Device7310Config extends BaseDocReaderConfig {

    private BLEWrapper bleWrapper;

    /**
     * The passed array is ignored: no custom database and no BLE wrapper are set.
     */
    Device7310Config(byte[] customDb) {
        super(null);
    }

    /**
     * No custom database, so getCustomDb() returns null.
     */
    public Device7310Config(BLEWrapper bleWrapper) {
        super(null);
        this.bleWrapper = bleWrapper;
    }

    public Device7310Config(BLEWrapper bleWrapper, byte[] customDb) {
        super(customDb);
        this.bleWrapper = bleWrapper;
    }

    public BLEWrapper getBleWrapper() {
        return bleWrapper;
    }
}
