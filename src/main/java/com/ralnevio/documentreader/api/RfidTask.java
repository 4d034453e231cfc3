/*
 * Reads a chip on a background thread. doInBackground connects the tag and blocks in the core's
 * readRfid, whose callback is turned by publishProgress into onProgressUpdate calls on the main
 * thread, and the returned map carries the outcome to onPostExecute.
 * DocumentReader.documentReaderResults is shared state: each notification is attached to whatever
 * object it holds at that moment.
 */
package com.ralnevio.documentreader.api;

import android.os.AsyncTask;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.enums.eRFID_ErrorCodes;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.results.DocumentReaderNotification;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import java.util.HashMap;
import java.util.Map;

/**
 * Connects the tag and runs the core's RFID reading through the transceiver. The core's progress
 * goes to the completion as action 5; the reading ends with action 1 and DocumentReader's
 * results, or with action 3 and the error.
 */
class RfidTask extends AsyncTask<Object, Object, Map<String, Object>> {
    private final IUniversalNfcTag tag;
    private final IDocumentReaderCompletion completion;

    RfidTask(IUniversalNfcTag tag, IDocumentReaderCompletion completion) {
        this.tag = tag;
        this.completion = completion;
    }

    @Override
    protected Map<String, Object> doInBackground(Object... objects) {
        // The map ends with exactly one of "results" or "error", because the results are put last
        // and any exception before that skips the put; onPostExecute picks its branch by which key
        // is present.
        Map<String, Object> result = new HashMap<>();
        try {
            tag.connect();
            String raw = CoreWrapper.getInstance().readRfid((code, value) -> publishProgress(code, value));
            DocumentReaderResults results = DocumentReaderResults.fromRawResults(raw);
            // Stored on the reader as well as in the map, so the reader's current results become
            // the chip's results once parsing succeeds.
            DocumentReader.Instance().documentReaderResults = results;
            result.put("results", results);
        } catch (Exception e) {
            RegulaLog.d(e);
            result.put("error", e);
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        DocumentReaderNotification notification = new DocumentReaderNotification();
        notification.code = (Integer) values[0];
        notification.value = (Integer) values[1];
        // The notification is set on the reader's current results object, so each action 5 call
        // passes that same shared object carrying a new notification.
        DocumentReaderResults results = DocumentReader.Instance().documentReaderResults;
        results.documentReaderNotification = notification;
        completion().onCompleted(5, results, null);
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        DocumentReaderResults results = (DocumentReaderResults) result.get("results");
        // Missing results means doInBackground caught an exception, so the caught exception is
        // wrapped and no results are passed.
        if (results == null) {
            completion().onCompleted(3, null, new DocumentReaderException((Exception) result.get("error")));
            return;
        }

        // A lost chip is flagged in SharedObject and is still reported as action 3 below, since
        // only RFID_ERROR_NO_ERROR counts as success.
        if (results.rfidResult == eRFID_ErrorCodes.RFID_ERROR_CHIP_LOST) {
            SharedObject.rfidSessionWasInvalidated = true;
        }
        if (results.rfidResult == eRFID_ErrorCodes.RFID_ERROR_NO_ERROR) {
            completion().onCompleted(1, results, null);
        } else {
            completion().onCompleted(3, results, new DocumentReaderException("RFID reading failed with result " + results.rfidResult));
        }
    }

    /**
     * readRFID rebinds the transceiver's completion on every call, so the latest one is told.
     */
    private IDocumentReaderCompletion completion() {
        UniversalDataTransceiver transceiver = DocumentReader.Instance().universalDataTransceiver;
        return transceiver.rfidCompletion != null ? transceiver.rfidCompletion : completion;
    }
}
