/*
 * Lets the user enter or edit one blood-pressure record with diastolic, systolic and heart-rate
 * values and a measurement date and time. onCreate binds the views and fills in defaults. When
 * editing, loadRecord then overwrites them from a serialized record passed as the data extra.
 * Values are typed into DialogHelper edit dialogs, while date and time come from picker dialogs
 * that store the chosen Date in each text view's tag. saveRecord packs the values into a JSON
 * behavior string, checks them and uploads through GlucoseRecordSync; on success it broadcasts
 * BGDetails2 and closes, and deleteRecord ends the same way.
 */
package com.zendaza.utang.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrorix.framework.util.HttpRequest;
import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.zendaza.utang.chart.DatePickerDialogHandler;
import com.zendaza.utang.chart.TimePickerHelper;
import com.zendaza.utang.util.DateHelper;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.GlucoseRecordSync;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBloodpressureActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Read from the bg_Sensor_Info extra; saveRecord copies its id into the record, and pickDate
	 * uses its resolved timestamp as the earliest selectable date.
	 */
	private SensorInfo sensorInfo;
	private TextView diastolicView, systolicView, heartRateView;
	private TextView timeView, dateView;
	private Button saveButton;
	/**
	 * Non-null means an existing record is being edited; saveRecord reuses it and creates a new
	 * UserRecord only when it is null.
	 */
	private UserRecord record;

	/**
	 * Must run after initViews, which binds the views written here. Without a "data"
	 * extra, that method's defaults stay: current date and time, empty values.
	 */
	private void loadRecord() throws JSONException
	{

		UserRecord mRecord = (UserRecord) getIntent().getSerializableExtra("data");
		sensorInfo = (SensorInfo) getIntent().getSerializableExtra("bg_Sensor_Info");
		setupToolbar().setTitle(R.string.record_bloodpressure_title);

		if (null == mRecord) {
			//此次为添加空数据页面。
			return;
		}
		//以下为修改历史记录
		record = mRecord;

		Date t = new Date(record.getTimestamp());
		timeView.setText(DateFormats.timeFormat.format(t));
		timeView.setTag(t);
		dateView.setText(DateFormats.monthDayFormat.format(t));
		dateView.setTag(t);

		// Behavior holds the readings as a JSON string under value_di, value_gao and value_xinlv,
		// the same keys saveRecord writes. A missing key becomes an empty string through
		// optString, and non-JSON content throws JSONException, which onCreate catches.
		JSONObject jsonContent = new JSONObject(record.getBehavior());

		String diastolicValue = jsonContent.optString("value_di");
		String systolicValue = jsonContent.optString("value_gao");

		String heartRateValue = jsonContent.optString("value_xinlv");


		diastolicView.setText(diastolicValue);
		systolicView.setText(systolicValue);
		heartRateView.setText(heartRateValue);


	}

	private void initViews()
	{

		LinearLayout diastolic_pressure = (LinearLayout) findViewById(R.id.fl_diastolic_pressure);
		LinearLayout systolic_pressure = (LinearLayout) findViewById(R.id.fl_systolic_pressure);
		LinearLayout heart_rate = (LinearLayout) findViewById(R.id.fl_heart_rate);

		diastolic_pressure.setOnClickListener(this);
		heart_rate.setOnClickListener(this);
		systolic_pressure.setOnClickListener(this);
		timeView = (TextView) findViewById(R.id.tv_measure_time);
		dateView = (TextView) findViewById(R.id.tv_measure_date);
		diastolicView = (TextView) findViewById(R.id.tv_diastolic_pressure);
		heartRateView = (TextView) findViewById(R.id.tv_heart_rate);
		systolicView = (TextView) findViewById(R.id.tv_systolic_pressure);
		saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);
		timeView.setOnClickListener(this);
		dateView.setOnClickListener(this);

		/*
		默认显示当前的日期和时间
		 */
		Date t = new Date(System.currentTimeMillis());
		// The Date is kept in each view's tag as well as shown, because saveRecord and pickDate
		// read the tag, not the text.
		timeView.setText(DateFormats.timeFormat.format(t));
		timeView.setTag(t);
		dateView.setText(DateFormats.monthDayFormat.format(t));
		dateView.setTag(t);
	}

	private void deleteRecord()
	{
		// On failure the error goes to handleError and the page stays open; on success BGDetails2
		// is broadcast so listeners can refresh, then the page finishes.
		GlucoseRecordSync.deleteRecord(getAppContext(), record, new HttpRequest.HttpCallback()
		{
			@Override
			public void onFailure(HttpRequest.ApiResult error)
			{
				error.handleError();
			}
			@Override
			public void onSuccess(HttpRequest.ApiResult result)
			{
				//刷新内容页面
				Intent intent = new Intent("BGDetails2");
				LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
				finish();
			}
		});
	}

	private void saveRecord() throws JSONException
	{
		if (null == record) {
			record = new UserRecord();

		}
		// The stored timestamp is built by DateHelper.copyDatePart from the date tag and the time
		// tag, which initViews, loadRecord or the pickers set.
		Date timestamp = DateHelper.copyDatePart((Date) dateView.getTag(), (Date) timeView.getTag());
		record.setTimestamp(timestamp.getTime());
		// parseInt throws NumberFormatException on a non-numeric uid, which onClick catches before
		// any upload.
		record.setUserId(Integer.parseInt(getAppContext().getUserStore().getUid()));

		//封装behavior  数据
		JSONObject jsonContent = new JSONObject();

		String diastolicValue = diastolicView.getText().toString();
		jsonContent.put("value_di", diastolicValue);

		String systolicValue = systolicView.getText().toString();
		jsonContent.put("value_gao", systolicValue);

		String heartRateValue = heartRateView.getText().toString();
		jsonContent.put("value_xinlv", heartRateValue);


		record.setBehavior(jsonContent.toString());
		record.setType(17);
		record.setIsUpdate(0);
		record.setSensorId(sensorInfo.getSensorId());


		//判断血压是否合理，记录时间是否晚于当前时间。
		if (Integer.parseInt(diastolicValue) > Integer.parseInt(systolicValue)) {
			ToastUtil.showToast(getActivity(), getString(R.string.systolic_pressure));
			return;
		}
		// Rejects a combined date and time later than the current moment.
		if (record.getTimestamp() > System.currentTimeMillis()) {
			ToastUtil.showToast(getActivity(), getString(R.string.record_happen));
			return;
		}

		//上传保存数据
		GlucoseRecordSync.uploadRecord(getAppContext(), record, new HttpRequest.HttpCallback()
		{
			@Override
			public void onFailure(HttpRequest.ApiResult error)
			{
				error.handleError();
			}
			@Override
			public void onSuccess(HttpRequest.ApiResult result)
			{
				//刷新内容页面
				Intent intent = new Intent("BGDetails2");
				LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
				finish();
			}
		});
	}



	private void showSystolicInput()
	{
		DialogHelper.showEditTextDialog(this, systolicView,getString(R.string.systolic_blood_pressure));
	}

	private void showHeartRateInput()
	{
		DialogHelper.showEditTextDialog(this, heartRateView,getString(R.string.heart_rate));
	}

	private void showDiastolicInput()
	{
		DialogHelper.showEditTextDialog(this, diastolicView,getString(R.string.diastolic_blood_pressure));
	}


	private void pickTime()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		// The picker opens at the current hour and minute, not at the time in the tag. The chosen
		// values are set on a calendar holding today's date, which becomes the new time tag.
		TimePickerHelper timePickerHelper = new TimePickerHelper(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), new TimePickerHelper.TimeSetCallback()
		{
			@Override
			public void onClick(TimePicker view, int hourOfDay, int minute)
			{
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				timeView.setText(DateFormats.timeFormat.format(calendar.getTime()));
				timeView.setTag(calendar.getTime());
			}
		});
		timePickerHelper.show();
	}

	private void pickDate()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		int nowYear = calendar.get(Calendar.YEAR);
		int nowMonth = calendar.get(Calendar.MONTH);
		int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

		Calendar sensorCalendar = Calendar.getInstance();
		// The selectable range runs from the day of the sensor's resolved timestamp to today, and
		// the initial selection comes from dateView's tag.
		sensorCalendar.setTime(new Date(sensorInfo.resolveTimestamp(getAppContext())));
		int minYear = sensorCalendar.get(Calendar.YEAR);
		int minMonth = sensorCalendar.get(Calendar.MONTH);
		int minDay = sensorCalendar.get(Calendar.DAY_OF_MONTH);

		Calendar selectedCalendar = Calendar.getInstance();
		selectedCalendar.setTime((Date) dateView.getTag());
		int defaultYear = selectedCalendar.get(Calendar.YEAR);
		int defaultMonth = selectedCalendar.get(Calendar.MONTH);
		int defaultDay = selectedCalendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialogHandler datePickerDialog = new DatePickerDialogHandler(this, minDay, minMonth, minYear,
				nowDay, nowMonth, nowYear, defaultDay, defaultMonth, defaultYear, new DatePickerDialogHandler.DateSelectListener()
		{
			@Override
			public void onClick(DatePickerDialog view, int year, int month, int dayOfMonth)
			{
				// The calendar was created at the current moment, so the new date tag carries the
				// current time of day along with the chosen year, month and day.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				dateView.setText(DateFormats.monthDayFormat.format(calendar.getTime()));
				dateView.setTag(calendar.getTime());
			}
		});

		datePickerDialog.show();
	}

	@Override
	public void onClick(View visibleView)
	{
		switch (visibleView.getId()) {
			case R.id.fl_systolic_pressure:
				showSystolicInput();
				break;
			case R.id.fl_heart_rate:
				showHeartRateInput();
				break;
			case R.id.fl_diastolic_pressure:
				showDiastolicInput();
				break;
			case R.id.tv_measure_time:
				pickTime();
				break;
			case R.id.tv_measure_date:
				pickDate();
				break;
			case R.id.btn_save:
				try {
					saveRecord();
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
				break;
			case R.id.tv_head_right:
				deleteRecord();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_bloodpressure);
		// Views must be bound before loadRecord fills them.
		initViews();
		try {
			loadRecord();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


}
