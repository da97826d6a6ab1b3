/*
 * A modal dialog for entering a reference glucose value and the time it was measured, for one
 * sensor. show reads the sensor's latest record and latest type-6 log time, and from them sets the
 * window of allowed times, the default time and the labels. The add button checks the value and
 * the time against that window and hands the result to a ReferenceListener. Values are typed in
 * the display unit and passed back converted to the stored unit. show or showForEdit must run
 * before the date picker or a save, because they set the window and the listener.
 */
package com.zendaza.utang.chart;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zendaza.utang.AppContext;
import com.zendaza.utang.util.UnitConverter;
import com.zendaza.xuetang.R;
import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LogRecordHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReferenceDialog implements View.OnClickListener {
    private AlertDialog dialog;
    private final View view;
    private Activity context;
    private SensorInfo sensorInfo;
    private TextView timeView;
    private TextView dateView;
    private EditText referenceInput;
    private Button addButton;
    private Button cancelButton;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * The chosen measurement time; the date and time pickers edit it in place and save reports it.
     */
    private Calendar calendar = Calendar.getInstance();
    private final AppContext appContext;

    /**
     * The allowed window for the measurement time, in whole minutes, set by show. These stay at
     * zero, and the calendars stay null, until show finds both a record and a log time.
     */
    private long startMillis;
    private long endMillis;
    private long logTimeMillis;
    private Calendar startCalendar;
    private Calendar endCalendar;

    private ReferenceListener listener;
    private TextView rangeView;

    public ReferenceDialog(Activity context, SensorInfo sensorInfo) {
        this.context = context;
        this.sensorInfo = sensorInfo;
        this.calendar.setTimeInMillis(System.currentTimeMillis());
        this.appContext = (AppContext) this.context.getApplication();
        // Inflated without a parent; the builder in initViews makes it the dialog's content.
        this.view = LayoutInflater.from(this.context).inflate(R.layout.dlg_reference_add, null);
        initViews();
    }

    private void initViews() {
        this.dateView = (TextView) this.view.findViewById(R.id.tv_measure_date);
        this.dateView.setOnClickListener(this);

        referenceInput = (EditText) this.view.findViewById(R.id.tv_reference);
        TextView unit = (TextView) this.view.findViewById(R.id.tv_glucose_units);

        this.timeView = (TextView) this.view.findViewById(R.id.tv_measure_time);
        this.timeView.setOnClickListener(this);

        startTimeView = (TextView) this.view.findViewById(R.id.tv_start_time);
        endTimeView = (TextView) this.view.findViewById(R.id.tv_end_time);

        this.addButton = (Button) this.view.findViewById(R.id.btn_add);
        this.addButton.setOnClickListener(this);

        this.cancelButton = (Button) this.view.findViewById(R.id.btn_cancel);

        rangeView = (TextView) this.view.findViewById(R.id.tv_range);
        // The bounds 3 and 20 in the stored unit are converted and cut to whole numbers for this
        // hint, while onClick checks against the unrounded converted values.
        rangeView.setText(String.format(Locale.getDefault(), context.getResources().getString(R.string.prompt_input_reference_range),
                (int) UnitConverter.toUnitDouble(context, 3), (int) UnitConverter.toUnitDouble(context, 20)));

        this.cancelButton.setOnClickListener(this);

        // Not cancelable, so only the two buttons close it.
        this.dialog = new AlertDialog.Builder(this.context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.add_reference))
                .setView(view).create();

        unit.setText(UnitConverter.getUnitLabel(context));
    }

    /**
     * Shows the stored value with one decimal and a decimal point, as the save parses it. Passing
     * false to show keeps this timestamp instead of resetting it to the window end.
     */
    public void showForEdit(ReferenceListener listener, BgReference bgReference) {
        // Converts the stored reference to the display unit before it is shown.
        referenceInput.setText(String.format(Locale.US, "%1.1f", UnitConverter.toUnitInt(context, bgReference.getReference())));
        calendar.setTimeInMillis(bgReference.getTimestamp());
        show(listener, false);
    }

    public void show(ReferenceListener listener, boolean isAdd) {
        this.listener = listener;
        this.dialog.show();

        // Both lookups are repeated on save. If either is missing here, the window, the default
        // time and the labels are left unchanged, and a save is then refused.
        BgRecord latestRecord = AssistantRecordHelper.findLatestRecord(this.appContext, this.sensorInfo.getSensorId());
        logTimeMillis = LogRecordHelper.getLatestType6Time(appContext, sensorInfo.getSensorId());
        if (latestRecord != null && logTimeMillis != 0) {
            // allowed window: from 183 minutes after the log time up to 90 seconds after the latest record
            endMillis = latestRecord.getTimestamp() + 90000L;
            endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(endMillis);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
            // Seconds and milliseconds are zeroed so both bounds fall on whole minutes. Example: a
            // latest record at 14:10:40 plus 90 s is 14:12:10, so the end becomes 14:12, and a log
            // time of 08:00:00 gives a start of 11:03.
            endMillis = endCalendar.getTimeInMillis();

            startMillis = logTimeMillis + 10980000L;
            startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(startMillis);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            startMillis = startCalendar.getTimeInMillis();

            // A new entry starts at the window end with an empty field. Editing keeps the value
            // and time set by showForEdit and only changes the button text and the title.
            if (isAdd) {
                this.calendar.setTimeInMillis(endMillis);
                referenceInput.setText("");
                this.addButton.setText(R.string.add);
            } else {
                this.addButton.setText(R.string.modify);
                dialog.setTitle(context.getString(R.string.modify_reference));
            }
            this.dateView.setText(DateFormats.dayFormat.format(this.calendar.getTime()));
            this.timeView.setText(DateFormats.timeFormat.format(this.calendar.getTime()));
            startTimeView.setText(appContext.getString(R.string.From) + DateFormats.minuteFormat.format(new Date(startMillis)));
            endTimeView.setText(appContext.getString(R.string.to) + DateFormats.minuteFormat.format(new Date(endMillis)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                // Empty input only shows a toast and keeps the dialog open, as every failed check
                // below does.
                if (referenceInput.getText().toString().isEmpty()) {
                    Toast.makeText(context, R.string.modify_reference, Toast.LENGTH_SHORT).show();
                    return;
                }

                double reference = Double.parseDouble(referenceInput.getText().toString().trim());
                // The check runs in the display unit against 3 and 20 in the stored unit,
                // converted, with both ends allowed.
                if (reference > UnitConverter.toUnitDouble(context, 20) || reference < UnitConverter.toUnitDouble(context, 3)) {
                    Toast.makeText(context, String.format(Locale.getDefault(), context.getResources().getString(R.string.prompt_input_reference_range),
                            (int) UnitConverter.toUnitDouble(context, 3), (int) UnitConverter.toUnitDouble(context, 20)), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Re-queried so a save is refused when the sensor data is gone, though the window
                // compared next is the one computed in show.
                BgRecord latestRecord = AssistantRecordHelper.findLatestRecord(this.appContext, this.sensorInfo.getSensorId());
                long latestMillis = LogRecordHelper.getLatestType6Time(appContext, sensorInfo.getSensorId());
                if (latestRecord == null || latestMillis == 0) {
                    Toast.makeText(context, R.string.prompt_Get_data_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both ends are inclusive. The date picker receives the window calendars, but the
                // time picker gets no bounds, so a time outside the window is caught here.
                if (calendar.getTimeInMillis() > endMillis || calendar.getTimeInMillis() < startMillis) {
                    Toast.makeText(context, R.string.prompt_start_time_input_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The value goes back to the stored unit before the listener sees it, and the
                // dialog closes only after a successful save.
                this.listener.onSave(this.calendar.getTime(), UnitConverter.fromUnitDouble(context, reference));
                this.dialog.dismiss();
                break;
            case R.id.btn_cancel:
                this.dialog.dismiss();
                break;
            case R.id.tv_measure_date:
                // Only year, month and day change; the time of day is kept.
                DatePickerDialogHandler
                        .create(this.context,
                                startCalendar, endCalendar, calendar,
                                new DatePickerDialogHandler.DateSelectListener() {
                                    @Override
                                    public void onClick(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                                        calendar.set(Calendar.YEAR, year);
                                        calendar.set(Calendar.MONTH, monthOfYear);
                                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        ReferenceDialog.this.dateView.setText(DateFormats.dayFormat.format(calendar.getTime()));
                                    }
                                })
                        .show();
                break;
            case R.id.tv_measure_time:
                // Only hour and minute change; the seconds already in calendar stay as they are.
                new TimePickerHelper(this.context, this.calendar.get(Calendar.HOUR_OF_DAY), this.calendar.get(Calendar.MINUTE), new TimePickerHelper.TimeSetCallback() {
                    @Override
                    public void onClick(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        ReferenceDialog.this.timeView.setText(DateFormats.timeFormat.format(calendar.getTime()));
                    }
                }).show();
        }
    }

    /**
     * Receives the measurement time and the reference value in the stored unit.
     */
    public interface ReferenceListener {
        void onSave(Date measureDate, double reference);
    }
}
