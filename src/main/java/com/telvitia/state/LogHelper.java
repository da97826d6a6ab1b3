/*
 * Sends each message to Android's Log at the matching level when enabled is true, and also
 * forwards it to an optional shared printer regardless of that flag.
 */
package com.telvitia.state;

import android.util.Log;

/**
 * 日志输出帮助类
 */
public class LogHelper {

    /**
     * 日志接口
     */
    public interface LogPrinter {
        void print(String tag, String msg);
    }


    /**
     * Shared by every caller of this class; null means messages go only to Android's Log.
     */
    public static LogPrinter printer;

    /**
     * Controls only the Android Log output; the printer still receives every message when this is
     * false.
     */
    public static boolean enabled = true;


    public static void setPrinter(LogPrinter printer) {
        LogHelper.printer = printer;
    }

    public static final void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
        dispatch(tag, msg);
    }

    public static final void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
        dispatch(tag, msg);
    }

    public static final void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
        dispatch(tag, msg);
    }

    public static final void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
        dispatch(tag, msg);
    }

    /**
     * Any exception from the printer is caught and its stack trace printed, so it does not reach
     * the caller of error, debug, warn or info.
     */
    private static void dispatch(String tag, String msg) {
        try {
            if (printer != null) {
                printer.print(tag, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
