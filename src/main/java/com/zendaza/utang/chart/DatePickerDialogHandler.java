/*
 * Wraps an Android DatePickerDialog that limits choices to a minimum and maximum date and reports
 * the chosen date to a DateSelectListener. Months are zero-based throughout, as Calendar and
 * DatePickerDialog use them. The constructor first clamps the initial date into the range. It then
 * sets the picker's minimum to the start of the first day and its maximum to the end of the last
 * day. create pulls day, month and year from three Calendars, and show displays the dialog that
 * was already built.
 */
package com.zendaza.utang.chart;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.telvitia.state.LogHelper;
import com.zendaza.xuetang.R;

import java.text.ParseException;
import java.util.Calendar;

public class DatePickerDialogHandler {
    private Activity activity;
    private DateSelectListener listener;
    private android.app.DatePickerDialog dialog;

    public DatePickerDialogHandler(
            Activity baseActivity,
            int minDay,
            int minMonth,
            int minYear,
            int maxDay,
            int maxMonth,
            int maxYear,
            int day,
            int month,
            int year,
            DateSelectListener onClickListener) {
        LogHelper.debug("DatePickerDialogHandler",
                "DatePickerDialogHandler.DatePickerDialogHandler(" +
                        "baseActivity = [" + baseActivity + "], " +
                        "minDay = [" + minDay + "], " +
                        "minMonth = [" + minMonth + "], " +
                        "minYear = [" + minYear + "], " +
                        "maxDay = [" + maxDay + "], " +
                        "maxMonth = [" + maxMonth + "], " +
                        "maxYear = [" + maxYear + "], " +
                        "day = [" + day + "], " +
                        "month = [" + month + "], " +
                        "year = [" + year + "], " +
                        "onClickListener = [" + onClickListener + "])");
        this.activity = baseActivity;
        this.listener = onClickListener;
        // The selected date is clamped to the min–max range as a whole date.
        final int date = Math.min(Math.max(year * 10000 + month * 100 + day,
                minYear * 10000 + minMonth * 100 + minDay), maxYear * 10000 + maxMonth * 100 + maxDay);
        // Packing the fields as year*10000 + month*100 + day makes integer order match date order,
        // since day and month both stay below 100. For example, day 5 and month 2 of year Y give
        // Y*10000 + 205. Here % 100 yields 5, / 100 % 100 yields 2, and / 10000 yields Y.
        final int clampedDay = date % 100;
        final int clampedMonth = date / 100 % 100;
        final int clampedYear = date / 10000;
        dialog = new android.app.DatePickerDialog(
                activity, R.style.TransparentHoloDialog
                , new android.app.DatePickerDialog.OnDateSetListener() {

            // dialog is read when the date is set, after the constructor has assigned it. A
            // ParseException from the listener is only printed, and the dialog still closes.
            @Override
            public void onDateSet(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
                try {
                    listener.onClick(dialog, year, monthOfYear, dayOfMonth);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, clampedYear, clampedMonth, clampedDay);

        DatePicker datePicker = dialog.getDatePicker();

        // Calendar.getInstance starts from the current time, so every time field is overwritten to
        // pin the minimum to midnight of the minimum day.
        Calendar mincld = Calendar.getInstance();
        mincld.set(Calendar.YEAR, minYear);
        mincld.set(Calendar.MONTH, minMonth);
        mincld.set(Calendar.DAY_OF_MONTH, minDay);
        mincld.set(Calendar.HOUR_OF_DAY, 0);
        mincld.set(Calendar.MINUTE, 0);
        mincld.set(Calendar.SECOND, 0);
        mincld.set(Calendar.MILLISECOND, 0);

        datePicker.setMinDate(mincld.getTimeInMillis());

        Calendar maxcld = Calendar.getInstance();
        maxcld.set(Calendar.YEAR, maxYear);
        maxcld.set(Calendar.MONTH, maxMonth);
        maxcld.set(Calendar.DAY_OF_MONTH, maxDay);
        // The maximum is set to 23:59:59 of its day, so the whole last day stays selectable.
        maxcld.set(Calendar.HOUR_OF_DAY, 23);
        maxcld.set(Calendar.MINUTE, 59);
        maxcld.set(Calendar.SECOND, 59);
        maxcld.set(Calendar.MILLISECOND, 0);

        datePicker.setMaxDate(maxcld.getTimeInMillis());
    }

    /**
     * Calendar.DATE is the day of the month. Calendar.MONTH is zero-based and is passed unchanged,
     * which is what DatePickerDialog expects.
     */
    public static DatePickerDialogHandler create(
            Activity baseActivity,
            Calendar min,
            Calendar max,
            Calendar selected,
            DateSelectListener onClickListener) {
        return new DatePickerDialogHandler(
                baseActivity,
                min.get(Calendar.DATE),
                min.get(Calendar.MONTH),
                min.get(Calendar.YEAR),
                max.get(Calendar.DATE),
                max.get(Calendar.MONTH),
                max.get(Calendar.YEAR),
                selected.get(Calendar.DATE),
                selected.get(Calendar.MONTH),
                selected.get(Calendar.YEAR),
                onClickListener
        );
    }

    public void show() {
        dialog.show();
    }

    /**
     * month is zero-based, exactly as DatePickerDialog delivers it, and is not adjusted before
     * reaching this callback.
     */
    public interface DateSelectListener {
        void onClick(android.app.DatePickerDialog dialogInterface, int year, int month, int day)
                throws ParseException;
    }
}
