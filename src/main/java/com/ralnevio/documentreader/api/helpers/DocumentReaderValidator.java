/*
 * Every public check funnels into performProcessingInputCheck, which tests in a fixed order:
 * completion present, then each input non-null, then the reader ready. The screen-start checks
 * test a busy flag only after all of that passes. fail logs the message, reports to the completion
 * and returns false, so a caller can return its result directly.
 */
package com.ralnevio.documentreader.api.helpers;

import android.content.Context;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

/**
 * Checks run before processing or starting a screen. A failed check returns false and reports
 * action 3 to the completion, code 2 for a null input and 1 for a state; without a completion
 * nothing is started and nobody is told.
 */
public class DocumentReaderValidator {

    public static boolean performProcessingInputCheck(IDocumentReaderCompletion completion, Object... inputs) {
        if (completion == null) {
            RegulaLog.d("===IDocumentReaderCompletion is null===");
            return false;
        }
        // A null varargs array counts as a null input. A call with no inputs at all skips the loop
        // and goes straight to the readiness test.
        if (inputs == null) {
            return fail(completion, 2, "Input cannot be null");
        }
        for (Object input : inputs) {
            if (input == null) {
                return fail(completion, 2, "Input cannot be null");
            }
        }
        // Readiness comes after the inputs, so a null input is reported with code 2 even when the
        // reader is not initialized.
        if (!DocumentReader.Instance().isReady()) {
            return fail(completion, 1, "Document Reader is not initialized");
        }
        return true;
    }

    public static boolean performActivityStartInputCheck(Context context, IDocumentReaderCompletion completion, boolean isShowing) {
        return performScreenStartCheck(context, completion, isShowing, "Scanner is already showing");
    }

    public static boolean performProcessingRfidInputCheck(IDocumentReaderCompletion completion, IUniversalNfcTag tag) {
        // The tag is the only input, so a null tag gives code 2 and an unready reader gives code
        // 1.
        return performProcessingInputCheck(completion, tag);
    }

    public static boolean performRfidActivityStartInputCheck(Context context, IDocumentReaderCompletion completion, boolean isReading) {
        return performScreenStartCheck(context, completion, isReading, "RFID reading is already in process");
    }

    private static boolean performScreenStartCheck(Context context, IDocumentReaderCompletion completion, boolean isBusy, String busyMessage) {
        // The context is passed as the single input, so a null context fails with code 2 before
        // the busy flag is looked at.
        if (!performProcessingInputCheck(completion, context)) {
            return false;
        }
        if (isBusy) {
            return fail(completion, 1, busyMessage);
        }
        return true;
    }

    private static boolean fail(IDocumentReaderCompletion completion, int code, String message) {
        RegulaLog.d(message);
        completion.onCompleted(3, null, new DocumentReaderException(code, message));
        return false;
    }
}
