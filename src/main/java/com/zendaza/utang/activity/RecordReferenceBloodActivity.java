/*
 * Adds or edits a reference blood glucose record attached to the sensor passed in the
 * bg_Sensor_Info extra. A horizontal ruler sets the value at RULER_STEP pixels per 0.1 mmol/L. The
 * time and date pickers each store their choice as a Date in their TextView's tag. saveRecord
 * merges those tags into one timestamp, fills a UserRecord of type 11, checks it against the
 * sensor's stored readings and uploads it. A worker thread polls uploadDone, which the upload
 * callback sets, then closes the progress dialog; on success a BGDetails2 broadcast is sent and
 * the screen closes.
 */
package com.zendaza.utang.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import android.widget.TimePicker;

import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.lorrorix.framework.util.HttpRequest;
import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.telvitia.state.LogHelper;
import com.zendaza.utang.chart.DatePickerDialogHandler;
import com.zendaza.utang.chart.TimePickerHelper;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.GlucoseRecordSync;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.utang.view.ObservableScrollView;
import com.zendaza.utang.view.ScrollViewListener;
import com.zendaza.xuetang.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordReferenceBloodActivity extends BaseActivity implements
		OnClickListener {
		
	/**
	 * Read from the intent in loadData; pickDate, isValidRecord and saveRecord all dereference it,
	 * so the launching intent must carry it.
	 */
	SensorInfo sensorInfo;
	/**
	 * Set from the data extra when editing; for a new record saveRecord creates it on the first
	 * save.
	 */
	private UserRecord bloodRecord;
	TextView measureTimeText, measureDateText,valueText;
	/**
	 * Value in mmol/L, kept in step with the ruler position by RecordReferenceScrollListener.
	 */
	double value = 7.0;
	ObservableScrollView scrollView;
	
	private HashMap timeRanges = null;
	/**
	 * Overwritten in loadData from timetype1 and timetype3 when the profile JSON parses.
	 */
	private float highRange = 11.1f,lowRange=4f;

	/**
	 * 返回true 表示录入的测量时间是合法的 否则返回false
	 */
	private boolean isValidRecord(UserRecord r) {
		
		// Future timestamps are rejected before any sensor records are looked up.
		if (r.getTimestamp() > System.currentTimeMillis()) {
			ToastUtil.showToast(getActivity(), getString(R.string.RecordBloodpressureActivity_text_01));
			return false;
		}

		// 判断传感器是否有记录
		List<BgRecord> records = AssistantRecordHelper.findSensorRecords(getAppContext(),r.getSensorId());
		// The reference value is rejected when the sensor has no stored readings yet.
		if (records == null||records.isEmpty()) {
			ToastUtil.showToast(getActivity(), getString(R.string.recordbloodpressureactivity_text_02));
			return false;
		}
		
		// interval counts whole 3-minute (180000 ms) steps since the sensor start, minus one: a
		// record 3 h after start gives 60 − 1 = 59.
		long recordMillis = r.getTimestamp();
		// 录入时间距传感器开始时间的间隔 以3分钟为单位
		int interval = (int)((recordMillis - sensorInfo.resolveTimestamp(getAppContext())) / 180000L) - 1;
		BgRecord lastRecord = records.get(records.size() - 1);
		Log.e(getClassName(), "legitimacyVerification: "+DateFormats.dateTimeFormat.format(new Date(sensorInfo.resolveTimestamp(getAppContext()))));
		// Records with interval 60 or less are refused, so the first 186 minutes are refused: 3 h
		// 3 min after start gives 61 − 1 = 60 and is refused, while 3 h 6 min gives 61 and passes.
		if (interval <= 60) {
			ToastUtil.showToast(getActivity(), getString(R.string.recordbloodpressureactivity_text_03));
			return false;
		}
		// The record must not lie past the latest reading, compared by serial number: interval 500
		// against a last serial of 480 is refused. This takes the last list element as the latest
		// reading.
		if (interval > lastRecord.getSerialNum()) {
			ToastUtil.showToast(getActivity(), getString(R.string.recordbloodpressureactivity_text_03));
			return false;
		}
		return true;
	}

	private void initViews() {
		measureTimeText = (TextView) findViewById(R.id.tv_measure_time);
		measureDateText = (TextView) findViewById(R.id.tv_measure_date);
		valueText = (TextView) findViewById(R.id.tv_input_value);
		findViewById(R.id.btn_save).setOnClickListener(this);
		measureTimeText.setOnClickListener(this);
		measureDateText.setOnClickListener(this);
		// Both tags start at the current time and must always hold a Date: saveRecord takes hour
		// and minute from the time tag and the day from the date tag.
		Date date = new Date(System.currentTimeMillis());
		measureTimeText.setText(DateFormats.timeFormat.format(date));
		measureTimeText.setTag(new Date(System.currentTimeMillis()));
		measureDateText.setText(DateFormats.monthDayFormat.format(date));
		measureDateText.setTag(new Date(System.currentTimeMillis()));
		
		scrollView = (ObservableScrollView) findViewById(R.id.input_hsv);
		scrollView.setScrollViewListener(new RecordReferenceScrollListener(this));
			
	}

	private void loadData() {
		sensorInfo = (SensorInfo) getIntent().getSerializableExtra(
				"bg_Sensor_Info");
		
		UserProfile userInfo = getAppContext().getUserStore();
		JSONObject jsonObj;
		try {
			// If parsing fails, both ranges keep their field defaults.
			jsonObj = new JSONObject(userInfo.getNormalBg());
			highRange = Float.parseFloat(jsonObj.optString("timetype1",String.valueOf(11.1f)));
			lowRange =Float.parseFloat(jsonObj.optString("timetype3",String.valueOf(11.1f)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A non-null data extra means edit mode: its timestamp fills both pickers and its value
		// comes from the behavior JSON.
		UserRecord data = (UserRecord) getIntent().getSerializableExtra("data");
		// 判断是添加或修改记录 添加进行录入 修改则为显示和更新
		if (data != null) {

			setupToolbar().setTitle(getString(R.string.record_reference_blood_title));
			bloodRecord = data;
			Date date = new Date(bloodRecord.getTimestamp());
			measureTimeText.setText(DateFormats.timeFormat.format(date));
			measureDateText.setText(DateFormats.monthDayFormat.format(date));
			measureTimeText.setTag(date);
			measureDateText.setTag(date);
			// 设置测量值
			JSONObject json;
			try {
				json = new JSONObject(bloodRecord.getBehavior());
				// saveRecord stores the value as text, and optDouble also parses numeric strings,
				// so "7.3" reads back as 7.3.
				value = json.optDouble("value");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			
			// Scrolling the ruler fires the scroll listener, which recomputes value from the
			// position, so the ruler, the text and the field end in agreement.
			new Handler().postDelayed(new EditRecordScrollRunnable(this), 300);

		} else {
			setupToolbar().setTitle(getString(R.string.record_reference_blood_title));

			// For a new record the ruler goes to the 7.0 field default.
			new Handler().postDelayed(new NewRecordScrollRunnable(this), 300);
		}

	}

	/**
	 * The picker opens at the current time rather than the time already picked; the date part of
	 * the resulting tag is ignored by saveRecord.
	 */
	private void pickTime() {
		Calendar cl;
		cl = Calendar.getInstance();
		cl.setTime(new Date(System.currentTimeMillis()));
		new TimePickerHelper(this, cl.get(Calendar.HOUR_OF_DAY),cl.get(Calendar.MINUTE), new MeasureTimeSetListener(this, cl)).show();
	}

	private void saveRecord() {
		if (bloodRecord == null) {
			bloodRecord = new UserRecord();
		}
		// 测量时间取时间控件的时分和日期控件的年月日
		Calendar autoCl = Calendar.getInstance();
		// Example: a time tag of today 14:30 and a date tag of three days ago give 14:30 three
		// days ago; seconds and milliseconds come from the time tag.
		autoCl.setTime((Date) measureTimeText.getTag());
		Calendar manuCl = Calendar.getInstance();
		manuCl.setTime((Date) measureDateText.getTag());
		autoCl.set(Calendar.YEAR, manuCl.get(Calendar.YEAR));
		autoCl.set(Calendar.MONTH, manuCl.get(Calendar.MONTH));
		autoCl.set(Calendar.DAY_OF_MONTH, manuCl.get(Calendar.DAY_OF_MONTH));
		bloodRecord.setTimestamp(autoCl.getTime().getTime());

		// The uid string must be numeric, or parseInt throws NumberFormatException.
		bloodRecord.setUserId(Integer.parseInt(getAppContext().getUserStore().getUid()));

		JSONObject json = new JSONObject();
		try {

			// The value is stored as the displayed string, such as "7.0", not as a number.
			json.put("value", valueText.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bloodRecord.setBehavior(json.toString());
		bloodRecord.setType(11);
		bloodRecord.setIsUpdate(0);
		bloodRecord.setSensorId(sensorInfo.getSensorId());// 所属传感器ID
		
		// 数据验证
		if (isValidRecord(bloodRecord)) {
			// 保存数据
			GlucoseRecordSync.uploadRecord(getAppContext(), bloodRecord, new RecordSaveCallback(this));

			// Constructing RecordUploadRunnable clears uploadDone; its thread then waits until
			// RecordSaveCallback sets the flag and dismisses this dialog.
			ProgressDialog helper = DialogHelper.createProgressDialog(getActivity(), getString(R.string.recordreferencebloodactivity_text1));
			new Thread(new RecordUploadRunnable(this, helper)).start();
		}
	}

	private void pickDate() {

		// 当前系统时间 结束时间
		Calendar currentTime = Calendar.getInstance();
		// The picker is bounded from the sensor's start day to today and opens on the day held in
		// the date tag.
		currentTime.setTime(new Date(System.currentTimeMillis()));
		int outYear = currentTime.get(Calendar.YEAR);
		int outMonth = currentTime.get(Calendar.MONTH);
		int outDay = currentTime.get(Calendar.DAY_OF_MONTH);

		// 传感器开始记录的日期 开始时间
		Calendar sensorTime = Calendar.getInstance();
		sensorTime.setTime(new Date(sensorInfo.resolveTimestamp(getAppContext())));
		int inYear = sensorTime.get(Calendar.YEAR);
		int inMonth = sensorTime.get(Calendar.MONTH);
		int ingDay = sensorTime.get(Calendar.DAY_OF_MONTH);

		// 当前选中的日期
		Calendar cl = Calendar.getInstance();
		cl.setTime((Date) measureDateText.getTag());
		int year = cl.get(Calendar.YEAR);
		int month = cl.get(Calendar.MONTH);
		int day = cl.get(Calendar.DAY_OF_MONTH);

		// The listener writes into currentTime, so a picked day keeps today's time of day in the
		// tag; only its day part is used later.
		DatePickerDialogHandler dialog = new DatePickerDialogHandler(this, ingDay,inMonth,inYear, outDay,outMonth, outYear, day, month,
				year, new MeasureDateSetListener(this, currentTime));
		dialog.show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_measure_time:
			pickTime();
			break;
		case R.id.tv_measure_date:
			pickDate();
			break;
		case R.id.btn_save:
			saveRecord();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_reference_blood);
		LogHelper.debug(getClassName(), "onCreate ");
		// initViews must run before loadData, which writes into the views and their tags.
		initViews();
		loadData();
	}

	/** 标尺上每 0.1 mmol/L 的像素数 */
	static final int RULER_STEP = 10;

	/** 保存请求已应答 */
	volatile boolean uploadDone;

	/** 标尺滚动时按位置更新数值 */
	static class RecordReferenceScrollListener implements ScrollViewListener {
		private final RecordReferenceBloodActivity activity;

		RecordReferenceScrollListener(RecordReferenceBloodActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
			// x 735 gives 73.5, which rounds to 74 and shows as 7.4.
			activity.value = Math.round(x / (float) RULER_STEP) / 10.0;
			activity.valueText.setText(String.format(Locale.US, "%.1f", activity.value));
		}
	}

	/** 修改记录：标尺滚到记录的数值 */
	static class EditRecordScrollRunnable implements Runnable {
		private final RecordReferenceBloodActivity activity;

		EditRecordScrollRunnable(RecordReferenceBloodActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.valueText.setText(String.format(Locale.US, "%.1f", activity.value));
			// For 7.0 this scrolls to x 700; the listener then recomputes 7.0 from that position.
			activity.scrollView.scrollTo((int) Math.round(activity.value * 10 * RULER_STEP), 0);
		}
	}

	/** 新记录：标尺滚到默认数值 */
	static class NewRecordScrollRunnable implements Runnable {
		private final RecordReferenceBloodActivity activity;

		NewRecordScrollRunnable(RecordReferenceBloodActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.valueText.setText(String.format(Locale.US, "%.1f", activity.value));
			// value still holds the 7.0 field default here, so the ruler moves to x 700.
			activity.scrollView.scrollTo((int) Math.round(activity.value * 10 * RULER_STEP), 0);
		}
	}

	/** 选定测量时间（时、分） */
	static class MeasureTimeSetListener implements TimePickerHelper.TimeSetCallback {
		private final RecordReferenceBloodActivity activity;
		private final Calendar calendar;

		MeasureTimeSetListener(RecordReferenceBloodActivity activity, Calendar calendar) {
			this.activity = activity;
			this.calendar = calendar;
		}

		@Override
		public void onClick(TimePicker view, int hourOfDay, int minute) {
			// Only hour and minute change; seconds and milliseconds from the moment the picker
			// opened remain.
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			activity.measureTimeText.setText(DateFormats.timeFormat.format(calendar.getTime()));
			activity.measureTimeText.setTag(calendar.getTime());
		}
	}

	/** 选定测量日期 */
	static class MeasureDateSetListener implements DatePickerDialogHandler.DateSelectListener {
		private final RecordReferenceBloodActivity activity;
		private final Calendar calendar;

		MeasureDateSetListener(RecordReferenceBloodActivity activity, Calendar calendar) {
			this.activity = activity;
			this.calendar = calendar;
		}

		@Override
		public void onClick(DatePickerDialog dialog, int year, int month, int day) {
			// Only the day changes; the hour and minute already in the calendar stay. The month is
			// zero-based, as the dialog reports it.
			calendar.set(year, month, day);
			activity.measureDateText.setText(DateFormats.monthDayFormat.format(calendar.getTime()));
			activity.measureDateText.setTag(calendar.getTime());
		}
	}

	/** 保存（上传）结果：成功后刷新详情页并关闭 */
	static class RecordSaveCallback implements HttpRequest.HttpCallback {
		private final RecordReferenceBloodActivity activity;

		RecordSaveCallback(RecordReferenceBloodActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(HttpRequest.ApiResult result) {
			// uploadDone is set first on both paths, so the waiting thread always ends and closes
			// the dialog.
			activity.uploadDone = true;
			// Local receivers listening for BGDetails2 are told to refresh before the screen
			// closes.
			LocalBroadcastManager.getInstance(activity.getAppContext()).sendBroadcast(new Intent("BGDetails2"));
			activity.finish();
		}

		@Override
		public void onFailure(HttpRequest.ApiResult result) {
			activity.uploadDone = true;
			// On failure the screen stays open with its inputs, so the user can save again.
			result.handleError();
		}
	}

	/** 等待保存应答后关闭加载框 */
	static class RecordUploadRunnable implements Runnable {
		private final RecordReferenceBloodActivity activity;
		private final ProgressDialog dialog;

		RecordUploadRunnable(RecordReferenceBloodActivity activity, ProgressDialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
			activity.uploadDone = false;
		}

		@Override
		public void run() {
			// Checks every 100 ms; an interrupt ends the thread without dismissing the dialog.
			while (!activity.uploadDone) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
			// Dismissal is handed to the UI thread, because dialogs may only be changed from the
			// main thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}
}
