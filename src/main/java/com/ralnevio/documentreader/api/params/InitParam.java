/*
 * Holds two path strings, storagePath and applicationPath, set once in the constructor and only
 * read afterwards; nothing here checks them for null.
 */
package com.ralnevio.documentreader.api.params;

/**
 * The paths the core prepares the database in.
 */
public class InitParam {
    private final String storagePath;
    private final String applicationPath;

    public InitParam(String storagePath, String applicationPath) {
        this.storagePath = storagePath;
        this.applicationPath = applicationPath;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public String getApplicationPath() {
        return applicationPath;
    }
}
