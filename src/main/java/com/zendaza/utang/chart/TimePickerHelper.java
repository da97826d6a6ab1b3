/*
 * Builds one 24-hour TimePickerDialog in the given style, preset to the hour and minute passed in,
 * and forwards the picked time to TimeSetCallback. show then opens that dialog.
 */
package com.zendaza.utang.chart;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.zendaza.xuetang.R;

/**
 * Wraps a 24-hour TimePickerDialog, the sibling of DatePickerDialogHandler.
 */
public class TimePickerHelper {
    private TimePickerDialog dialog;

    public TimePickerHelper(Activity activity, int hourOfDay, int minute, final TimeSetCallback callback) {
        // The dialog is built only once, here, so every call to show opens this same instance.
        dialog = new TimePickerDialog(activity, R.style.TransparentHoloDialog, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                callback.onClick(view, hourOfDay, minute);
            }
        }, hourOfDay, minute, true);
    }

    public void show() {
        dialog.show();
    }

    /**
     * Receives the picked hour (0-23) and minute.
     */
    public interface TimeSetCallback {
        void onClick(TimePicker view, int hourOfDay, int minute);
    }
}
