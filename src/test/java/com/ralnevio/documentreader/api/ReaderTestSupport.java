/*
 * Gives the test classes in this package the application context, a loop that pumps the main
 * looper until a condition holds, a path to a ready reader, blue test bitmaps and a Recorder of
 * completions. initializeBehindLicence first lets the real initialization run and be refused, then
 * applies a chosen licence answer through InitTask.applyAnswer. The Recorder keeps every action in
 * order, but only the latest results and error.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.params.DocReaderConfig;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: running the main looper until work on other threads is done, and
 * getting behind the licence check through InitTask's own success path.
 */
class ReaderTestSupport {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, moving its clock on by 10 ms a turn, until done.
     */
    static void waitFor(BooleanSupplier done) {
        // The ten-second limit is real time, not looper time, so a condition that never holds
        // fails the test with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling only runs what has already been posted to the looper. The short real sleep
            // gives worker threads time to post their results between turns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Initializes for real, which the core refuses, then hands InitTask the answer of a core that
     * accepted a licence.
     */
    static void initializeBehindLicence(String answer) throws Exception {
        DocumentReader reader = DocumentReader.Instance();
        // Deinitializing, resetting the configuration and stopping the scanner clear what an
        // earlier test left in the shared reader.
        reader.deinitializeReader();
        reader.resetConfiguration();
        reader.stopScanner(context());
        DocReaderConfig config = new DocReaderConfig(new byte[]{1});
        boolean[] told = new boolean[1];
        reader.initializeReader(context(), config, (success, error) -> told[0] = true);
        waitFor(() -> told[0]);
        // The real initialization must have been refused, so the answer applied below is what
        // makes the reader ready.
        assertFalse(reader.isReady());
        // A new InitTask with the same config. Its own completion is ignored, because the tests
        // check the reader's state instead.
        new InitTask(context(), config, (success, error) -> { }).applyAnswer(new JSONObject(answer));
    }

    static void initializeBehindLicence() throws Exception {
        // The default answer: status true with the message "Ready", which DocumentReaderTest
        // expects from getStatus, and RFID available at both the top level and in the licence.
        initializeBehindLicence("{\"status\":true,\"message\":\"Ready\",\"rfidAvailable\":true,\"license\":{\"rfidAvailable\":true}}");
    }

    static Bitmap bitmap(int width, int height) {
        // ARGB_8888 filled with blue, so tests can recognize the input image by its pixels.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    /**
     * Records every completion.
     */
    static class Recorder implements IDocumentReaderCompletion {
        final List<Integer> actions = new ArrayList<>();
        DocumentReaderResults results;
        DocumentReaderException error;

        @Override
        public void onCompleted(int action, DocumentReaderResults results, DocumentReaderException error) {
            // results and error are overwritten on each call, including with null for completions
            // that carry none.
            actions.add(action);
            this.results = results;
            this.error = error;
        }

        void waitForAction(int action) {
            waitFor(() -> actions.contains(action));
        }

        int last() {
            // -1 means no completion has arrived yet.
            return actions.isEmpty() ? -1 : actions.get(actions.size() - 1);
        }
    }
}
