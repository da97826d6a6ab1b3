/*
 * Lets the user record or edit one sleep entry and upload it. The entry holds bed date and time,
 * get-up date and time, a quality rating and a count of get-ups. onCreate runs initViews, which
 * gives all four date and time views the current moment as text and as a Date tag. It then runs
 * loadRecord, which overwrites those values from a UserRecord passed in the intent. The Date tags,
 * not the shown text, are what the pickers replace and saveRecord reads. saveRecord merges each
 * date tag with its time tag, checks the moments, packs the rest into a behavior JSON object and
 * uploads it, finishing the activity on success.
 */
package com.zendaza.utang.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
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
import com.zendaza.utang.util.NumberValidator;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordSleepActivity extends BaseActivity implements View.OnClickListener {

    private TextView bedDateView;
    private TextView bedTimeView;
    private TextView getUpDateView;
    private TextView getUpTimeView;
    private TextView getUpFrequencyView;
    /**
     * The record being edited. It stays null for a new entry until saveRecord creates one. A
     * passed-in record keeps any fields that saveRecord does not set.
     */
    private UserRecord userRecord;
    /**
     * Read from the "bg_Sensor_Info" extra. saveRecord takes the sensor id from it and both date
     * pickers take their earliest day from it, so this extra is required.
     */
    private SensorInfo sensorInfo;
    /**
     * Its options map to the stored rating as rb_ideal 0, rb_poor 1 and rb_terrible 2. loadRecord
     * and saveRecord must keep the same mapping.
     */
    private RadioGroup qualityGroup;

    /**
     * Must run after initViews, because it writes into the views found there. With
     * no "data" extra it returns early and the current-time defaults stay. Invalid behavior JSON
     * throws after the bed fields are already filled, and onCreate only logs it.
     */
    private void loadRecord() throws JSONException {
        sensorInfo = (SensorInfo) getIntent().getSerializableExtra("bg_Sensor_Info");

        UserRecord record = (UserRecord) getIntent().getSerializableExtra("data");

        if (record == null)
            return;

        userRecord = record;

        bedTimeView.setText(DateFormats.timeFormat.format(new Date(userRecord.getTimestamp())));
        bedTimeView.setTag(new Date(userRecord.getTimestamp()));
        bedDateView.setText(DateFormats.monthDayFormat.format(new Date(userRecord.getTimestamp())));
        bedDateView.setTag(new Date(userRecord.getTimestamp()));

        // If this throws, the get-up views keep the current-time defaults from initViews.
        JSONObject behavior = new JSONObject(userRecord.getBehavior());

        int rating = behavior.optInt("value");
        // end_time is stored in whole seconds and scaled here to milliseconds, so 3600 becomes
        // 3,600,000. A missing key gives 0, which is formatted as the epoch instead of keeping the
        // defaults.
        long getUpTimstamp = behavior.optLong("end_time") * 1000;
        // saveRecord writes this as a numeric string, which optInt converts back. A missing or
        // non-numeric value yields 0.
        int getUpCount = behavior.optInt("getup_times", 0);

        // Any other rating leaves the group unchanged. A record saved with nothing checked has no
        // "value" key, so optInt gives 0 and it reloads as ideal.
        switch (rating) {
            case 0:
                qualityGroup.check(R.id.rb_ideal);
                break;
            case 1:
                qualityGroup.check(R.id.rb_poor);
                break;
            case 2:
                qualityGroup.check(R.id.rb_terrible);
                break;

        }

        getUpTimeView.setText(DateFormats.timeFormat.format(new Date(getUpTimstamp)));
        getUpTimeView.setTag(new Date(getUpTimstamp));
        getUpDateView.setText(DateFormats.monthDayFormat.format(new Date(getUpTimstamp)));
        getUpDateView.setTag(new Date(getUpTimstamp));
        getUpFrequencyView.setText(getUpCount + "");
    }


    private void initViews() {
        setupToolbar().setTitle(R.string.record_sleep_title);
        qualityGroup = (RadioGroup) findViewById(R.id.radioGroup);

        // One Date instance becomes the tag of all four views. The pickers replace tags with new
        // Dates from Calendar.getTime and never mutate this one, so changing one view leaves the
        // others as they were.
        Date date = new Date(System.currentTimeMillis());

        bedTimeView = (TextView) findViewById(R.id.tv_go_to_bed_time);
        getUpTimeView = (TextView) findViewById(R.id.tv_get_up_time);

        bedDateView = (TextView) findViewById(R.id.tv_go_to_bed_date);
        getUpDateView = (TextView) findViewById(R.id.tv_get_up_date);
        getUpFrequencyView = (TextView) findViewById(R.id.tv_get_up_frequency);
        bedTimeView.setText(DateFormats.timeFormat.format(date));
        getUpTimeView.setText(DateFormats.timeFormat.format(date));

        bedDateView.setText(DateFormats.monthDayFormat.format(date));
        getUpDateView.setText(DateFormats.monthDayFormat.format(date));
        bedDateView.setTag(date);
        getUpTimeView.setTag(date);
        bedTimeView.setTag(date);
        getUpDateView.setTag(date);

        getUpDateView.setOnClickListener(this);
        getUpTimeView.setOnClickListener(this);
        bedDateView.setOnClickListener(this);
        bedTimeView.setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.fl_get_up_frequency).setOnClickListener(this);
    }


    /**
     * The count has no tag. Its only state is getUpFrequencyView's text, which saveRecord checks
     * with NumberValidator.isNumeric.
     */
    private void showGetUpCountDialog() {
        final EditText editText = new EditText(this);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        editText.setGravity(Gravity.CENTER);

        String text = getUpFrequencyView.getText().toString();
        // If the current text is not numeric, the editor opens empty.
        editText.setText(NumberValidator.isNumeric(text) ? text : "");

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        dialog.setTitle(getString(R.string.up_times));
        dialog.setView(editText);
        dialog.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String note = editText.getText().toString().trim();
                // A blank entry keeps the previous count, and Cancel only dismisses the dialog.
                if (!note.equals("")) {
                    getUpFrequencyView.setText(note);
                }
            }
        });
        dialog.setNegativeButton(R.string.app_cancel, null);
        dialog.create().show();
    }

    /**
     * onClick catches only JSONException around this call, so the uid must parse as an int. On
     * either validation failure the method shows a toast and returns. The timestamp and user id it
     * has already written stay on userRecord until the next attempt overwrites them.
     */
    private void saveRecord() throws JSONException {

        if (userRecord == null)
            userRecord = new UserRecord();

        // The bed moment is built by DateHelper.copyDatePart from the date tag and the time tag,
        // because each picker replaces only one of the two.
        Date bedTime = DateHelper.copyDatePart((Date) bedDateView.getTag(), (Date) bedTimeView.getTag());

        userRecord.setTimestamp(bedTime.getTime());
        userRecord.setUserId(Integer.parseInt(getAppContext().getUserStore().getUid()));

        JSONObject behavior = new JSONObject();
        // With no option checked, the "value" key is left out.
        switch (qualityGroup.getCheckedRadioButtonId()) {
            case R.id.rb_ideal:
                behavior.put("value", 0);
                break;
            case R.id.rb_poor:
                behavior.put("value", 1);
                break;
            case R.id.rb_terrible:
                behavior.put("value", 2);
                break;
        }

        Date getUpTimestamp = DateHelper.copyDatePart((Date) getUpDateView.getTag(), (Date) getUpTimeView.getTag());

        // Get-up must not come before bed time, though equal times pass. Bed 23:30 and get-up
        // 07:00 on the same date fails, so a night across midnight needs the get-up date moved
        // forward one day.
        if (getUpTimestamp.getTime() < bedTime.getTime()) {
            ToastUtil.showToast(getActivity(), getString(R.string.wake_up_time));
            return;
        }

        // Integer division drops the milliseconds, so 90,500 ms is stored as 90.
        behavior.put("end_time", getUpTimestamp.getTime() / 1000);

        String frequency = getUpFrequencyView.getText().toString();
        // A numeric count is stored as its text string and anything else as "0".
        behavior.put("getup_times", NumberValidator.isNumeric(frequency) ? frequency : "0");

        userRecord.setBehavior(behavior.toString());

        // A fixed type code for this entry kind. RecordSpecialActivity uses 18.
        userRecord.setType(15);
        userRecord.setIsUpdate(0);
        userRecord.setSensorId(sensorInfo.getSensorId());

        // Only the bed time is compared with now. A get-up time later than now still passes if the
        // bed time is past.
        if (userRecord.getTimestamp() > System.currentTimeMillis()) {
            ToastUtil.showToast(getActivity(), getString(R.string.record_happen));
            return;
        }

        // On success the "BGDetails2" local broadcast goes out before finish. On failure ApiResult
        // handles the error and the screen stays open for another try.
        GlucoseRecordSync.uploadRecord(getAppContext(), userRecord, new HttpCallback() {
            @Override
            public void onFailure(ApiResult result) {
                result.handleError();
            }

            @Override
            public void onSuccess(ApiResult result) {
                LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(new Intent("BGDetails2"));
                finish();
            }
        });
    }


    /**
     * The picker opens at the current hour and minute, not at the time shown. The new tag carries
     * today's date and the current seconds, and saveRecord combines it with getUpDateView's tag.
     */
    private void pickGetUpTime() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        TimePickerHelper timePickerHelper = new TimePickerHelper(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), new TimePickerHelper.TimeSetCallback() {
            @Override
            public void onClick(TimePicker t, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                getUpTimeView.setText(DateFormats.timeFormat.format(calendar.getTime()));
                getUpTimeView.setTag(calendar.getTime());
            }
        });

        timePickerHelper.show();
    }

    /**
     * Works like pickGetUpTime but for bedTimeView, and it also opens at now rather than at the
     * shown bed time.
     */
    private void pickBedTime() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        TimePickerHelper timePickerHelper = new TimePickerHelper(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), new TimePickerHelper.TimeSetCallback() {
            @Override
            public void onClick(TimePicker t, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                bedTimeView.setText(DateFormats.timeFormat.format(calendar.getTime()));
                bedTimeView.setTag(calendar.getTime());
            }
        });

        timePickerHelper.show();
    }


    /**
     * Calendar.MONTH is zero-based, like DatePickerDialog's monthOfYear, so months pass through
     * unconverted. The start arguments come from the sensor's resolved timestamp, the end ones from
     * today, and the selected ones from the date currently shown.
     */
    private void pickGetUpDate() {
        // Only year, month and day are set on this calendar, so the new tag keeps the current time
        // of day. saveRecord combines it with getUpTimeView's tag.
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
        selectedCalendar.setTime((Date) getUpDateView.getTag());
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
                getUpDateView.setText(DateFormats.monthDayFormat.format(calendar.getTime()));
                getUpDateView.setTag(calendar.getTime());
            }

        });
        dateHandle.show();
    }

    /**
     * Works like pickGetUpDate for bedDateView. It offers the same range and opens on the bed date
     * currently shown.
     */
    private void pickBedDate() {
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
        selectedCalendar.setTime((Date) bedDateView.getTag());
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
                bedDateView.setText(DateFormats.monthDayFormat.format(calendar.getTime()));
                bedDateView.setTag(calendar.getTime());
            }

        });
        dateHandle.show();
    }

    @Override
    public void onClick(View v) {
        // If saveRecord throws a JSONException, it is only logged and the screen stays open with
        // no message.
        switch (v.getId()) {
            case R.id.tv_go_to_bed_date:
                pickBedDate();
                break;
            case R.id.tv_get_up_date:
                pickGetUpDate();
                break;
            case R.id.tv_get_up_time:
                pickGetUpTime();
                break;
            case R.id.tv_go_to_bed_time:
                pickBedTime();
                break;
            case R.id.fl_get_up_frequency:
                showGetUpCountDialog();
                break;
            case R.id.btn_save:
                try {
                    saveRecord();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_sleep);

        initViews();

        try {
            loadRecord();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
