package com.ralnevio.documentreader.api.completions;

import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

public interface IDocumentReaderCompletion {
    /**
     * @param action 0 not finished, 1 complete, 2 cancelled, 3 error, 5 RFID notification,
     *               10 timeout
     */
    void onCompleted(int action, DocumentReaderResults results, DocumentReaderException error);
}
