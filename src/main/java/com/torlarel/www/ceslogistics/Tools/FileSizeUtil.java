package com.torlarel.www.ceslogistics.Tools;

import java.io.File;

public class FileSizeUtil {
    /**
     * Size of a file, or of all files under a folder, in the unit sizeType names: 1 bytes,
     * 2 kilobytes, 3 megabytes, 4 gigabytes.
     */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        return getSize(new File(filePath)) / Math.pow(1024, sizeType - 1);
    }

    private static long getSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getSize(f);
            }
        }
        return size;
    }
}
