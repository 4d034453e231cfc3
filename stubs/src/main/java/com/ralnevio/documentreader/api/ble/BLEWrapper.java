// STAND-IN for the Bluetooth reader device and its library; see the class comment.
package com.ralnevio.documentreader.api.ble;

import android.os.Handler;
import android.os.Looper;

import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * STAND-IN for the Bluetooth reader device and its library, which can't be had here. The device
 * holds the licence and the card given to its constructor, as if the card lay on the reader. It
 * answers connection, polling, power, MTU and battery requests through the registered callbacks,
 * posted to the main thread as the radio would deliver them, and relays APDUs to the card.
 */
public class BLEWrapper {

    public interface IBleNfcApduListener {
        void onResponseApduAvailable(byte[] apdu);
    }

    private static final int DEFAULT_MTU = 23;
    private static final int MAX_MTU = 512;
    /**
     * The ATR a contactless reader builds for a card without historical bytes.
     */
    private static final byte[] CONTACTLESS_ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private static final int BATTERY_LEVEL = 100;

    private final byte[] license;
    private final IUniversalNfcTag card;
    private final List<BleManagerCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile IBleNfcApduListener apduListener;
    private boolean connected;
    private boolean polling;
    private int mtu = DEFAULT_MTU;

    public BLEWrapper(byte[] license, IUniversalNfcTag card) {
        this.license = license;
        this.card = card;
    }

    /**
     * @return the licence stored on the device
     */
    public byte[] getLicense() {
        return license;
    }

    public void addCallback(BleManagerCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(BleManagerCallback callback) {
        callbacks.remove(callback);
    }

    public void connect() {
        connected = true;
        send(callback -> callback.onDeviceConnected(null));
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasRfid() {
        return true;
    }

    public boolean hasBattery() {
        return true;
    }

    public void startPolling() {
        polling = true;
        if (card != null) {
            // Checked on delivery, so polling stopped before then reports no card.
            send(callback -> {
                if (polling) {
                    callback.onCardStatusChanged(new byte[]{1}, true);
                }
            });
        } else {
            // No card on the reader: polling reports it absent.
            send(callback -> callback.onCardStatusChanged(new byte[]{0}, false));
        }
    }

    public void stopPolling() {
        polling = false;
    }

    /**
     * Powers the card off; the reader then reports its parameters (its MTU, high byte first).
     */
    public void powerOff() {
        send(callback -> callback.onParametersResponse(new byte[]{(byte) (mtu >> 8), (byte) mtu}));
    }

    public void powerOn() {
        card.connect();
        send(callback -> callback.onReceivedATRResponse(CONTACTLESS_ATR.clone()));
    }

    /**
     * Relays the APDU to the card on the calling thread; a card that doesn't answer gives null.
     */
    public void transmitApdu(byte[] apdu, IBleNfcApduListener listener) {
        apduListener = listener;
        byte[] response = card == null ? null : card.sendApduCommand(apdu);
        IBleNfcApduListener current = apduListener;
        if (current != null) {
            current.onResponseApduAvailable(response);
        }
    }

    public void removeApduListener() {
        apduListener = null;
    }

    public int getBatteryValue() {
        return BATTERY_LEVEL;
    }

    public void readBatteryLevel() {
        send(callback -> callback.onBatteryValueReceived(BATTERY_LEVEL));
    }

    public boolean isMtuValueMax() {
        return mtu == MAX_MTU;
    }

    public void requestMaxMtu() {
        mtu = MAX_MTU;
        send(callback -> callback.onMtuChanged(MAX_MTU));
    }

    private void send(Consumer<BleManagerCallback> event) {
        handler.post(() -> {
            for (BleManagerCallback callback : callbacks) {
                event.accept(callback);
            }
        });
    }
}
