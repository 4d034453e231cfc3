package com.ralnevio.documentreader.api;

import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

/**
 * What the RFID reading shares between its thread and the screen: the tag being read.
 */
public class SyncManager {
    private static final SyncManager INSTANCE = new SyncManager();

    private volatile IUniversalNfcTag nfcTag;

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    public IUniversalNfcTag getNfcTag() {
        return nfcTag;
    }

    public void setNfcTag(IUniversalNfcTag nfcTag) {
        this.nfcTag = nfcTag;
    }

    public void clearData() {
        nfcTag = null;
    }
}
