package com.ralnevio.documentreader.api;

import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.IRfidReaderRequest;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

/**
 * The core's only path to the chip. readRFID binds the tag and both completions here, and a later
 * call rebinds them, so a reading reports to whoever bound last.
 */
class UniversalDataTransceiver {
    IDocumentReaderCompletion rfidCompletion;
    IRfidReaderRequest rfidRequestCompletion;
    IUniversalNfcTag nfcTag;

    /**
     * @return the chip's response, or null when there is no tag or the chip did not answer
     */
    byte[] sendApdu(byte[] apdu) {
        IUniversalNfcTag tag = nfcTag;
        return tag == null ? null : tag.sendApduCommand(apdu);
    }
}
