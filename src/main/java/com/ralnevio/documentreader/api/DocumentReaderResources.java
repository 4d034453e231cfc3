package com.ralnevio.documentreader.api;

import android.content.Context;

import com.ralnevio.common.utils.RegulaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class DocumentReaderResources {

    /**
     * Makes the application path, and writes a custom database there as db.dat.
     *
     * @return false when either failed
     */
    static boolean initResources(Context context, String applicationPath, byte[] customDb) {
        File directory = new File(applicationPath);
        directory.mkdirs();
        if (customDb == null) {
            return directory.isDirectory();
        }

        try (FileOutputStream out = new FileOutputStream(new File(directory, "db.dat"))) {
            out.write(customDb);
            return true;
        } catch (IOException e) {
            RegulaLog.d(e);
            return false;
        }
    }
}
