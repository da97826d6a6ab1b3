/*
 * Formats epoch milliseconds in the default time zone and locale. Each call builds a new
 * SimpleDateFormat, so threads share no formatter state.
 */
package com.lorrorix.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    // 毫秒时间戳转为 "yyyy-MM-dd HH:mm"
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
