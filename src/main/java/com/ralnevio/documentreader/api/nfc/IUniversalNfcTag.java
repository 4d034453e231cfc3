package com.ralnevio.documentreader.api.nfc;

/**
 * A chip the core reads through UniversalDataTransceiver: a phone NFC tag or a card on the
 * Bluetooth reader.
 */
public interface IUniversalNfcTag {
    /**
     * @return the chip's response, or null when the chip did not answer
     */
    byte[] sendApduCommand(byte[] command);

    int getTransceiveTimeout();

    void setTransceiveTimeout(int timeout);

    void connect();
}
