/*
 * Serializes every call into the native core on a single worker thread, so calls run in the order
 * they were made. Most recognition calls go through process. It runs the core call, parses the raw
 * string into DocumentReaderResults and stores that object on DocumentReader before posting the
 * completion. Only process and setTccParams count toward isInProcess. Session, page, database and
 * deinit calls are queued the same way but are not counted.
 */
package com.ralnevio.documentreader.api;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.ITccParamsCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.params.CoreProcessParams;
import com.ralnevio.documentreader.api.params.ImageInputData;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.params.InitParam;
import com.ralnevio.documentreader.api.params.ProcessParam;
import com.ralnevio.documentreader.api.params.rfid.TccParams;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs every core call on one background thread, in the order they were made, and posts the
 * completions to the main looper.
 */
class CoreExecutor {

    /**
     * prepared is false when the core threw. updateNeeded is true when the core's prepareDatabase
     * returned false, and it only matters when prepared is true.
     */
    interface PrepareDbCallback {
        void prepareDb(boolean prepared, boolean updateNeeded);
    }

    /**
     * Returns the raw results text that process parses.
     */
    private interface CoreCall {
        String run(CoreWrapper core) throws Exception;
    }

    /**
     * A single thread is what keeps the core calls in order; a larger pool would let them overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Counted from the call until just before its completion runs on the main thread, so a
     * second call made before then sees the core busy, and the completion itself may start the
     * next one.
     */
    private final AtomicInteger callsInProcess = new AtomicInteger();

    boolean isInProcess() {
        return callsInProcess.get() > 0;
    }

    /**
     * The call is queued behind any recognition already submitted, so the new session starts only
     * after that recognition has run.
     */
    void startNewSession(ProcessParam processParam) {
        executor.execute(() -> CoreWrapper.getInstance().startNewSession());
    }

    void startNewPage(ProcessParam processParam) {
        executor.execute(() -> CoreWrapper.getInstance().startNewPage());
    }

    /**
     * Always returns true. A failure reaches the caller only as action 3 in the completion.
     */
    boolean recognizeBitmap(int command, Bitmap bitmap, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        process(completion, core -> core.process(command, coreParams(imageInputParam, encode(bitmap)), null));
        return true;
    }

    void recognizeBinaryData(byte[] imageData, IDocumentReaderCompletion completion) {
        // The bytes are sent base64-encoded as the image, with no image input parameters.
        process(completion, core -> core.process(12104, coreParams(null, Base64.encodeToString(imageData, Base64.NO_WRAP)), null));
    }

    void recognizeImages(Bitmap[] images, IDocumentReaderCompletion completion) {
        // Each bitmap gets parameters taken from its own width and height.
        ImageInputData[] inputs = new ImageInputData[images.length];
        for (int i = 0; i < images.length; i++) {
            inputs[i] = new ImageInputData(images[i], new ImageInputParam(images[i].getWidth(), images[i].getHeight(), 254));
        }
        recognizeImageInputData(inputs, completion);
    }

    /**
     * Each image after the first is a new page of the same session.
     */
    void recognizeImageInputData(ImageInputData[] inputs, IDocumentReaderCompletion completion) {
        // The page switches run inside the same task as the recognitions, so no other queued call
        // can run between two pages.
        process(completion, core -> {
            String raw = null;
            for (int i = 0; i < inputs.length; i++) {
                if (i > 0) {
                    core.startNewPage();
                }
                raw = core.process(12104, coreParams(inputs[i].getImageInputParam(), encode(inputs[i].getBitmap())), null);
            }
            // Only the last page's raw results are returned; with three images, the results of the
            // third call. With an empty array, raw stays null and is passed to fromRawResults as
            // is.
            return raw;
        });
    }

    void recognizeFrame(byte[] frame, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        recognizeCoreImageData(12101, new CoreImageData[]{new CoreImageData(frame)}, imageInputParam, completion);
    }

    void recognizeCoreImageData(int command, CoreImageData[] frames, ImageInputParam imageInputParam, IDocumentReaderCompletion completion) {
        // Every frame uses the same input parameters and goes to the core as raw bytes, not as an
        // encoded image. Only the last frame's results are kept.
        process(completion, core -> {
            String raw = null;
            for (CoreImageData frame : frames) {
                raw = core.process(command, coreParams(imageInputParam, null), frame.data);
            }
            return raw;
        });
    }

    void prepareDatabase(InitParam initParam, PrepareDbCallback callback) {
        executor.execute(() -> {
            boolean prepared = false;
            boolean updateNeeded = false;
            try {
                // The core returning false means the database needs an update. Any exception
                // leaves both flags false.
                updateNeeded = !CoreWrapper.getInstance().prepareDatabase(initParam);
                prepared = true;
            } catch (Exception e) {
                RegulaLog.d(e);
            }
            boolean finalPrepared = prepared;
            boolean finalUpdateNeeded = updateNeeded;
            postToMain(() -> callback.prepareDb(finalPrepared, finalUpdateNeeded));
        });
    }

    void setTccParams(TccParams params, ITccParamsCompletion completion) {
        // Counted up before queuing, so isInProcess is true from the moment of the call.
        callsInProcess.incrementAndGet();
        executor.execute(() -> {
            boolean accepted = CoreWrapper.getInstance().setTccParams(params.toJson());
            postToMain(() -> {
                callsInProcess.decrementAndGet();
                completion.onSetTccParamsCompleted(accepted, accepted ? null : new DocumentReaderException("TCC params were not accepted"));
            });
        });
    }

    /**
     * Queued after any pending calls, so they finish before the core is torn down.
     */
    void deinit() {
        executor.execute(() -> {
            CoreWrapper core = CoreWrapper.getInstance();
            if (core != null) {
                core.deinit();
            }
        });
    }

    /**
     * Runs the call, makes its raw results DocumentReader's results and hands the same object to
     * the completion: action 1 when processing finished, 0 when not, 3 when the core failed.
     */
    private void process(IDocumentReaderCompletion completion, CoreCall call) {
        // Counted up on the calling thread before queuing, so a check made right after this call
        // already sees the core busy.
        callsInProcess.incrementAndGet();
        executor.execute(() -> {
            int action;
            DocumentReaderResults results = null;
            DocumentReaderException error = null;
            try {
                results = DocumentReaderResults.fromRawResults(call.run(CoreWrapper.getInstance()));
                // The results are stored on the worker thread before the completion is posted, so
                // a screen that reads documentReaderResults afterwards gets these results.
                DocumentReader.Instance().documentReaderResults = results;
                // Only status 1 counts as finished. Any other value, 0 or 2 for example, gives
                // action 0.
                action = results.processingFinishedStatus == 1 ? 1 : 0;
            } catch (Exception e) {
                RegulaLog.d(e);
                action = 3;
                // Parse failures land here too, so a malformed raw string also gives action 3.
                error = new DocumentReaderException(e);
            }
            int finalAction = action;
            DocumentReaderResults finalResults = results;
            DocumentReaderException finalError = error;
            postToMain(() -> {
                callsInProcess.decrementAndGet();
                completion.onCompleted(finalAction, finalResults, finalError);
            });
        });
    }

    /**
     * Runs inside the queued task, so it reads the process params and functionality as they are
     * when the call executes, not when it was made.
     */
    private static String coreParams(ImageInputParam imageInputParam, String image) {
        DocumentReader reader = DocumentReader.Instance();
        return CoreProcessParams.getCoreProcessParams(imageInputParam, reader.processParams(), reader.functionality(), image);
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect. NO_WRAP keeps the Base64 text
     * free of line breaks.
     */
    private static String encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
