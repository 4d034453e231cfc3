package com.ralnevio.documentreader.api.completions;

/**
 * Receives the core's requests during RFID reading; no line calls a member of it.
 */
public interface IRfidReaderRequest {
}
