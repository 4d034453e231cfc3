package com.ralnevio.documentreader.api.utils;

import com.ralnevio.common.utils.FileUtil;

import java.io.File;

public class Common {

    /**
     * @return true when the file is gone afterwards, so a file that was never there counts as
     * deleted
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * Moves fromDir/fileName to toDir/fileName, replacing what is there.
     *
     * @return true when the file was moved
     */
    public static boolean moveFile(String fromDir, String fileName, String toDir) {
        File target = new File(toDir, fileName);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        deleteFile(target.getPath());
        return new File(fromDir, fileName).renameTo(target);
    }

    public static boolean deleteDirectory(String path) {
        return FileUtil.deleteDirectory(path);
    }
}
