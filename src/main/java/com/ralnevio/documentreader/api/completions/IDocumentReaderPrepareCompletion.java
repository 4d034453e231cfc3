/*
 * Called when a prepare step ends, with a success flag and an optional DocumentReaderException.
 */
package com.ralnevio.documentreader.api.completions;

import com.ralnevio.documentreader.api.errors.DocumentReaderException;

public interface IDocumentReaderPrepareCompletion {
    void onPrepareCompleted(boolean success, DocumentReaderException error);
}
