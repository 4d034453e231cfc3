package com.ralnevio.documentreader.api.errors;

/**
 * Codes: 1 state or internal failure, 2 null or bad input, 201 the RFID screen may not start,
 * 202 processing error while the app is in the background. The other constructors leave the
 * code 0.
 */
public class DocumentReaderException extends Exception {
    private final int errorCode;

    public DocumentReaderException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DocumentReaderException(String message) {
        this(0, message);
    }

    public DocumentReaderException(Throwable cause) {
        super(cause);
        this.errorCode = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
