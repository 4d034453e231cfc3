/*
 * Adapts an Android IsoDep tag to the same interface by passing each APDU straight to transceive,
 * which blocks for the reply. The timeout getter and setter read and set the IsoDep timeout. I/O
 * errors are logged and turned into a null response.
 */
package com.ralnevio.documentreader.api.nfc;

import android.nfc.tech.IsoDep;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.utils.ByteUtil;

import java.io.IOException;

public class IsoDepTag implements IUniversalNfcTag {

    private final IsoDep tag;

    public IsoDepTag(IsoDep tag) {
        this.tag = tag;
    }


    @Override
    public byte[] sendApduCommand(byte[] command) {
        RegulaLog.d("APDU to TAG: " + ByteUtil.bytesToHex(command));
        long ms = System.currentTimeMillis();
        byte[] response;
        try {
            // Any IOException, such as the tag leaving the field, ends in a null return instead of
            // a thrown exception.
            response = tag.transceive(command);
        } catch (IOException e) {
            RegulaLog.e(e);
            response = null;
        }
        RegulaLog.d("APDU to CORE (" + (System.currentTimeMillis() - ms) + " ms): " + ByteUtil.bytesToHex(response));
        return response;
    }

    @Override
    public int getTransceiveTimeout() {
        return tag.getTimeout();
    }

    @Override
    public void setTransceiveTimeout(int timeout) {
        RegulaLog.d("Set timeout of transceive: " + timeout);
        tag.setTimeout(timeout);
    }

    @Override
    public void connect() {
        RegulaLog.d("Connect to IsoDep");
        // Connecting is skipped when already connected. A failed connect is only logged, so this
        // method returns normally either way.
        if (!tag.isConnected()) {
            RegulaLog.d("Try to connect to IsoDep");
            try {
                tag.connect();
            } catch (IOException e) {
                RegulaLog.d(e);
            }
        }
    }

}
