/*
 * Forwards APDU commands to a card through a BLE reader and blocks the calling thread until one of
 * three things happens: the reader answers, the card is reported absent, or 15 seconds pass. Each
 * send creates a fresh latch. Either the response listener or cardAbsent() releases it. The
 * cardAbsent flag, cleared by connect(), makes later sends return null without contacting the
 * reader.
 */
package com.ralnevio.documentreader.api.nfc;

import android.util.Log;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.utils.ByteUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BleNfcTag implements IUniversalNfcTag {

    private static final String TAG = "BleNfcTag";

    private BLEWrapper bleManager;
    /**
     * Set by cardAbsent() and checked both before sending and after waking, so a removal during a
     * wait also yields null.
     */
    private boolean cardAbsent = false;
    private CountDownLatch latch = new CountDownLatch(1);

    public BleNfcTag(BLEWrapper bleManager) {
        this.bleManager = bleManager;
    }

    @Override
    public byte[] sendApduCommand(byte[] command) {
        Log.d(TAG, "Command to BLE: " + ByteUtil.bytesToHex(command));
        if (cardAbsent) {
            return null;
        }

        // A single-element array lets the anonymous listener store the response. It starts as a
        // one-byte array, and that array is returned when the reader is null or no response
        // arrives before the wait ends.
        final byte[][] bleBytes = new byte[1][1];
        long ms = System.currentTimeMillis();
        if (bleManager == null)
            return bleBytes[0];
        // Replaced before transmitting so that cardAbsent() releases this send's wait, since a
        // latch already counted down would not block.
        latch = new CountDownLatch(1);
        bleManager.transmitApdu(command, new BLEWrapper.IBleNfcApduListener() {
            @Override
            public void onResponseApduAvailable(byte[] apdu) {
                Log.d(TAG, "Response from BLE: " + ByteUtil.bytesToHex(apdu));
                bleBytes[0] = apdu;
                // The listener unregisters itself after the first response.
                bleManager.removeApduListener();
                latch.countDown();
            }
        });
        try {
            // Timeouts fall through.
            latch.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            RegulaLog.d(e);
            // Interrupted before any response: the caller keeps the interrupt and gets none.
            Thread.currentThread().interrupt();
            return null;
        }
        Log.d(TAG, "APDU to CORE (" + (System.currentTimeMillis() - ms) + " ms): " + ByteUtil.bytesToHex(bleBytes[0]));
        return cardAbsent ? null : bleBytes[0];
    }

    public BLEWrapper getBleManager() {
        return bleManager;
    }

    @Override
    public void connect() {
        cardAbsent = false;
    }

    public void cardAbsent() {
        cardAbsent = true;
        latch.countDown();
    }

    @Override
    public int getTransceiveTimeout() {
        return 0;
    }

    @Override
    public void setTransceiveTimeout(int timeout) {

    }

}
