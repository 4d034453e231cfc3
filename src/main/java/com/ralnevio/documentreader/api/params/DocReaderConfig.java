/*
 * Configuration carrying license bytes and, with the two-argument constructor, a custom database.
 * The one-argument form leaves the database null.
 */
package com.ralnevio.documentreader.api.params;

public class DocReaderConfig extends BaseDocReaderConfig {
    private final byte[] license;

    public DocReaderConfig(byte[] license) {
        super(null);
        this.license = license;
    }

    public DocReaderConfig(byte[] license, byte[] customDb) {
        super(customDb);
        this.license = license;
    }

    public byte[] getLicense() {
        return license;
    }
}
