/*
 * Holds one completion of the RFID reading unchanged: the action code, the results and the error
 * that RfidViewModel passes on, so the screen can observe a whole completion as one LiveData
 * value. Only code in this package can construct it.
 */
package com.ralnevio.documentreader.api.viewmodel.rfid;

import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

/**
 * One completion of the RFID reading, as the screen forwards it.
 */
public class RfidProcessState {
    private final int action;
    private final DocumentReaderResults results;
    private final DocumentReaderException error;

    RfidProcessState(int action, DocumentReaderResults results, DocumentReaderException error) {
        this.action = action;
        this.results = results;
        this.error = error;
    }

    public int getAction() {
        return action;
    }

    public DocumentReaderResults getResults() {
        return results;
    }

    public DocumentReaderException getError() {
        return error;
    }
}
