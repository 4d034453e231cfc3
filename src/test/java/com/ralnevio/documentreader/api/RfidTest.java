/*
 * Tests RFID reading under Robolectric, with every IsoDep answered by the Chip shadow, whose
 * static answer and latch each test sets. It covers direct readRFID calls, a card read through the
 * Bluetooth reader wrapper, and RfidActivity. The screen is started through startRFIDReader, fed
 * tag intents, and driven through retries, skip, stop, the time limit, missing NFC hardware, and a
 * Bluetooth reader with and without a card. setUp declares NFC, enables the adapter and gets a
 * ready reader. tearDown releases a held chip, clears the time limit and stops the RFID reader, so
 * none of these carry into the next test.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.ReaderTestSupport.context;
import static com.ralnevio.documentreader.api.ReaderTestSupport.initializeBehindLicence;
import static com.ralnevio.documentreader.api.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.ralnevio.documentreader.api.ReaderTestSupport.Recorder;
import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.enums.eRFID_ErrorCodes;
import com.ralnevio.documentreader.api.nfc.BleNfcTag;
import com.ralnevio.documentreader.api.nfc.IsoDepTag;
import com.ralnevio.documentreader.api.params.Device7310Config;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfidTest.Chip.class)
public class RfidTest {
    /**
     * The answer every command gets by default, which the reader accepts as success.
     */
    private static final byte[] OK = {(byte) 0x90, 0x00};

    /**
     * Every IsoDep, including the one RfidActivity makes from a delivered tag, answers with
     * ANSWER; none means the chip is gone. While HELD is set, the chip answers only once it is
     * counted down.
     */
    @Implements(IsoDep.class)
    public static class Chip extends ShadowIsoDep {
        /**
         * Static, so one setting reaches every IsoDep, including those made by the reader. held is
         * volatile because the test thread sets it while the reader's thread reads it.
         */
        static byte[] answer;
        static volatile CountDownLatch held;

        @Implementation
        @Override
        protected byte[] transceive(byte[] data) throws IOException {
            // Read once into a local, so a test that clears held after the null check cannot make
            // await run on null.
            CountDownLatch latch = held;
            if (latch != null) {
                try {
                    // Waits at most ten seconds. After that, the chip answers even if the latch
                    // was never counted down.
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // A null answer acts as a chip that has left the field.
            if (answer == null) {
                throw new IOException("Tag was lost");
            }
            return answer;
        }
    }

    private final DocumentReader reader = DocumentReader.Instance();

    @Before
    public void setUp() throws Exception {
        Chip.answer = OK;
        // NFC must be declared as a system feature, and the default adapter enabled, before the
        // screen is started, so the screen has a way to read.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        initializeBehindLicence();
        shadowOf(NfcAdapter.getDefaultAdapter(context())).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (Chip.held != null) {
            Chip.held.countDown();
            Chip.held = null;
        }
        reader.processParams().setTimeoutRfid(null);
        reader.stopRFIDReader(context());
    }

    /**
     * Waits for the run's last action to be 1 or 3, either of which ends a read.
     */
    private Recorder read(IsoDep isoDep) {
        Recorder recorder = new Recorder();
        reader.readRFID(isoDep, recorder);
        waitFor(() -> recorder.last() == 1 || recorder.last() == 3);
        return recorder;
    }

    @Test
    public void readRFIDReadsTheChip() {
        Recorder recorder = read(ShadowIsoDep.newInstance());
        assertEquals(1, recorder.last());
        // Progress notifications, action 5, arrive before the final action 1.
        assertTrue(recorder.actions.contains(5));
        assertEquals(eRFID_ErrorCodes.RFID_ERROR_NO_ERROR, recorder.results.rfidResult);
        assertEquals(1, recorder.results.rfidSessionData.applications.size());
    }

    @Test
    public void aRefusedSelectionOrALostChipFails() {
        // An answer other than OK is reported as a failed application selection, and the RFID
        // session is left valid.
        Chip.answer = new byte[]{0x6A, (byte) 0x82};
        Recorder refused = read(ShadowIsoDep.newInstance());
        assertEquals(3, refused.last());
        assertEquals(eRFID_ErrorCodes.RFID_ERROR_APPLICATION_SELECTION_FAILED, refused.results.rfidResult);
        assertFalse(SharedObject.rfidSessionWasInvalidated);

        // With no answer, the read ends with CHIP_LOST, and the session is marked invalidated.
        Chip.answer = null;
        Recorder lost = read(ShadowIsoDep.newInstance());
        assertEquals(3, lost.last());
        assertEquals(eRFID_ErrorCodes.RFID_ERROR_CHIP_LOST, lost.results.rfidResult);
        assertTrue(SharedObject.rfidSessionWasInvalidated);
    }

    @Test
    public void aCardOnTheBluetoothReaderIsRead() {
        Recorder recorder = new Recorder();
        // The same read goes through BleNfcTag, with a BLEWrapper around an IsoDepTag, so the Chip
        // shadow still answers.
        reader.readRFID(new BleNfcTag(new BLEWrapper(new byte[]{1}, new IsoDepTag(ShadowIsoDep.newInstance()))), recorder);
        recorder.waitForAction(1);
        assertEquals(1, recorder.results.rfidResult);
    }

    private ActivityController<RfidActivity> startScreen(Recorder client) {
        return createScreen(client).start().resume().visible();
    }

    private ActivityController<RfidActivity> createScreen(Recorder client) {
        // startRFIDReader only starts RfidActivity. The screen under test is built from that
        // started intent, so it gets the same extras.
        reader.startRFIDReader(context(), client);
        Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RfidActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RfidActivity.class, intent).create();
    }

    private static Intent tagIntent() {
        Bundle extras = new Bundle();
        // A mock tag that offers only ISO_DEP, inside the ACTION_TECH_DISCOVERED intent that
        // foreground dispatch delivers.
        Tag tag = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{extras}, 0);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void theScreenReadsADeliveredTag() {
        Recorder client = new Recorder();
        ActivityController<RfidActivity> screen = startScreen(client);
        assertTrue(screen.get().findViewById(R.id.rfidProgress) != null);
        screen.newIntent(tagIntent());
        client.waitForAction(1);
        // A successful read closes the screen and gives the client result 1.
        assertTrue(screen.get().isFinishing());
        assertEquals(1, client.results.rfidResult);
    }

    @Test
    public void aLostChipKeepsTheScreenOpenAndRetries() {
        Chip.answer = null;
        Recorder client = new Recorder();
        ActivityController<RfidActivity> screen = startScreen(client);
        screen.newIntent(tagIntent());
        client.waitForAction(3);
        // After a lost chip the screen stays open, and the status returns to the prompt to place
        // the phone on the document.
        assertFalse(screen.get().isFinishing());
        TextView status = screen.get().findViewById(R.id.rfidStatus);
        waitFor(() -> status.getText().toString().equals(context().getString(R.string.strPlacePhoneOnDoc)));

        Chip.answer = OK;
        // A second tag on the same screen is read with the working chip and closes the screen.
        screen.newIntent(tagIntent());
        client.waitForAction(1);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aReadStartedBeforeTheRetryIsNotReset() {
        // The clock moves only when the test moves it, not with each frame of the animation.
        ShadowChoreographer.setPaused(true);
        Chip.answer = null;
        Recorder client = new Recorder();
        ActivityController<RfidActivity> screen = startScreen(client);
        screen.newIntent(tagIntent());
        client.waitForAction(3);

        // The next read starts before the error timeout and lasts past it.
        Chip.answer = OK;
        // Holds the chip, so the next read is still running when the looper is moved three seconds
        // on.
        Chip.held = new CountDownLatch(1);
        screen.newIntent(tagIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView status = screen.get().findViewById(R.id.rfidStatus);
        // Captured while the chip is held. It must still show that the card is being read, not the
        // prompt that follows an error.
        String statusWhileReading = status.getText().toString();

        Chip.held.countDown();
        client.waitForAction(1);
        assertEquals(context().getString(R.string.strReadingRFID), statusWhileReading);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void skipStopAndTimeoutCloseTheScreen() {
        Recorder skipped = new Recorder();
        ActivityController<RfidActivity> first = startScreen(skipped);
        first.get().findViewById(R.id.skipRfidBtn).performClick();
        // The skip button reports action 2 to the client and closes the screen.
        assertEquals(2, skipped.last());
        assertTrue(first.get().isFinishing());

        ActivityController<RfidActivity> second = startScreen(new Recorder());
        // Stopping the reader from outside closes the open screen.
        reader.stopRFIDReader(context());
        waitFor(() -> second.get().isFinishing());

        // A one-second limit, which RfidViewModel schedules as 1000 ms. When it passes, the client
        // gets action 10 and the screen closes.
        reader.processParams().setTimeoutRfid(1.0);
        Recorder timedOut = new Recorder();
        ActivityController<RfidActivity> third = startScreen(timedOut);
        timedOut.waitForAction(10);
        assertTrue(third.get().isFinishing());
    }

    @Test
    public void theScreenRefusesToStartWithoutAWayToRead() {
        // With neither NFC hardware nor a Bluetooth reader, the screen reports error 201 as soon
        // as it is created and closes.
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(false);
        Recorder client = new Recorder();
        ActivityController<RfidActivity> screen = createScreen(client);
        assertEquals(201, client.error.getErrorCode());
        assertTrue(screen.get().isFinishing());
    }

    /**
     * Disables NFC, so the Bluetooth device is the only way to read. It applies a Device7310Config
     * through InitTask's success path, turns on the UV torch option and connects the device.
     */
    private void useBluetoothReader(BLEWrapper device) throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(context())).setEnabled(false);
        Device7310Config config = new Device7310Config(device);
        new InitTask(context(), config, (success, error) -> { }).applyAnswer(new JSONObject("{\"status\":true}"));
        reader.functionality().setUvTorchEnable(true);
        device.connect();
    }

    @Test
    public void theScreenReadsThroughTheBluetoothReader() throws Exception {
        useBluetoothReader(new BLEWrapper(new byte[]{1}, new IsoDepTag(ShadowIsoDep.newInstance())));

        Recorder client = new Recorder();
        ActivityController<RfidActivity> screen = startScreen(client);
        // Battery, MTU, polling, the card, its parameters and its ATR lead to the screen's
        // relaunch, which reads the card.
        Intent[] relaunch = new Intent[1];
        // The lambda cannot assign a local variable, so the started intent is stored in a
        // one-element array while waiting for the screen's relaunch.
        waitFor(() -> (relaunch[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Shown because setUvTorchEnable(true) was set before the screen started.
        assertTrue(screen.get().findViewById(R.id.torchStatusLl).isShown());
        screen.newIntent(relaunch[0]);
        client.waitForAction(1);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theBluetoothReaderWithoutACardKeepsTheScreenWaiting() throws Exception {
        // A null tag stands for a reader with no card on it.
        useBluetoothReader(new BLEWrapper(new byte[]{1}, null));
        ActivityController<RfidActivity> screen = startScreen(new Recorder());
        // Polling reports that no card is on the reader.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.get().isFinishing());
        TextView status = screen.get().findViewById(R.id.rfidStatus);
        // While no card is found, the screen stays open and asks for the Bluetooth reader to be
        // placed on the document.
        assertEquals(context().getString(R.string.strPlace1120OnTheDocument), status.getText().toString());
    }
}
