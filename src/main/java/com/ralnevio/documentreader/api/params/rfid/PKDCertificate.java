package com.ralnevio.documentreader.api.params.rfid;

/**
 * A certificate for the chip's authentication, with its type.
 */
public class PKDCertificate {
    public byte[] binaryData;
    public int resourceType;

    public PKDCertificate(byte[] binaryData, int resourceType) {
        this.binaryData = binaryData;
        this.resourceType = resourceType;
    }
}
