package com.ralnevio.documentreader.api;

/**
 * The bytes of one camera frame.
 */
class CoreImageData {
    final byte[] data;

    CoreImageData(byte[] data) {
        this.data = data;
    }
}
