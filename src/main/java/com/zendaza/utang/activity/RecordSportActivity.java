/*
 * Records one exercise entry (start date, start time, sport type and duration) and uploads it as a
 * UserRecord. onCreate first fills the views with the current time, then loadRecord overwrites
 * them if an existing record came in the intent's "data" extra. The date and time TextViews keep
 * Date objects in their tags, and saveRecord reads both back. The sport type comes back from
 * RecordSportTypeActivity through onActivityResult, and the duration is typed into a dialog. After
 * a successful upload a local "BGDetails2" broadcast is sent and the screen closes.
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
import android.widget.TextView;
import android.widget.TimePicker;

import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.lorrorix.framework.util.HttpRequest;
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

public class RecordSportActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Read from the "bg_Sensor_Info" extra; saveRecord takes the sensor id from it and the date
   * picker takes its earliest date from it.
   */
  private SensorInfo sensorInfo;
  /**
   * Null until an existing record is loaded; saveRecord creates a new one if it is still null, so
   * editing and creating share one path.
   */
  private UserRecord sportRecord;

  private TextView beginTimeView;
  private TextView beginDateView;
  private TextView sportTypeView;
  private TextView durationView;

  /**
   * The empty default for sportName is what saveRecord's "select a type" check tests for.
   */
  private String sportName = "";
  private String sportEnglishName = "";
  /**
   * Stays -1 until a type is loaded or picked.
   */
  private int sportTypeId = -1;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_record_sport);
    initViews();
    try {
      // Must run after initViews, because it writes into the views found there.
      loadRecord();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void loadRecord() throws JSONException {
    // Read before the null check on the record, so a new entry still gets its sensor.
    sensorInfo = (SensorInfo) getIntent().getSerializableExtra("bg_Sensor_Info");
    UserRecord record = (UserRecord) getIntent().getSerializableExtra("data");
    if (record == null) {
      return;
    }
    sportRecord = record;

    Date d = new Date(sportRecord.getTimestamp());
    beginTimeView.setText(DateFormats.timeFormat.format(d));
    beginTimeView.setTag(d);
    beginDateView.setText(DateFormats.monthDayFormat.format(d));
    beginDateView.setTag(d);

    JSONObject behavior = new JSONObject(sportRecord.getBehavior());
    // optInt coerces the string that saveRecord stores, so "45" reads back as 45 and a decimal
    // "12.5" reads back as 12.
    int type = behavior.optInt("record_data_type");
    int duration = behavior.optInt("record_time_long");

    sportTypeId = type;
    sportName = behavior.optString("name");
    sportEnglishName = behavior.optString("eName");
    durationView.setText(duration + "");
    // Language index 0 shows the name field; any other index shows eName.
    sportTypeView.setText(getAppContext().getLanguageIndex() == 0 ? sportName : sportEnglishName);
  }

  private void initViews() {
    setupToolbar().setTitle(R.string.record_sport_title);

    beginTimeView = (TextView) findViewById(R.id.tv_begin_time);
    beginDateView = (TextView) findViewById(R.id.tv_begin_date);
    sportTypeView = (TextView) findViewById(R.id.tv_sport_type);
    durationView = (TextView) findViewById(R.id.tv_sports_duration);

    sportTypeView.setOnClickListener(this);

    // The defaults are "now", so a new entry starts at the current date and time unless the user
    // changes them.
    Date d = new Date(System.currentTimeMillis());
    beginTimeView.setText(DateFormats.timeFormat.format(d));
    beginTimeView.setTag(d);
    beginDateView.setText(DateFormats.monthDayFormat.format(d));
    beginDateView.setTag(d);

    beginTimeView.setOnClickListener(this);
    beginDateView.setOnClickListener(this);
    findViewById(R.id.btn_save).setOnClickListener(this);
    findViewById(R.id.fl_end_time).setOnClickListener(this);
  }

  private void showDurationDialog() {
    final EditText et_dialog_time = new EditText(this);
    // Input is capped at eight characters and limited to digits with an optional decimal point.
    et_dialog_time.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8)});
    et_dialog_time.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    et_dialog_time.setGravity(Gravity.CENTER);
    String duration = durationView.getText().toString();
    // Non-numeric text such as a placeholder is not copied into the editor.
    duration = NumberValidator.isNumeric(duration) ? duration : "";
    et_dialog_time.setText(duration);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true);
    builder.setTitle(getString(R.string.exercise_long));
    builder.setView(et_dialog_time);
    builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        String duration = et_dialog_time.getText().toString().trim();
        // A blank entry leaves the previous duration in place instead of clearing it.
        if (!duration.equals("")) {
          durationView.setText(duration);
        }
      }
    });
    builder.setNegativeButton(R.string.app_cancel, null);
    builder.create().show();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // requestCode and resultCode are not checked, because the type list replies with code 0, which
    // equals RESULT_CANCELED.
    if (data == null) {
      return;
    }
    String type = data.getStringExtra("DATA");
    if (type == null || type.isEmpty()) {
      return;
    }
    try {
      JSONObject json = new JSONObject(type);
      sportName = json.optString("name");
      sportEnglishName = json.optString("eName");
      // This reads the picked item's "sportTypeId", while a loaded record supplies the id through
      // "record_data_type".
      sportTypeId = json.optInt("sportTypeId");
      if (getAppContext().isChinese()) {
        sportTypeView.setText(sportName);
      } else {
        sportTypeView.setText(sportEnglishName);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_begin_time:
        showBeginTimePicker();
        break;
      case R.id.tv_end_time:
        showEndTimePicker();
        break;
      case R.id.tv_begin_date:
        showBeginDatePicker();
        break;
      case R.id.tv_sport_type:
        RecordSportTypeActivity.start(this);
        break;
      case R.id.btn_save:
        try {
          saveRecord();
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      case R.id.fl_end_time:
        showDurationDialog();
        break;
    }
  }

  private void saveRecord() throws JSONException {
    if (sportRecord == null) {
      sportRecord = new UserRecord();
    }

    // Both tags always hold a Date, set in initViews, loadRecord or the pickers, so the casts
    // cannot fail on a missing tag.
    Date combined = DateHelper.copyDatePart((Date) beginDateView.getTag(),
        (Date) beginTimeView.getTag());
    sportRecord.setTimestamp(combined.getTime());
    // Throws NumberFormatException if the stored uid is not an integer string.
    sportRecord.setUserId(Integer.parseInt(getAppContext().getUserStore().getUid()));

    JSONObject behavior = new JSONObject();
    String duration= durationView.getText().toString();
    // The checks run after the timestamp and user id are set on the record, so an early return
    // leaves those two values on it.
    if (sportName == null || sportName.isEmpty()) {
      ToastUtil.showToastOnUiThread(getActivity(), getString(R.string.please_select_the_type_of_movement));
      return;
    }
    if (duration.isEmpty() || !NumberValidator.isNumeric(duration)) {
      ToastUtil.showToastOnUiThread(getActivity(), getString(R.string.please_enter_a_motion_duration));
      return;
    }
    behavior.put("record_data_type", sportTypeId);
    // The duration is stored as the entered string, not as a number.
    behavior.put("record_time_long", duration);
    behavior.put("name", sportName);
    behavior.put("eName", sportEnglishName);

    sportRecord.setBehavior(behavior.toString());
    sportRecord.setType(16);
    sportRecord.setIsUpdate(0);
    sportRecord.setSensorId(sensorInfo.getSensorId());

    // This check runs on the combined timestamp. For example, today's date with a picked time one
    // hour from now is rejected.
    if (sportRecord.getTimestamp() > System.currentTimeMillis()) {
      ToastUtil.showToast(getActivity(), getString(R.string.record_happen));
      return;
    }
    GlucoseRecordSync.uploadRecord(getAppContext(), sportRecord, new HttpRequest.HttpCallback() {
      @Override public void onFailure(HttpRequest.ApiResult result) {
        result.handleError();
      }
      @Override public void onSuccess(HttpRequest.ApiResult result) {
        // The "BGDetails2" action is delivered only to in-process receivers registered with
        // LocalBroadcastManager.
        Intent i = new Intent("BGDetails2");
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(i);
        finish();
      }
    });
  }

  private void showEndTimePicker() {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(System.currentTimeMillis()));
    new TimePickerHelper(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
        new TimePickerHelper.TimeSetCallback() {
          @Override public void onClick(TimePicker view, int hour, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
          }
        }).show();
  }

  private void showBeginTimePicker() {
    // The picker opens at the current time, not at the time already shown. The chosen hour and
    // minute are set on today's date, and saveRecord pairs that with the date tag.
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(System.currentTimeMillis()));
    new TimePickerHelper(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
        new TimePickerHelper.TimeSetCallback() {
          @Override public void onClick(TimePicker view, int hour, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            beginTimeView.setText(DateFormats.timeFormat.format(calendar.getTime()));
            beginTimeView.setTag(calendar.getTime());
          }
        }).show();
  }

  private void showBeginDatePicker() {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(System.currentTimeMillis()));

    int curr_year = calendar.get(Calendar.YEAR);
    int curr_month = calendar.get(Calendar.MONTH);
    int curr_day = calendar.get(Calendar.DAY_OF_MONTH);

    final Calendar minCalendar = Calendar.getInstance();
    // The earliest selectable day comes from the sensor's resolved timestamp, and the latest is
    // today.
    minCalendar.setTime(new Date(sensorInfo.resolveTimestamp(getAppContext())));
    int min_year = minCalendar.get(Calendar.YEAR);
    int min_month = minCalendar.get(Calendar.MONTH);
    int min_day = minCalendar.get(Calendar.DAY_OF_MONTH);

    final Calendar defaultCalendar = Calendar.getInstance();
    // The picker opens on the date already chosen, not on today.
    defaultCalendar.setTime((Date) beginDateView.getTag());

    int default_year = defaultCalendar.get(Calendar.YEAR);
    int default_month = defaultCalendar.get(Calendar.MONTH);
    int default_day = defaultCalendar.get(Calendar.DAY_OF_MONTH);

    // Arguments go day, month, year, with the month zero-based as Calendar returns it.
    new DatePickerDialogHandler(this, min_day, min_month, min_year,
        curr_day, curr_month, curr_year,
        default_day, default_month, default_year,
        new DatePickerDialogHandler.DateSelectListener() {
          @Override public void onClick(DatePickerDialog picker, int year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            // Only the date fields change, so the tag keeps the current time of day.
            calendar.set(Calendar.DAY_OF_MONTH, day);
            beginDateView.setText(DateFormats.monthDayFormat.format(calendar.getTime()));
            beginDateView.setTag(calendar.getTime());
          }
        }).show();
  }
}
