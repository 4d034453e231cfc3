package com.ralnevio.common.utils;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the directory with everything below it. A null path or a missing directory counts
     * as deleted.
     *
     * @return true when nothing is left at the path
     */
    public static boolean deleteDirectory(String path) {
        if (path == null) {
            return true;
        }
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return !file.exists() || file.delete();
    }
}
