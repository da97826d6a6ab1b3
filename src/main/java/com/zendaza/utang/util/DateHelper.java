/*
 * Merges two Dates: the calendar day comes from one and the time of day from the other.
 */
package com.zendaza.utang.util;

import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    // 取datePart的年月日与timePart的时间合并
    public static Date copyDatePart(Date datePart, Date timePart) {

        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(timePart);

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(datePart);

        // Only year, month and day are overwritten, so the hour, minute, second and millisecond of
        // timePart survive; both calendars use the default time zone.
        timeCalendar.set(Calendar.YEAR, dateCalendar.get(Calendar.YEAR));
        timeCalendar.set(Calendar.MONTH, dateCalendar.get(Calendar.MONTH));
        timeCalendar.set(Calendar.DAY_OF_MONTH, dateCalendar.get(Calendar.DAY_OF_MONTH));

        return timeCalendar.getTime();
    }

}
