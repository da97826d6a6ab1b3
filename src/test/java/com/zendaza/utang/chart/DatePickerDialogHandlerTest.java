/*
 * Opens a DatePickerDialogHandler with a minimum, a maximum and an initial date, each given as
 * day, month and year with months counted from 0. It reads back the date the picker shows as
 * year-month-day, with the month counted from 1.
 */
package com.zendaza.utang.chart;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DatePickerDialogHandlerTest {

    private static String shown(int minDay, int minMonth, int minYear, int maxDay, int maxMonth, int maxYear,
                                int day, int month, int year) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DatePickerDialogHandler(activity, minDay, minMonth, minYear, maxDay, maxMonth, maxYear,
                day, month, year, (dialog, y, m, d) -> { }).show();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // The month is printed plus 1, so month 0 shows as 1.
        return picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth();
    }

    /**
     * The first case's range is 10 March 2020 to 20 June 2021; the other two use 10 March to 20
     * May 2020, where 5 June 2020 clamps to 2020-5-20 and 1 January 2019 clamps to 2020-3-10.
     */
    @Test
    public void initialDateIsClampedAsAWholeDate() {
        // inside the range: kept, though its day is below the minimum's day
        assertEquals("2021-1-5", shown(10, 2, 2020, 20, 5, 2021, 5, 0, 2021));
        // after the range: the maximum date, not the maximum's month with the selected day
        assertEquals("2020-5-20", shown(10, 2, 2020, 20, 4, 2020, 5, 5, 2020));
        // before the range: the minimum date
        assertEquals("2020-3-10", shown(10, 2, 2020, 20, 4, 2020, 1, 0, 2019));
    }
}
