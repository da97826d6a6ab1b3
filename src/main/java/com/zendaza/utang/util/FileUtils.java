/*
 * Static file helpers that sum sizes through directory trees, format a byte count, empty or delete
 * files, write a byte array, and list a directory's plain files in name order.
 */
package com.zendaza.utang.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FileUtils {

    // 文件或目录（含子目录）的总大小
    public static long getTotalSize(File... files) {
        long total = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                // listFiles returns null for an unreadable directory, and such a directory adds 0
                // instead of failing.
                File[] children = file.listFiles();
                total += children == null ? 0 : getTotalSize(children);
            } else {
                total += file.length();
            }
        }
        return total;
    }

    /**
     * Uses 1024-based units with two decimals and a US locale, so the separator is always a dot:
     * 1023 gives "1023B", 1536 gives "1.50KB" and 3145728 gives "3.00MB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }

    // 清空目录里的内容，目录本身保留
    public static void clearFiles(File... dirs) {
        for (File dir : dirs) {
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }
            // A subdirectory is emptied first, because File.delete does not remove a directory
            // that still has entries.
            for (File child : children) {
                if (child.isDirectory()) {
                    clearFiles(child);
                }
                child.delete();
            }
        }
    }

    public static void deleteFiles(File... files) {
        for (File file : files) {
            file.delete();
        }
    }

    public static void writeBytes(byte[] bytes, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        // The stream is closed in finally even when write throws.
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    // 目录下的文件（不含子目录），按名字排序；目录不存在时为空
    public static List<File> listFiles(String dir) {
        List<File> list = new ArrayList<>();
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    list.add(child);
                }
            }
        }
        // Files compare by their abstract pathnames, so with one shared parent this is name order.
        Collections.sort(list);
        return list;
    }
}
