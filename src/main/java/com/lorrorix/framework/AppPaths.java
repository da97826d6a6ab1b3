/*
 * Fixed directory paths under an xuetang folder at the root of external storage, computed once
 * when the class loads. The fields are public and not final, so other code can reassign them.
 */
package com.lorrorix.framework;

import android.os.Environment;

import java.io.File;

/**
 * 应用在外部存储上的目录。
 */
public class AppPaths {
    private static final String ROOT = Environment.getExternalStorageDirectory() + File.separator + "xuetang";

    public static String cachePath = ROOT + File.separator + "cache";
    public static String tempPath = ROOT + File.separator + "temp";
    public static String downloadPath = ROOT + File.separator + "download";
    public static String logPath = ROOT + File.separator + "log";
    public static String dataPath = ROOT + File.separator + "data";
    public static String imageCachePath = ROOT + File.separator + "image";
}
