/*
 * Lets the user record or edit a special event: free text at a chosen date and time, uploaded as a
 * UserRecord. Callers open it through start, which passes the sensor and an optional existing
 * record as extras. onCreate finds the views, then loadRecord puts the current moment into the
 * date and time views as text and Date tag. When a record was passed, loadRecord replaces those
 * values with the record's own. The pickers replace the tags, and saveRecord combines them,
 * rejects a moment after now and uploads, closing the screen on success.
 */
package com.zendaza.utang.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrorix.framework.util.HttpRequest.ApiResult;
import com.lorrorix.framework.util.HttpRequest.HttpCallback;
import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.zendaza.utang.chart.DatePickerDialogHandler;
import com.zendaza.utang.chart.TimePickerHelper;
import com.zendaza.utang.util.DateHelper;
import com.zendaza.utang.util.GlucoseRecordSync;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordSpecialActivity extends BaseActivity implements View.OnClickListener {

    private TextView dateView;
    private TextView timeView;
    private TextView labelView;
    private EditText eventInput;
    private Button saveButton;

    /**
     * Null for a new event until saveRecord creates one. An edited record keeps any fields that
     * saveRecord does not set.
     */
    private UserRecord userRecord;
    /**
     * Read from the "SENSOR_INFO" extra. saveRecord and pickDate both read it, so start needs a
     * sensor.
     */
    private SensorInfo sensorInfo;

    /**
     * The extra keys must match those read in loadRecord. data may be null to create
     * a new record.
     */
    public static void start(Context from, SensorInfo sensorInfo, UserRecord data) {
        Intent intent = new Intent(from, RecordSpecialActivity.class);
        intent.putExtra("SENSOR_INFO", sensorInfo);
        intent.putExtra("DATA", data);

        from.startActivity(intent);
    }

    /**
     * Sets now as the default text and tag before reading extras, so both views hold a Date even
     * without a record. Must run after initViews. Invalid behavior JSON throws after
     * the time fields are set.
     */
    private void loadRecord() throws JSONException {
        Date date = new Date(System.currentTimeMillis());
        timeView.setText(DateFormats.timeFormat.format(date));
        timeView.setTag(date);
        dateView.setText(DateFormats.monthDayFormat.format(date));
        dateView.setTag(date);

        // These keys differ from the "bg_Sensor_Info" and "data" keys that RecordSleepActivity
        // reads.
        sensorInfo = (SensorInfo) getIntent().getSerializableExtra("SENSOR_INFO");

        UserRecord record = (UserRecord) getIntent().getSerializableExtra("DATA");

        if (record == null)
            return;

        userRecord = record;

        Date recordTime = new Date(userRecord.getTimestamp());
        timeView.setText(DateFormats.timeFormat.format(recordTime));
        timeView.setTag(recordTime);
        dateView.setText(DateFormats.monthDayFormat.format(recordTime));
        dateView.setTag(recordTime);

        // The description lives under "value". A missing key shows as empty text.
        JSONObject behavior = new JSONObject(userRecord.getBehavior());
        String eventText = behavior.optString("value", "");
        eventInput.setText(eventText);

    }

    private void initViews() {

        setupToolbar().setTitle(R.string.special_event2);

        dateView = (TextView) findViewById(R.id.tv_special_date);
        timeView = (TextView) findViewById(R.id.tv_special_time);
        labelView = (TextView) findViewById(R.id.textView5);
        eventInput = (EditText) findViewById(R.id.et_record_diet);
        saveButton = (Button) findViewById(R.id.btn_save);

        dateView.setOnClickListener(this);
        timeView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    /**
     * Whatever text is in eventInput, including empty text, is stored under "value". The only
     * check is that the moment is not later than now.
     */
    private void saveRecord() {

        if (userRecord == null)
            userRecord = new UserRecord();

        // The moment comes from DateHelper.copyDatePart over the date tag and the time tag. Each
        // tag was set either by loadRecord or by a picker.
        Date recordTime = DateHelper.copyDatePart((Date) dateView.getTag(), (Date) timeView.getTag());

        userRecord.setTimestamp(recordTime.getTime());
        // The uid string must be a decimal int for parseInt.
        userRecord.setUserId(Integer.parseInt(getAppContext().getUserStore().getUid()));

        JSONObject behavior = new JSONObject();
        try {
            behavior.put("value", eventInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        userRecord.setBehavior(behavior.toString());

        // A fixed type code for this entry kind. RecordSleepActivity uses 15.
        userRecord.setType(18);
        userRecord.setIsUpdate(0);
        userRecord.setSensorId(sensorInfo.getSensorId());

        // A moment equal to now passes. After this early return, the timestamp and user id already
        // written stay on userRecord until the next attempt overwrites them.
        if (userRecord.getTimestamp() > System.currentTimeMillis()) {
            ToastUtil.showToast(getActivity(), getString(R.string.record_happen));
            return;
        }

        // On success a toast is shown through showToastOnUiThread, the "BGDetails2" broadcast goes
        // out and the activity finishes. On failure ApiResult handles the error and the screen
        // stays open.
        GlucoseRecordSync.uploadRecord(getAppContext(), userRecord, new HttpCallback() {
            @Override
            public void onFailure(ApiResult result) {
                result.handleError();
            }

            @Override
            public void onSuccess(ApiResult result) {
                ToastUtil.showToastOnUiThread(getActivity(), getString(R.string.app_save_successful));
                LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(new Intent("BGDetails2"));
                finish();
            }
        });

    }

    /**
     * The picker opens at the current hour and minute, not at the time shown. The new tag keeps
     * today's date and the current seconds, and saveRecord combines it with dateView's tag.
     */
    private void pickTime() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        TimePickerHelper timePickerHelper = new TimePickerHelper(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), new TimePickerHelper.TimeSetCallback() {
            @Override
            public void onClick(TimePicker t, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                timeView.setText(DateFormats.timeFormat.format(calendar.getTime()));
                timeView.setTag(calendar.getTime());
            }
        });

        timePickerHelper.show();
    }


    /**
     * Months are zero-based in both Calendar and DatePickerDialog. The start arguments come from
     * the sensor's resolved timestamp, the end ones from today and the selected ones from the date
     * currently shown.
     */
    private void pickDate() {
        // Only year, month and day are set on this calendar, so the new tag keeps the current time
        // of day. saveRecord combines it with timeView's tag.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));

        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH);
        int endDate = calendar.get(Calendar.DATE);

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date(sensorInfo.resolveTimestamp(getAppContext())));
        int startYear = startCalendar.get(Calendar.YEAR);
        int startMonth = startCalendar.get(Calendar.MONTH);
        int startDate = startCalendar.get(Calendar.DATE);

        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTime((Date) dateView.getTag());
        int selectedYear = selectedCalendar.get(Calendar.YEAR);
        int selectedMonth = selectedCalendar.get(Calendar.MONTH);
        int selectedDate = selectedCalendar.get(Calendar.DAY_OF_MONTH);

        // Each date is passed as day, month, year
        DatePickerDialogHandler dateHandle = new DatePickerDialogHandler(this, startDate, startMonth, startYear,
                endDate, endMonth, endYear,
                selectedDate, selectedMonth, selectedYear, new DatePickerDialogHandler.DateSelectListener() {
            @Override
            public void onClick(DatePickerDialog d, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                dateView.setText(DateFormats.monthDayFormat.format(calendar.getTime()));
                dateView.setTag(calendar.getTime());
            }

        });
        dateHandle.show();
    }


    @Override
    public void onClick(View v) {
        // With no default case, clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.btn_save:
                saveRecord();
                break;
            case R.id.tv_special_date:
                pickDate();
                break;
            case R.id.tv_special_time:
                pickTime();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_special);

        initViews();

        try {
            loadRecord();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
